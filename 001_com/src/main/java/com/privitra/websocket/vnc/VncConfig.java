/*
 * Holds per-session VNC settings on top of the shared session settings, with port 5900 and ZRLE
 * encoding as defaults. parseEncoding turns a request's encoding name into one of the numeric
 * encoding constants.
 */
package com.privitra.websocket.vnc;

import com.privitra.gateway.SessionConfig;

public class VncConfig extends SessionConfig {
    public static final int ENCODEING_RAW = 0;
    public static final int ENCODEING_COPYRECT = 1;
    public static final int ENCODEING_TIGHT = 7;
    public static final int ENCODEING_ZRLE = 16;
    public long keylayout = 0x0409;

    public int server_bpp = 32;  // 8,16,32
    public String pwd;
    public int encoding = ENCODEING_ZRLE;
    public boolean share = true;
    public boolean mapClipboard = true;
    public String repeaterHost;
    public int repeaterPort = 5901;
    public String repeaterMagic;
    // If true, the cursor is drawn locally (ie, client-side).
    // If true, the remote cursor is not drawn at all.
    public boolean trackCursorLocally = true;
    public boolean ignoreCursor = true;

    public VncConfig() {
        port = 5900;
    }

    /**
     * Comparison is exact and case-sensitive: "Tight" gives 7, while null or any unknown name such
     * as "zrle" falls back to ZRLE (16).
     */
    public static int parseEncoding(String s) {
        if ("ZRLE".equals(s)) {
            return ENCODEING_ZRLE;
        } else if ("Tight".equals(s)) {
            return ENCODEING_TIGHT;
        } else if ("Raw".equals(s)) {
            return ENCODEING_RAW;
        } else {
            return ENCODEING_ZRLE;
        }
    }
}
