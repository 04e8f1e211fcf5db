/*
 * Holds SSH session settings on top of SessionConfig: credentials, terminal grid and pixel size,
 * font metrics and a recording flag, with the port defaulting to 22.
 */
package com.privitra.websocket.ssh;

import com.privitra.gateway.SessionConfig;

public class SSHConfig extends SessionConfig {
	public String username = "";
	public String pwd;
	public int cols;
	public int rows;
	public int width;
	public int height;
	public int charWidth;
	public int charHeight;
	public int fontSize = 13;	
	public int sessionRecord;
	public SSHConfig(){
		this.port = 22;
	}
	
	/**
	 * Order is cols, rows, width, height.
	 */
	public int[] getPtySize(){
		int[] resault = new int[4];
		resault[0] = this.cols;
		resault[1] = this.rows;
		resault[2] = this.width;
		resault[3] = this.height;
		return resault;
	}
	
	/**
	 * Only display fields go into the JSON, written as bare numbers; username, pwd and
	 * sessionRecord are left out.
	 */
	public String toJson(){
		StringBuilder data = new StringBuilder();
		data.append("{");
		data.append("\"fontSize\":").append(this.fontSize);
		data.append(",\"cols\":").append(this.cols);
		data.append(",\"rows\":").append(this.rows);
		data.append(",\"width\":").append(this.width);
		data.append(",\"height\":").append(this.height);
		data.append(",\"charWidth\":").append(this.charWidth);
		data.append(",\"charHeight\":").append(this.charHeight);	
		data.append("}");
		return data.toString();
	}
	
}
