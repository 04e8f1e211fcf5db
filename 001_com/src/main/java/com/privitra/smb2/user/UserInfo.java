package com.privitra.smb2.user;

/**
 * The account an SMB2 session signs in with.
 */
public class UserInfo {

	private final String username;
	private final String password;
	private final String domain;

	public UserInfo(String username, String password, String domain) {
		this.username = username;
		this.password = password;
		this.domain = domain;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDomain() {
		return domain;
	}
}
