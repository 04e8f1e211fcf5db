package com.privitra;

import java.io.IOException;

/**
 * A padata value that can be cloned, encoded to bytes and decoded from a sequence.
 */
public abstract interface PaDataValue
{
	public abstract Object clone();

	public abstract byte[] encode() throws IOException;

	public abstract void decode(Asn1Sequence paramASN1Object) throws IOException;
}
