/*
 * Base for NTLM messages, sharing the 8-byte signature and the version bytes. readMessageType
 * checks the signature byte by byte, throwing on a mismatch, then returns the next 32-bit value as
 * the message type.
 */
package com.privitra;

import net.renvatec.utils.DataView;

public abstract class NtlmMessage {
	public NtlmMessage() {
	}

	public static int readMessageType(DataView view)
			throws NtlmMessageException {
		for (int i = 0; i < 8; i++) {
			if (signature[i] != view.getByte()) {
				throw new NtlmMessageException("invalid ntlmsssp header!");
			}
		}
		return view.getLittleEndian32();
	}

	protected static final byte[] signature = { 78, 84, 76, 77, 83, 83, 80, 0 };
	protected static final byte[] trailer = { 6, 0, -79, 29, 0, 0, 0, 15 };
}
