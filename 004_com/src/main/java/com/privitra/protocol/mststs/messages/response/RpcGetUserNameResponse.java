/*
 * Reads two null-terminated UTF-16 strings in sequence, user name then domain. Each is followed by
 * padding computed from that string's own consumed length with alignment 4.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.Padding;

public class RpcGetUserNameResponse extends RpcResponse {

	private String szUserName;
	private String szDomain;

	public String getUserName() {
		return szUserName;
	}

	public String getDomain() {
		return szDomain;
	}

	@Override
	public void deserializeResponse(DataView view) {

		int pos1 = view.getReadingPosition();
		szUserName = view.readNullTerminatedString(Charsets.UTF_16);
		int pad = Padding.calculatePadding(view.getReadingPosition() - pos1, 4);
		if (pad > 0) {
			view.skip(pad);
		}

		// The domain's start is taken after the first padding skip, so its padding ignores the
		// user name's length.
		int pos2 = view.getReadingPosition();
		szDomain = view.readNullTerminatedString(Charsets.UTF_16);
		pad = Padding.calculatePadding(view.getReadingPosition() - pos2, 4);
		if (pad > 0) {
			view.skip(pad);
		}

	}
}
