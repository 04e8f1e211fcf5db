package com.privitra;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Named data, encoded as SEQUENCE {
 *        [0] name as UTF-16LE OCTET STRING,
 *        [1] data OCTET STRING
 * }
 */
public final class NamedData
{
	private String name;
	private byte[] data;

	public NamedData(byte[] data)
	{
		this("Kerberos", data);
	}

	private NamedData(String name, byte[] data)
	{
		this.name = name;
		this.data = data;
	}

	public final byte[] encode() throws IOException
	{
		DerWriter seq = new DerWriter();
		DerWriter nameWriter = new DerWriter();
		try
		{
			nameWriter.writeOctetString(name.getBytes("UTF-16LE"));
			seq.addTagged(DerTagging.of((byte) -128, true, (byte) 0), nameWriter);
			
			DerWriter dataWriter = new DerWriter();
			dataWriter.writeOctetString(data);
			seq.addTagged(DerTagging.of((byte) -128, true, (byte) 1), dataWriter);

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
