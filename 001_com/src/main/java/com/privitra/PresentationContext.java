package com.privitra;

import com.privitra.dcerpc.commons.SyntaxID;

import java.util.ArrayList;
import java.util.List;

/** 
 Represents a single MS-RPC presentation context. Each presentation context can manage
 a single abstract syntax and an array of supporting transfer syntax.
 
*/
public final class PresentationContext
{
	/** 
	 Unique identifier for the presentation context
	 
	*/
	final int contextId;
	/** 
	 Number of transfer syntaxes for this context.
	 
	*/
	final int transferCount;
	/** 
	 Supported abstract syntax for this context.
	 (Supports only 1 per PresentationContext)
	 
	*/
	final SyntaxID abstractSyntax;
	/** 
	 Supported transfer syntaxes for this context.
	 
	*/
	final List<SyntaxID> transferSyntaxes = new ArrayList<SyntaxID>();

	/** 
	 Initializes a new MS-RPC presentation context.
	 
	 @param contextId contextId
	 @param abstractSyntax abstractSyntax
	 @param transferSyntaxes transferSyntaxes[]
	*/
	public PresentationContext(int contextId, SyntaxID abstractSyntax, List<SyntaxID> transferSyntaxes)
	{
		// The caller's list is copied into this context's own list, so later changes to the
		// caller's list do not reach it. transferCount is fixed at the size it has now.
		this.contextId = contextId;
		transferCount = transferSyntaxes.size();
		this.abstractSyntax = abstractSyntax;
		this.transferSyntaxes.addAll(transferSyntaxes);
	}
}
