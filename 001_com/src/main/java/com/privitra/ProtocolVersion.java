package com.privitra;

/** 
 MS-RPC Versions
 
*/
public final class ProtocolVersion
{
	/** 
	 MS-RPC Major Version number
	 
	*/
	public int majorVersion;
	/** 
	 MS-RPC Minor Version number
	 
	*/
	public int minorVersion;

	/**
	 * Prints both version numbers as name=value pairs.
	 */
	@Override
	public final String toString()
	{
		return String.format("majorVersion=%s, minorVersion=%s", majorVersion, minorVersion);
	}
}
