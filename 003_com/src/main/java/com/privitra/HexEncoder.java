/*
 * Turns bytes into hex text through one shared HexEncodingEngine and collects the output in
 * memory.
 */
package com.privitra;

import java.io.ByteArrayOutputStream;

public final class HexEncoder
{
	private static final HexEncodingEngine encoder = new HexEncodingEngine();

    public static byte[] encode(
            byte[]  data)
        {
            return encodeBytes(data, data.length);
        }
	private static byte[] encodeBytes(
			byte[] data,
			int length) {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        // Any failure from the engine is rethrown as the unchecked ChainedStateException, with the
        // original kept as its cause.
        try {
        	encoder.encode(data, length, bOut);
        } catch (Exception e) {
			throw new ChainedStateException("exception encoding Hex string: " + e.getMessage(), e); //$NON-NLS-1$
		}
        return bOut.toByteArray();
	}
}
