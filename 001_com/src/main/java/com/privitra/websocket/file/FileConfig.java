/*
 * Holds the settings for an SMB or SFTP file session on top of the shared session settings; the
 * type checks match exactly, so a null or differently cased type matches neither.
 */
package com.privitra.websocket.file;

import com.privitra.gateway.SessionConfig;

public class FileConfig extends SessionConfig {
	public static final String TYPE_SMB = "SMB";
	public static final String TYPE_SFTP = "SFTP";
	public String type;
	public String pwd;
	public String share;
	public String keyfile;
	public String keyfilePwd;
	public String path;
	public boolean uploadable = true;

	public boolean isSMB() {
		return "SMB".equals(this.type);
	}

	public boolean isSFTP() {
		return "SFTP".equals(this.type);
	}
}
