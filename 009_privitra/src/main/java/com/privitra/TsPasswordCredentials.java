/*
 * Supplies the inner content for AsnEncodable: domain, user and password as UTF-16LE octet data in
 * context fields 0, 1 and 2 inside a SEQUENCE. AsnEncodable.encode then places this under field 1
 * next to version 1.
 */
package com.privitra;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class TsPasswordCredentials extends AsnEncodable {

	private String domain;
	private String user;
	private String password;
	
	public TsPasswordCredentials(String domain, String user, String password) {
		super(0x01);
		this.domain = domain;
		this.user = user;
		this.password = password;
	}

	@Override
	public final byte[] encodeContent() throws IOException {
		DerEncoder fieldsEncoder = new DerEncoder();
		
		DerEncoder valueEncoder = new DerEncoder();
		
		try {
			
			valueEncoder.writeBytes(this.domain.getBytes("UTF-16LE"));
			fieldsEncoder.writeTagged(Asn1Tags.contextTag((byte)0x80, true, (byte) 0), valueEncoder);
			
			valueEncoder = new DerEncoder();
			valueEncoder.writeBytes(this.user.getBytes("UTF-16LE"));
			fieldsEncoder.writeTagged(Asn1Tags.contextTag((byte)0x80, true, (byte)0x01), valueEncoder);
			
			valueEncoder = new DerEncoder();
			valueEncoder.writeBytes(this.password.getBytes("UTF-16LE"));
			fieldsEncoder.writeTagged(Asn1Tags.contextTag((byte)0x80, true, (byte)0x02), valueEncoder);
			
			valueEncoder = new DerEncoder();
			valueEncoder.writeTagged((byte)0x30, fieldsEncoder);
			
			return valueEncoder.toByteArray();
		} catch (UnsupportedEncodingException e) {
			throw  new IOException(e);
		}
	}

}
