package com.privitra;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Record of type 1. The body is a SEQUENCE of three UTF-16LE strings
 * tagged [0], [1] and [2].
 */
public final class PrincipalNameSeq extends ApplicationRecord {
	private String principal;
	private String realm;
	private String service;

	public PrincipalNameSeq(String principal, String realm, String service)
	{
		super(0x001);
		this.principal = principal;
		this.realm = realm;
		this.service = service;
	}

	/**
	 * Called from superclass ApplicationRecord to create the wrapping object
	 * @return encoded byte[]
	 */
	@Override
	public final byte[] encodeBody() throws IOException
	{
		// PrincipalNameSeq sequence (SEQ with three Strings):
		DerWriter seq = new DerWriter();
		DerWriter principalContainer = new DerWriter();
		try
		{
			principalContainer.writeOctetString(this.principal.getBytes("UTF-16LE"));
			seq.addTagged(DerTagging.of((byte) -128, true, (byte) 0), principalContainer);

			DerWriter realmContainer = new DerWriter();
			realmContainer.writeOctetString(this.realm.getBytes("UTF-16LE"));
			seq.addTagged(DerTagging.of((byte) -128, true, (byte) 1), realmContainer);

			DerWriter serviceContainer = new DerWriter();
			serviceContainer.writeOctetString(this.service.getBytes("UTF-16LE"));
			seq.addTagged(DerTagging.of((byte) -128, true, (byte) 2), serviceContainer);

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
