package com.privitra;

import com.privitra.dcerpc.commons.SyntaxID;

/** 
 Transfer Syntax result
 
*/
public final class AckResult
{
	/** 
	 Result of the presentation context negotiation; 0 means acceptance.
	 
	*/
	int result;
	/** 
	 Reason of the rejection, if the context was rejected.
	 
	*/
	int reason;
	/** 
	 The transfer syntax the result refers to.
	 
	*/
	SyntaxID transferSyntax;

	/**
	 * Prints result and reason as numbers; transferSyntax uses its own toString, or prints null.
	 */
	@Override
	public final String toString()
	{
		return String.format("result=%s, reason=%s, transferSyntax=%s", result, reason, transferSyntax);
	}
}
