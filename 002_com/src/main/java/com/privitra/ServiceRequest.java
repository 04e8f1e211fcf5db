package com.privitra;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Record of type 6. The body is a SEQUENCE of:
 * [0] the principal data,
 * [1] an optional SEQUENCE of auth entries.
 */
public final class ServiceRequest extends ApplicationRecord
{
	private NamedData principal;
	private NamedData[] authEntries = null;
	
	/**
	 * @param principal the principal data
	 * @param authEntries not used; no auth entries are encoded
	 */
	public ServiceRequest(NamedData principal, NamedData[] authEntries)
	{
		super(6); // 0x006 ServiceRequest
		this.principal = principal;
		this.authEntries = null;
	}

	/**
	 * @return encoded byte[]
	 */
	@Override
	public final byte[] encodeBody() throws IOException
	{
		try
		{
			DerWriter body = new DerWriter();
			body.addTagged(DerTagging.of((byte) -128, true, (byte) 0), this.principal.encode());
			
			if (this.authEntries != null && this.authEntries.length > 0)
			{
				DerWriter authEntries = new DerWriter();
				for (int i = 0; i < this.authEntries.length; i++)
				{
					if (this.authEntries[i] != null)
					{
						byte[] encoded = this.authEntries[i].encode();
						authEntries.write(encoded);
					}
				}
				DerWriter authList = new DerWriter();
				authList.addTagged((byte) 48, authEntries);
				
				body.addTagged(DerTagging.of((byte) -128, true, (byte) 1), authList);
			}
			
			DerWriter result = new DerWriter();
			result.addTagged((byte) 48, body);
			return result.toByteArray();
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new IOException(ex);
		}
	}
}
