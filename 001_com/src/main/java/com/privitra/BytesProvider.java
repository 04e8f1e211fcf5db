package com.privitra;

/**
 * This class is the interface for ByteProviders
 * 
 */

public interface BytesProvider {
	/**
	 * Implementations return their content as a byte array.
	 */
	public byte[] getBytes();
}
