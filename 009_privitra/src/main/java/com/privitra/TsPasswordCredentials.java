package com.privitra;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Password credentials encoded with version 1. Domain, user and password must all be non-null, or
 * encodeContent throws NullPointerException.
 */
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
		DerEncoder m4 = new DerEncoder();
		
		DerEncoder m5 = new DerEncoder();
		
		try {
			
			// Fields are encoded as UTF-16LE octet strings under context tags 0, 1 and 2, in that
			// order.
			m5.writeBytes(this.domain.getBytes("UTF-16LE"));
			m4.writeTagged(Asn1Tags.contextTag((byte)0x80, true, (byte) 0), m5);
			
			m5 = new DerEncoder();
			m5.writeBytes(this.user.getBytes("UTF-16LE"));
			m4.writeTagged(Asn1Tags.contextTag((byte)0x80, true, (byte)0x01), m5);
			
			m5 = new DerEncoder();
			m5.writeBytes(this.password.getBytes("UTF-16LE"));
			m4.writeTagged(Asn1Tags.contextTag((byte)0x80, true, (byte)0x02), m5);
			
			m5 = new DerEncoder();
			m5.writeTagged((byte)0x30, m4);
			
			return m5.toByteArray();
		} catch (UnsupportedEncodingException e) {
			throw  new IOException(e);
		}
	}

}
