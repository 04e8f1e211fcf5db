package com.privitra;

import com.privitra.tools.DataUtil;

import java.io.UnsupportedEncodingException;

import net.renvatec.utils.DataView;

/**
 * Third step of the authentication handshake. NtlmAuthenticateMessage lays the message out; this
 * one adds the negotiated flags, the version and, when set, the MIC after the 72 header bytes.
 */
public final class AuthenticateMessage extends NtlmMessage {

	public int negotiateFlags;
	public byte[] lmResponse;
	public NtlmV2Response ntlmv2Response;
	public String domain;
	public String userName;
	public String workstation;
	public byte[] encryptedRandomSessionKey;
	/**
	 * Message integrity code
	 */
	public byte[] mic;

	/**
	 * Encode this message into a {@link DataView} that is ready to be sent to the server.
	 */
	public final DataView encode() throws UnsupportedEncodingException {
		NtlmAuthenticateMessage m = new NtlmAuthenticateMessage();
		m.lmResponse = lmResponse;
		m.ntResponse = ntlmv2Response;
		m.domainName = domain;
		m.userName = userName;
		m.workstationName = workstation;
		m.sessionKey = encryptedRandomSessionKey;
		byte[] b = m.toBytes().copyToByteArray();
		DataUtil.setLittleEndian32(b, 60, negotiateFlags);
		System.arraycopy(version, 0, b, 64, 8);
		if (mic != null) {
			// the MIC moves the payload, and so the offsets of its six fields, 16 bytes on
			for (int field = 16; field <= 56; field += 8)
				DataUtil.setLittleEndian32(b, field, DataUtil.getLittleEndian32(b, field) + 16);
			byte[] withMic = new byte[b.length + 16];
			System.arraycopy(b, 0, withMic, 0, 72);
			System.arraycopy(mic, 0, withMic, 72, 16);
			System.arraycopy(b, 72, withMic, 88, b.length - 72);
			b = withMic;
		}
		DataView view = new DataView(b);
		view.markEnd(b.length);
		return view;
	}
}
