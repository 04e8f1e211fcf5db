/*
 * Serializes an NTLM authenticate message into a DataView: the signature and type 3, six
 * length/length/offset descriptors, the flags and version, then the payloads. toBytes first
 * derives each payload offset by adding the preceding payload lengths to the 72-byte header end,
 * then writes the header, then appends the payloads in that same order, so the two sequences must
 * stay aligned.
 */
package com.privitra;

import java.io.UnsupportedEncodingException;

import net.renvatec.utils.DataView;

public final class NtlmAuthenticateMessage extends NtlmMessage {

	public String domainName;

	public byte[] sessionKey;

	public byte[] lmResponse;

	public NtlmV2Response ntResponse;

	public String userName;

	public String workstationName;
	
	/**
	 * Message integrity code
	 */
	public byte[] mic;

	public final DataView toBytes() throws UnsupportedEncodingException {
		DataView baos = new DataView(4096);
		baos.setBytes(SIGNATURE);
		baos.setLittleEndian32(3);

		// The payload starts after the 72 byte header and the LM response.
		int lmResponseLength = lmResponse == null ? 0 : lmResponse.length;
		// Example: a 24-byte LM response puts the NT response at 96, and a null one puts it at 72;
		// null fields get length 0 and the current offset.
		int offset = lmResponseLength + 72;
		int ntResponseLength = ntResponse == null ? 0 : ntResponse.clientBlob.length
				+ ntResponse.ntProof.length;
		int ntResponseOffset = offset;
		offset = offset + ntResponseLength;

		byte[] domain = new byte[0];
		int domainLength = 0;
		if (domainName != null) {
			// Names are encoded UTF-16LE, so "AB" gives 4 bytes and moves the next offset by 4.
			domain = domainName.getBytes("UTF-16LE");
			domainLength = domain.length;
		}
		int domainOffset = offset;
		offset = offset + domainLength;

		byte[] user = new byte[0];
		int userLength = 0;
		if (userName != null) {
			user = userName.getBytes("UTF-16LE");
			userLength = user.length;
		}
		int userOffset = offset;
		offset = offset + userLength;

		byte[] ws = new byte[0];
		int wsLength = 0;
		if (workstationName != null) {
		    ws = workstationName.getBytes("UTF-16LE");
			wsLength = ws.length;
		}
		int wsOffset = offset;
		offset = offset + wsLength;

		int sessionKeyOffset = offset;
		int sessionKeyLength = sessionKey == null ? 0 : sessionKey.length;

		// Each descriptor repeats the length as the maximum length before the offset; the LM
		// response always sits at 72.
		baos.setLittleEndian16(lmResponseLength);
		baos.setLittleEndian16(lmResponseLength);
		baos.setLittleEndian32(72);
		baos.setLittleEndian16(ntResponseLength);
		baos.setLittleEndian16(ntResponseLength);
		baos.setLittleEndian32(ntResponseOffset);
		baos.setLittleEndian16(domainLength);
		baos.setLittleEndian16(domainLength);
		baos.setLittleEndian32(domainOffset);
		baos.setLittleEndian16(userLength);
		baos.setLittleEndian16(userLength);
		baos.setLittleEndian32(userOffset);
		baos.setLittleEndian16(wsLength);
		baos.setLittleEndian16(wsLength);
		baos.setLittleEndian32(wsOffset);
		baos.setLittleEndian16(sessionKeyLength);
		baos.setLittleEndian16(sessionKeyLength);
		baos.setLittleEndian32(sessionKeyOffset);

		baos.setLittleEndian32(0xE0088275); // Negotiate flags.
		baos.setBytes(VERSION);

		if (lmResponse != null) {
			baos.setBytes(lmResponse);
		}

		if (ntResponse != null) {
			NtlmV2Response response = ntResponse;
			// The proof comes before the client blob, matching the summed length reserved above.
			baos.setBytes(response.ntProof);
			baos.setBytes(response.clientBlob);
		}

		if (domainName != null) {
			baos.setBytes(domain);
		}

		if (userName != null) {
			baos.setBytes(user);
		}

		if (workstationName != null) {
			baos.setBytes(ws);
		}
		
		if (sessionKey != null) {
			baos.setBytes(sessionKey);
		}

		baos.markEnd();
		
		return baos;
	}
}
