/*
 * Holds optional Telnet settings. assignConfig copies each non-null one onto a TelnetConfig, and
 * clone copies all four fields into a new instance.
 */
package com.privitra.gateway.connection;

import com.privitra.websocket.telnet.TelnetConfig;

/**
 * Telnet protocol Options
 * 
 */

public class TelnetOption implements Cloneable {
	public Integer port;
	public Integer fontSize;
	public Boolean mapClipboard;
	public Integer sessionRecord;

	public void assignConfig(TelnetConfig config) {
		if (port != null) {
			config.port = port;
		}
		if (fontSize != null) {
			config.fontSize = fontSize;
		}
			// sessionRecord goes to the config field named recording.
			if (sessionRecord != null) {
				config.recording = sessionRecord;
			}
	}

	public Object clone() {
		TelnetOption that;
		that = new TelnetOption();
		that.fontSize = fontSize;
		that.mapClipboard = mapClipboard;
		that.port = port;
		that.sessionRecord = sessionRecord;

		return that;
	}
}
