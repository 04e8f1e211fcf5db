/*
 * Holds per-connection SSH overrides in nullable fields and copies only the set ones onto an
 * SSHConfig; null leaves the config's value in place.
 */
package com.privitra.gateway.connection;

import com.privitra.websocket.ssh.CommandList;
import com.privitra.websocket.ssh.SSHConfig;

public class SshOption implements Cloneable {
	public Integer port;

	public String username;

	public String password;

	public Integer fontSize;

	public Boolean mapClipboard;

	public Integer sessionRecord;

	public String keyfile;

	public String keyfilePwd;

	public String terminalType;

	public Integer portCheckTimes;

	public Integer portCheckInterval;

	public Boolean enableSFTP;

	public String cmdList;

	public void assignConfig(SSHConfig config) {
		if (port != null)
			config.port = port;

		// An empty password is ignored as well as a null one, so the config's existing pwd stays.
		if (password != null && !password.equals(""))
			config.pwd = password;

		if (username != null)
			config.username = username;

		if (fontSize != null)
			config.fontSize = fontSize;

		if (sessionRecord != null)
			config.sessionRecord = sessionRecord;

		// The key passphrase is written together with the key file, even when it is null.
		if (keyfile != null) {
			config.keyfile = keyfile;
			config.keyfilePwd = keyfilePwd;
		}

		if (terminalType != null)
			config.terminalType = terminalType;

		if (portCheckInterval != null)
			config.portCheckInterval = portCheckInterval;

		if (portCheckTimes != null)
			config.portCheckTimes = portCheckTimes;

		if (enableSFTP != null) {
			config.enableSFTP = enableSFTP;
		}
		
		// The raw command string is parsed into a new CommandList each time this runs.
		if(cmdList != null) {
			config.cmdList = new CommandList(cmdList);
		}

	}

	@Override
	public Object clone() {
		SshOption clone = new SshOption();

		clone.port = port;
		clone.username = username;
		clone.fontSize = fontSize;
		clone.mapClipboard = mapClipboard;
		clone.sessionRecord = sessionRecord;

		clone.keyfile = keyfile;
		clone.keyfilePwd = keyfilePwd;

		clone.terminalType = terminalType;

		clone.portCheckInterval = portCheckInterval;
		clone.portCheckTimes = portCheckTimes;

		clone.enableSFTP = enableSFTP;
		clone.cmdList = cmdList;

		return clone;
	}

}
