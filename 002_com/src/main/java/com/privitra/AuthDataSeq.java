package com.privitra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sequence of authorization data entries.
 */
public final class AuthDataSeq
{
	private List<AuthDataEntry> entries = new ArrayList<AuthDataEntry>();

	public AuthDataSeq()
	{
	}

	/**
	 * @return deep copy.
	 */
	public final AuthDataSeq copy()
	{
		AuthDataSeq copy = new AuthDataSeq();
		{
			for (AuthDataEntry next : this.entries)
			{
				copy.entries.add(next.copy());
			}
		}
		return copy;
	}

	/**
	 * @return encoded byte[]
	 */
	public final byte[] encode() throws IOException
	{
		// SEQUENCE OF SEQUENCE {
		// [0]: ad-type INTEGER,
		// [1]: ad-data OCTET STRING
		// }
		DerWriter seq = new DerWriter();

		for (AuthDataEntry next : this.entries)
		{
			seq.appendEncoded(next.encode());
		}

		DerWriter result = new DerWriter();
		result.addTagged((byte) 48, seq);
		return result.toByteArray();
	}

	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		return copy();
	}
}
