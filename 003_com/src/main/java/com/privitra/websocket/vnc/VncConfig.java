/*
 * VNC session settings on the shared session fields, defaulting to port 5900, 32 bits per pixel
 * and a shared desktop.
 */
package com.privitra.websocket.vnc;

import com.privitra.gateway.SessionConfig;

public class VncConfig extends SessionConfig {

    public int spareA;
    public int spareB;

    public int bitsPerPixel = 32;

    public String password;

    public boolean shared = true;

    public int recording;
    
    public VncConfig(){
    	this.port = 5900;
    }

    public static int parseEncoding(String encoding) {
        if ("ZRLE".equals(encoding)) {
            return 16;
        } else if ("Tight".equals(encoding)) {
            return 7;
        } else if ("Raw".equals(encoding)) {
            return 0;
        } else {
            // Any other name, including null, falls back to ZRLE's code 16.
            return 16;
        }
    }

}
