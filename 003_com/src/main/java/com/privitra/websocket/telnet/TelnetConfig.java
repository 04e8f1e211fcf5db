/*
 * Telnet session settings built on the shared session fields; the constructor presets port 23,
 * which parsed parameters may then replace.
 */
package com.privitra.websocket.telnet;

import com.privitra.gateway.SessionConfig;

public class TelnetConfig extends SessionConfig {

    public  int fontSize;
    public  int width;
    public  int height;
    public  int recording;
    public String spareText = "";
    public int spareE;
    public int spareF;

    public TelnetConfig() {
        port = 23;
    }

}
