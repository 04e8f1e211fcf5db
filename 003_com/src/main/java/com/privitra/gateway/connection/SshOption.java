/*
 * Holds optional SSH connection settings and lays the set ones over an SSHConfig, while clone
 * gives a field-by-field copy.
 */
package com.privitra.gateway.connection;

import com.privitra.websocket.ssh.SSHConfig;

/**
 * Ssh protocol Options
 * 
 */
public class SshOption implements Cloneable {
	public Integer port;
	public String username;
	public String password;
	public Integer fontSize;
	public Boolean mapClipboard;
	public Integer sessionRecord;

	public void assignConfig(SSHConfig config) {
		if (port != null) {
			config.port = port;
		}
		// An empty password counts as unset, so the config keeps its own pwd.
		if (password != null && (!password.equals(""))) {
			config.pwd = password;
		}
		if (username != null) {
			config.username = username;
		}
		if (fontSize != null) {
			config.fontSize = fontSize;
		}
		if (sessionRecord != null) {
			config.sessionRecord = sessionRecord;
		}
	}

	/**
	 * Builds the copy by hand with new SshOption instead of Object.clone, so it throws no
	 * CloneNotSupportedException.
	 */
	public Object clone() {
		SshOption that;
		that = new SshOption();
		that.port = port;
		that.username = username;
		that.fontSize = fontSize;
		that.mapClipboard = mapClipboard;
		that.sessionRecord = sessionRecord;

		return that;
	}
}
