package com.privitra;

import java.nio.charset.StandardCharsets;

/**
 * The realm of a Kerberos principal (Realm of RFC 4120 5.2.2: a KerberosString), e.g.
 * "EXAMPLE.COM".
 */
public final class Realm {
	private final String name;

	public Realm(String name) {
		this.name = name;
	}

	/** The DER GeneralString element. */
	public final byte[] encode() {
		DerWriter w = new DerWriter();
		w.writeTagged((byte) 0x1B, name.getBytes(StandardCharsets.UTF_8));
		return w.toByteArray();
	}

	@Override
	public final String toString() {
		return name;
	}
}
