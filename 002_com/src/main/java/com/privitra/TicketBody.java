package com.privitra;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Record of type 2. The body is a SEQUENCE of:
 * - [0] realm as UTF-16LE OCTET STRING
 * - [1] the encoded ProtocolVersion
 */
public final class TicketBody extends ApplicationRecord {
	private String realm;
	private ProtocolVersion header;
	private String user;
	private String serviceName;

	public TicketBody(String realm, ProtocolVersion header) {
		this(realm, header, (byte) 0);
	}

	private TicketBody(String realm, ProtocolVersion header, byte unused)
	{
		super(0x002);
		this.realm = realm;
		this.header = header;
		this.user = null;
		this.serviceName = null;
	}

	/**
	 * @return encoded byte[]
	 */
	@Override
	public final byte[] encodeBody() throws IOException
	{
		// Sequence with realm and header
		DerWriter seq = new DerWriter();
		DerWriter realmContainer = new DerWriter();
		try {
			realmContainer.writeOctetString(this.realm.getBytes("UTF-16LE"));
			seq.addTagged(DerTagging.of((byte) -128, true, (byte) 0), realmContainer);
			
			seq.addTagged(DerTagging.of((byte) -128, true, (byte) 1), this.header.encode());
			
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
