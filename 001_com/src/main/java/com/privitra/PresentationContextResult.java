package com.privitra;

import com.privitra.dcerpc.commons.SyntaxID;
import com.privitra.protocol.commons.buffer.DataView;

import java.util.ArrayList;
import java.util.List;

/** 
 Represents the result of a set of presentation contexts.
 
*/
public final class PresentationContextResult
{
	private int resultCount;
	private List<AckResult> results = new ArrayList<AckResult>();

	/**
	 * Each result is a 16-bit result code, then a 16-bit reason, then a syntax id.
	 */
	public final void deSerialize(DataView dv) throws IllegalArgumentException
	{
		// One count byte comes first, followed by three reserved bytes that are skipped.
		resultCount = (int)dv.readByte();
		dv.skip(1);
		dv.skip(2);
		for (int i = 0; i < resultCount; i++)
		{
			AckResult element = new AckResult();
			element.result = (int)dv.readInt16();
			element.reason = (int)dv.readInt16();
			element.transferSyntax = SyntaxID.deserialize(dv);
			results.add(element);
		}
	}

	/** 
	 Returns the index of the accepted item in the list of results.
	 
	 @return The index of the accepted item in the list of results, or -1 if none was accepted.
	*/
	public final int getAcceptedContextID()
	{
		// The first result equal to 0 wins. For example, results 2, 0, 0 give index 1.
		for (int i = 0; i < resultCount; i++)
		{
			boolean accepted = results.get(i).result == 0;
			if (accepted)
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	public final String toString()
	{
		// An empty list prints as []. Otherwise each element goes on its own tab-indented line.
		StringBuilder sb = new StringBuilder(String.format("resultNum=%s, elements:", resultCount));
		if (resultCount > 0)
		{
			sb.append("\n");
			for (int i = 0; i < resultCount; i++)
			{
				AckResult item = results.get(i);
				sb.append(String.format("\telement[%s]=%s", i, item));
				if (i < resultCount - 1)
				{
					sb.append("\n");
				}
			}
		}
		else
		{
			sb.append("[]");
		}
		return sb.toString();
	}
}
