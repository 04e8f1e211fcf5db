package com.privitra;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 * Encodes as SEQUENCE { [0] version INTEGER }.
 */
public final class ProtocolVersion {
	private int version = 1;
	private String host = null;
	private String user = null;
	private String domain = null;
	private String password = null;
	
	public ProtocolVersion()
	{
	}
	
	/**
	 * @return encoded byte[]
	 */
	public final byte[] encode() throws IOException
	{
		// Sequence with one int:
		DerWriter seq = new DerWriter();
		{
			DerWriter versionContainer = new DerWriter();
			try
			{
				// [class: context-specific, tag: 0, encoding: explicit], type=int, value=version
				versionContainer.writeInteger(BigInteger.valueOf(this.version));
				seq.addTagged(DerTagging.of((byte) -128, true, (byte) 0), versionContainer);
				
				DerWriter result = new DerWriter();
				result.addTagged((byte) 48, seq);
				return result.toByteArray();
			}
			catch (UnsupportedEncodingException ex)
			{
				throw new IOException(ex);
			}
		}
	}
}
