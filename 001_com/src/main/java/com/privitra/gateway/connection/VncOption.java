/*
 * Holds per-connection VNC settings. A null wrapper means "not set". assignConfig copies only the
 * set values onto a VncConfig, so every other config value keeps its default. clone copies the
 * fields one by one into a new instance; the wrapper and String values are immutable, so sharing
 * them is harmless.
 */
package com.privitra.gateway.connection;

import com.privitra.websocket.vnc.VncConfig;

public class VncOption implements Cloneable {
	public Integer port;
	public String username;
	public String password;
	public Integer color;
	public Boolean share;
	public Boolean mapClipboard;
	public Integer sessionRecord;
	public Integer encoding;
	public Integer compression;
	public Integer quality;
	public Boolean UseCopyRect;
	/**
	 * Both cursor flags default to TRUE, so unless they are set explicitly to false, assignConfig
	 * writes true into the config.
	 */
	public Boolean trackCursorLocally = Boolean.TRUE;
	public Boolean ignoreCursor = Boolean.TRUE;
	public String repeaterHost;
	public Integer repeaterPort;
	public String repeaterMagic;
	public String gatewayAddr;
	public Integer portCheckTimes;
	public Integer portCheckInterval;
	public Boolean trustCertOnly;
	
	public Integer credSSP;

	public void assignConfig(VncConfig pcfg) {
		if (port != null) {
			pcfg.port = port.intValue();
		}
		// An empty password is skipped like a null one and keeps the config's pwd, while an empty
		// username is still copied.
		if (password != null && !password.equals("")) {
			pcfg.pwd = password;
		}
		if (username != null) {
			pcfg.username = username;
		}
		if (mapClipboard != null) {
			pcfg.mapClipboard = mapClipboard;
		}
		if (share != null) {
			pcfg.share = share.booleanValue();
		}
		if (color != null) {
			// The color depth goes to server_bpp.
			pcfg.server_bpp = color;
		}
		if (encoding != null) {
			pcfg.encoding = encoding;
		}
		if (sessionRecord != null) {
			pcfg.sessionRecord = sessionRecord;
		}
		if (repeaterHost != null) {
			pcfg.repeaterHost = repeaterHost;
		}
		if (repeaterPort != null) {
			pcfg.repeaterPort = repeaterPort;
		}
		if (repeaterMagic != null) {
			pcfg.repeaterMagic = repeaterMagic;
		}

		if (trackCursorLocally != null) {
			pcfg.trackCursorLocally = trackCursorLocally.booleanValue();
		}
		if (ignoreCursor != null) {
			pcfg.ignoreCursor = ignoreCursor.booleanValue();
		}

		if (portCheckInterval != null) {
			pcfg.portCheckInterval = portCheckInterval;
		}
		if (portCheckTimes != null) {
			pcfg.portCheckTimes = portCheckTimes;
		}
		if (trustCertOnly != null) {
			pcfg.trustCertOnly = trustCertOnly;
		}
		if (credSSP != null) {
			// The Integer credSSP maps onto useCredSSP.
			pcfg.useCredSSP = credSSP;
		}
	}

	@Override
	public Object clone() {
		VncOption option = new VncOption();
		option.color = color;
		option.compression = compression;
		option.encoding = encoding;
		option.mapClipboard = mapClipboard;
		option.password = password;
		option.port = port;
		option.sessionRecord = sessionRecord;
		option.share = share;
		option.UseCopyRect = UseCopyRect;
		option.repeaterHost = repeaterHost;
		option.repeaterPort = repeaterPort;
		option.repeaterMagic = repeaterMagic;
		option.trackCursorLocally = trackCursorLocally;
		option.ignoreCursor = ignoreCursor;
		option.username = username;
		option.portCheckInterval = portCheckInterval;
		option.portCheckTimes = portCheckTimes;
		option.trustCertOnly = trustCertOnly;
		option.credSSP = credSSP;
		return option;
	}
}
