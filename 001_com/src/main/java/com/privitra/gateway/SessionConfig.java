/*
 * Holds the settings of one remote session as public mutable fields, with defaults of port 3389,
 * reconnect and shadowing on, an empty user and domain, and CredSSP off. isUser compares a login
 * against the stored username and domain. parseCredSSPValue turns a textual setting into one of
 * the CREDSSP_ constants, or into a raw integer.
 */
package com.privitra.gateway;

import com.privitra.BoxBounds;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.StringUtil;

public class SessionConfig {
	public String server;
	public int port = 3389;
	/** timeout auto reconnect */
	public boolean autoReconnect = true;
	public boolean shadowing = true;
	public String username = "";
	public String domain = "";
	public boolean displayControl;
	public int sessionRecord;
	public int width;
	public int height;
	public BoxBounds monitors;
	/**one of monitors in screen, 0 based, default(-1), span monitors(-2), 0 main, 1 second ...*/
	public int monitor = -1;
	public String mac;
	public String macIP;
	public String recordingFileName;
	public String gatewayAddr;
	public String userEmailAddress;
	public String releaseDelay;
	public int portCheckTimes;
	public int portCheckInterval;
	public String protocolVersion;
	public String localBindAddr;
	public static final int CREDSSP_FALSE = 0;
	public static final int CREDSSP_TRUE = 1;
	public static final int CREDSSP_AUTO = 2;
	public static final int CREDSSP_ENFORCE = 3;
	public int useCredSSP = CREDSSP_FALSE;
	public boolean trustCertOnly;

	public boolean isUser(String username, String domain) {
		if (username != null) {
			int len = username.indexOf("\\");
			if (len > 0) {
				domain = username.substring(0, len);
				username = username.substring(len + 1);
			}

		}
		if (StringUtil.equals(username, this.username, true) && StringUtil.equals(domain, this.domain, true)) {
			return true;
		}
		return false;
	}

	/**
	 * Keywords are matched case-sensitively, so "TRUE" or "3" reaches NumberUtil.parseInt; "3"
	 * yields the same value as CREDSSP_ENFORCE.
	 */
	public static int parseCredSSPValue(String value) {
		if (value == null) {
			// A missing value turns CredSSP on, unlike the field default of CREDSSP_FALSE.
			return CREDSSP_TRUE;
		}
		if ("true".equals(value) || "on".equals(value)) {
			return CREDSSP_TRUE;
		} else if ("auto".equals(value)) {
			return CREDSSP_AUTO;
		} else if ("false".equals(value)) {
			return CREDSSP_FALSE;
		} else if ("enforce".equals(value)) {
			return CREDSSP_ENFORCE;
		} else {
			return NumberUtil.parseInt(value);
		}
	}
}
