/*
 * Builds the fixed 40-byte NTLM NEGOTIATE message: signature, type 1, negotiate flags, empty
 * domain and workstation descriptors, and the shared version bytes.
 */
package com.privitra;

import java.io.UnsupportedEncodingException;

import net.renvatec.utils.DataView;

/**
 * MS-NLMP 2.2 Message Syntax: NEGOTIATE_MESSAGE.
 * 
 */
public final class NtlmNegotiateMessage extends NtlmMessage {
	private int protocolVersion;

	public NtlmNegotiateMessage() {
		// This value is written as the negotiate flags word right after the message type.
		this.protocolVersion = 0xE2088237;
	}

	public final DataView toDataView() throws UnsupportedEncodingException {
		// 40 = 8 signature + 4 type + 4 flags + two 8-byte descriptors + 8 version bytes.
		DataView view = new DataView(40);
		// write signature
		view.setBytes(signature);
		view.setLittleEndian32(1); // messageType
		view.setLittleEndian32(protocolVersion);

		// 1) DomainNameFields
		int domainNameLength = 0;
		// A zero length and offset mark the domain as absent, and the workstation uses the same
		// form.
		view.setLittleEndian16(domainNameLength); // length
		view.setLittleEndian16(domainNameLength); // max length
		view.setLittleEndian32(domainNameLength); // offset

		// 2)WorkstationFields
		int workstationLength = 0;
		view.setLittleEndian16(workstationLength); // length
		view.setLittleEndian16(workstationLength); // max length
		view.setLittleEndian32(workstationLength); // offset

		// 3)Version
		view.setBytes(trailer);

		view.markEnd();
		return view;
	}
}
