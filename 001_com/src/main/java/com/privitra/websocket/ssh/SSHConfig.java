/*
 * Session settings for an SSH terminal: credentials, key file, terminal size in characters and
 * pixels, font size, terminal type, SFTP switch and command filter, with the port defaulting to
 * 22.
 */
package com.privitra.websocket.ssh;

import com.privitra.gateway.SessionConfig;

public class SSHConfig extends SessionConfig{
	public String pwd;
	public int cols,rows;
	public int charWidth,charHeight;
	public int fontSize=13;
	public String keyfile,keyfilePwd;
	public String terminalType = "vt100";
	public String serverInfo;
	public boolean enableSFTP=true;
	public CommandList cmdList;
	public SSHConfig()
	{
		this.port = 22;
	}
	/**
	 * Order is cols, rows, width, height.
	 */
	public int[] getPtySize()
	{
		int[] ptySize = new int[4];
		ptySize[0] = cols;
		ptySize[1] = rows;
		ptySize[2] = width;
		ptySize[3] = height;
		return ptySize;
	}
	/**
	 * Only numeric size fields are written, so no string escaping is needed.
	 */
	public String toJson()
	{
		StringBuilder builder=new StringBuilder();
		builder.append("{");
		builder.append("\"fontSize\":").append(fontSize);
		builder.append(",\"cols\":").append(cols);
		builder.append(",\"rows\":").append(rows);
		builder.append(",\"width\":").append(width);
		builder.append(",\"height\":").append(height);
		builder.append(",\"charWidth\":").append(charWidth);
		builder.append(",\"charHeight\":").append(charHeight);
		builder.append("}");
		return builder.toString();
	}
	/**
	 * Reads the protocol version from an identification string: for SSH-1.99-x the search for a
	 * dash starts at index 5, finds it at 8, and substring(4,8) gives 1.99. Strings shorter than
	 * six characters or an unparseable version give 2.0.
	 */
	public double getServerVersion()
	{
		double version = 2.0;
		if(serverInfo!=null && serverInfo.length()>=6)
		{
			int pos = serverInfo.indexOf('-',5);
			int endIndex = pos==-1?serverInfo.length():pos;
			String versionString = serverInfo.substring(4,endIndex);
			try {
				version=Double.parseDouble(versionString);
			} catch (NumberFormatException e) {
			}
		}
		return version;
	}
	
}
