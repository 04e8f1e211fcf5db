/*
 * Holds per-session telnet settings on top of the shared session settings, with the port
 * defaulting to 23. toJson reports the display sizing fields as a JSON object.
 */
package com.privitra.websocket.telnet;

import com.privitra.gateway.SessionConfig;

import java.util.regex.Pattern;

public class TelnetConfig extends SessionConfig {
    public int rows;
    public int cols;
    public int fontSize;
    public String password;
    /**
     * The text must end in "Login:", "login:", "Username:" or "username:", with any text before
     * it, e.g. "host login:".
     */
    public Pattern userNamePattern = Pattern.compile(".*(([Ll]ogin:)|([Uu]sername:))");
    public Pattern pwdPattern = Pattern.compile(".*[Pp]assword:");

    public TelnetConfig() {
        port = 23;
    }

    public String toJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"fontSize\":").append(fontSize);
        sb.append(",\"cols\":").append(cols);
        sb.append(",\"rows\":").append(rows);
        sb.append(",\"width\":").append(width);
        sb.append(",\"height\":").append(height);
        sb.append("}");
        return sb.toString();
    }
}
