package com.privitra;

import net.renvatec.utils.DataView;

/**
 * First step of the authentication handshake.
 */
public final class NegotiateMessage extends NtlmMessage {

	// ------------------------------------------------------------------------------------------------

	/**
	 * Negotiate flags sent to the server
	 */
	private static int negotiateFlags = 0xE20882B5;

	// ------------------------------------------------------------------------------------------------

	/**
	 * Encode this message into a {@link DataView} that is ready to be sent to a compatible server.
	 * 
	 * @return this message encoded into a {@link DataView}
	 */
	static public DataView encode() {
		// 32 fixed bytes plus the 8-byte version. negotiateFlags has 0x2000000 set, so the version
		// is always written and fills all 40 bytes.
		DataView d = new DataView(40);
		d.setBytes(signature);
		d.setLittleEndian32(1);
		d.setLittleEndian32(negotiateFlags);
		// Empty domain, then workstation field: length, max length and offset are all 0.
		d.setLittleEndian16(0);
		d.setLittleEndian16(0);
		d.setLittleEndian32(0);
		d.setLittleEndian16(0);
		d.setLittleEndian16(0);
		d.setLittleEndian32(0);
		// version flag
		if ((negotiateFlags & 0x2000000) != 0)
			d.setBytes(version);
		d.markEnd();
		return d;
	}
}
