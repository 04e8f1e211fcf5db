package com.privitra;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Base of a typed record whose body is supplied by the subclass.
 */
public abstract class ApplicationRecord {
	private int tag;

	public ApplicationRecord(int tag) {
		this.tag = tag;
	}

	/**
	 * @return encoded byte[]
	 */
	public final byte[] encode() throws IOException
	{
		// SEQUENCE {
		// [0] record type INTEGER
		// [1] body OCTET STRING
		// }
		DerWriter tagWriter = new DerWriter();
		DerWriter seq = new DerWriter();
		tagWriter.writeInteger(BigInteger.valueOf(tag));
		seq.addTagged(DerTagging.of((byte) -128, true, (byte) 0), tagWriter);

		DerWriter bodyWriter = new DerWriter();
		bodyWriter.writeOctetString(this.encodeBody());
		seq.addTagged(DerTagging.of((byte) -128, true, (byte) 1), bodyWriter);

		DerWriter result = new DerWriter();
		result.addTagged((byte) 48, seq);
		return result.toByteArray();
	}

	/**
	 * @return encoded byte[]
	 */
	protected abstract byte[] encodeBody() throws IOException;
}
