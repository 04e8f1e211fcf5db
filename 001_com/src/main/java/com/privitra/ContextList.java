package com.privitra;

import com.privitra.dcerpc.commons.SyntaxID;
import com.privitra.protocol.commons.buffer.DataView;

import java.util.ArrayList;
import java.util.List;

/** 
 Represents a list of all presentation contexts to be negotiated on a new MS-RPC association.

*/
public final class ContextList
{
	/**
	 * Fixed at construction to the number of transfer syntaxes, since each syntax gets one
	 * context.
	 */
	private final int contextCount;
	private final List<PresentationContext> contexts = new ArrayList<PresentationContext>();

	/** 
	 Initializes a new MS-RPC context list, adding one presentation context
	 for each of the given transfer syntaxes.
	 
	 @param rpcInterface rpcInterface
	 @param transferSyntax transferSyntax[]
	*/
	public ContextList(SyntaxID rpcInterface, List<SyntaxID> transferSyntax)
	{
		// Each transfer syntax gets its own presentation context, with ids counting up from 0. All
		// contexts share the same interface as their abstract syntax.
		contextCount = transferSyntax.size();
		int pContId = 0;
		for (SyntaxID syntax: transferSyntax)
		{
			List<SyntaxID> transferSyntaxList = new ArrayList<SyntaxID>();
			transferSyntaxList.add(syntax);
			PresentationContext pc = new PresentationContext(pContId++, rpcInterface, transferSyntaxList);
			contexts.add(pc);
		}
	}

	/**
	 * Writes the count and the reserved bytes. Each context then writes its id, transfer count, a
	 * reserved byte, its abstract syntax and its transfer syntaxes. The byte cast keeps only the
	 * low 8 bits of the count.
	 */
	public final void serialize(DataView dv) throws IllegalArgumentException
	{
		/* 1-byte context count
		*/
		dv.writeByte((byte)contextCount);
		/* 3-byte reserved field
		*/
		dv.writeReserved(1);
		dv.writeReserved(2);

		/* Combining all presentation contexts into a single PDU
		*/
		for (int i = 0; i < contexts.size(); i++)
		{
			PresentationContext pcContext = contexts.get(i);
			/* 2-bytes allotted to store
			* the associated context id of the presentation context
			*/
			dv.writeInt16(pcContext.contextId);
			/* 1-byte allotted to store
			* the number of transfer syntaxes associated with the context
			*/
			dv.writeByte((byte)pcContext.transferCount);
			dv.writeReservedByte();
			/* Abstract Syntax
			*/
			pcContext.abstractSyntax.serialize(dv);
			/* Transfer Syntaxes
			* An array of supported transfer syntaxes tied to a single presentation context.
			*/
			for (int j = 0; j < pcContext.transferSyntaxes.size(); j++)
			{
				SyntaxID ts = pcContext.transferSyntaxes.get(j);
				ts.serialize(dv);
			}
		}
	}

	/**
	 * Sums the header and per-context sizes, using the fixed SyntaxID length for every syntax.
	 */
	public final int getLength()
	{
		int length = 0;
		/* 1-byte context count
		*/
		length += 1;
		/* 3 bytes reserved
		*/
		length += 3;

		for (int i = 0; i < contexts.size(); i++)
		{
			PresentationContext context = contexts.get(i);
			int elementLength = 0;

			/* 2-bytes allotted to store
			* the associated context id of the presentation context
			*/
			elementLength += 2;
			/* 1-byte allotted to store
			* the number of transfer syntaxes associated with the context
			*/
			elementLength += 1;
			/* 1 byte reserved */
			elementLength += 1;
			if (context.abstractSyntax != null)
			{
				elementLength = 4 + SyntaxID.getLength();
			}
			/* Transfer Syntaxes
			* An array of supported transfer syntaxes tied to a single presentation context.
			*/
			length += elementLength + context.transferCount * SyntaxID.getLength();
		}
		return length;
	}
}
