/*
 * Holds per-connection Telnet overrides and copies only the non-null ones onto a TelnetConfig;
 * clone copies all eight fields, including the password.
 */
package com.privitra.gateway.connection;

import com.privitra.websocket.telnet.TelnetConfig;

public class TelnetOption implements Cloneable {
	public Integer port;

	public Integer fontSize;

	public Boolean mapClipboard;

	public Integer sessionRecord;

	public Integer portCheckTimes;

	public Integer portCheckInterval;

	public String username;

	public String password;

	public void assignConfig(TelnetConfig config) {
		if (port != null)
			config.port = port;

		if (fontSize != null)
			config.fontSize = fontSize;

		if (sessionRecord != null)
			config.sessionRecord = sessionRecord;


		if (portCheckInterval != null)
			config.portCheckInterval = portCheckInterval;

		if (portCheckTimes != null)
			config.portCheckTimes = portCheckTimes;

		if (username != null)
			config.username = username;
		if (password != null)
			config.password = password;
		

	}

	@Override
	public Object clone() {
		TelnetOption clone = new TelnetOption();

		clone.fontSize = fontSize;
		clone.mapClipboard = mapClipboard;
		clone.port = port;
		clone.sessionRecord = sessionRecord;

		clone.portCheckInterval = portCheckInterval;
		clone.portCheckTimes = portCheckTimes;
		clone.username = username;
		clone.password=password;


		return clone;
	}

}
