/*
 * Holds optional VNC settings. assignConfig writes the set ones onto a VncConfig, renaming some on
 * the way, and clone copies fields one by one into a new instance.
 */
package com.privitra.gateway.connection;

import com.privitra.websocket.vnc.VncConfig;

/**
 * VNC protocol Options
 * 
 * 
 */
public class VncOption implements Cloneable {

	// The switches for the vnc server.
	public Integer port;
	public String password;
	public Integer color;
	public Boolean share;
	public Boolean mapClipboard;
	public Integer sessionRecord;
	public Integer encoding;
	public Integer compression;
	public Integer quality;
	public Boolean UseCopyRect;

	public void assignConfig(VncConfig config) {
		if (port != null) {
			config.port = port;
		}
		// An empty password counts as unset and leaves config.password unchanged.
		if (password != null && (!password.equals(""))) {
			config.password = password;
		}
		if (mapClipboard != null) {
		}
		// share maps to config.shared, and color maps to config.bitsPerPixel.
		if (share != null) {
			config.shared = share;
		}
		if (color != null) {
			config.bitsPerPixel= color;
		}
		if (encoding != null) {
		}
		// sessionRecord goes to config.recording, and a null keeps the config's value.
		if (sessionRecord != null) {
			config.recording = sessionRecord;
		}
	}
	
	public Object clone() {
		VncOption that ;
		that = new VncOption();
		that.color = color;
		that.compression = compression;
		that.encoding = encoding;
		that.mapClipboard = mapClipboard;
		that.password = password;
		that.port = port;
		that.sessionRecord = sessionRecord;
		that.share = share;
		that.UseCopyRect = UseCopyRect;
		
		return that;
	}
}
