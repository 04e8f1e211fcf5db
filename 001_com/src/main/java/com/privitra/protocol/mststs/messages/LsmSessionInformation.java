package com.privitra.protocol.mststs.messages;

import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.CompareUtils;
import com.privitra.smb2.utilities.Padding;

public class LsmSessionInformation {
	private static final long SESSION_STATE_ACTIVE = 0x0;
	private String userName;
	private String domain;
	private String terminalName;
	private long sessionState, connectTime, disconnectTime, logonTime;
	private boolean desktopLocked;

	public LsmSessionInformation() {
	}

	public String getUserName() {
		return userName;
	}

	public String getDomain() {
		return domain;
	}

	public String getTerminalName() {
		return this.terminalName;
	}

	public long getSessionState() {
		return sessionState;
	}

	public boolean isDesktopLocked() {
		return desktopLocked;
	}

	public long getConnectTime() {
		return connectTime;
	}

	public long getDisconnectTime() {
		return disconnectTime;
	}

	public long getLogonTime() {
		return logonTime;
	}

	public void deserialize(DataView dataView) {
		// leading fields, not used
		dataView.readInt32();
		dataView.readInt32();
		dataView.readInt32();

		sessionState = dataView.readInt32();
		CompareUtils
				.checkLongEquals(
						sessionState,
						SESSION_STATE_ACTIVE,
						new StringBuilder(
								"Session is not active, state: "
										+ sessionState).toString());

		desktopLocked = dataView.readBoolean();
		dataView.skip(3);

		// not used
		dataView.readInt32();

		logonTime = dataView.readInt64();
		connectTime = dataView.readInt64();
		disconnectTime = dataView.readInt64();

		dataView.skip(8);

		int cbUserName = (int) dataView.readInt32();
		userName = dataView.readNullTerminatedString(Charsets.UTF_16);

		// align to 4 bytes after the UTF-16 string
		int padding = Padding.calculatePadding(cbUserName << 1, 4);
		if (padding > 0) {
			dataView.skip(padding);
		}

		dataView.skip(8);

		int cbStationName = (int) dataView.readInt32();
		terminalName = dataView.readNullTerminatedString(Charsets.UTF_16);

		padding = Padding.calculatePadding(cbStationName << 1, 4);
		if (padding > 0) {
			dataView.skip(padding);
		}

		dataView.skip(8);

		int cbDomainName = (int) dataView.readInt32();
		domain = dataView.readNullTerminatedString(Charsets.UTF_16);

		padding = Padding.calculatePadding(cbDomainName << 1, 4);
		if (padding > 0) {
			dataView.skip(padding);
		}
	}
}
