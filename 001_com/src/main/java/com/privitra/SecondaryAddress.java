package com.privitra;

/** 
 The Secondary Address of the PDU.
 
*/
public final class SecondaryAddress
{
	/** 
	 Length of the secondary address string.
	 
	*/
	public int length;

	/** 
	 Port specification string.
	 
	*/
	public String portSpec;

	/**
	 * Prints both fields as name=value pairs separated by a comma.
	 */
	@Override
	public final String toString()
	{
		return String.format("length=%s, portSpec=%s", length, portSpec);
	}
}
