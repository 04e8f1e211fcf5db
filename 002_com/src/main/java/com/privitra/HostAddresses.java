package com.privitra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * HostAddresses of RFC 4120 5.2.5: SEQUENCE OF HostAddress { addr-type [0] Int32,
 * address [1] OCTET STRING }.
 */
public final class HostAddresses {
	private final List<Integer> types = new ArrayList<>();
	private final List<byte[]> addresses = new ArrayList<>();

	/** Adds an address, e.g. type 2 (IPv4) with its four octets. */
	public final void add(int type, byte[] address) {
		types.add(type);
		addresses.add(address);
	}

	public final HostAddresses copy() {
		HostAddresses copy = new HostAddresses();
		for (int i = 0; i < types.size(); i++) {
			copy.add(types.get(i), addresses.get(i).clone());
		}
		return copy;
	}

	public final byte[] encode() throws IOException {
		DerWriter list = new DerWriter();
		for (int i = 0; i < types.size(); i++) {
			DerWriter type = new DerWriter();
			type.writeInteger(types.get(i));
			DerWriter address = new DerWriter();
			address.writeOctetString(addresses.get(i));
			DerWriter fields = new DerWriter();
			fields.writeTagged(DerTagging.of((byte) 0x80, true, (byte) 0), type);
			fields.writeTagged(DerTagging.of((byte) 0x80, true, (byte) 1), address);
			list.writeTagged((byte) 0x30, fields);
		}
		DerWriter out = new DerWriter();
		out.writeTagged((byte) 0x30, list);
		return out.toByteArray();
	}
}
