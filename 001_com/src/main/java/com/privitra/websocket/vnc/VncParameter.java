/*
 * Copies a request's string parameters into VNC settings. toConfig fills a VncConfig for a
 * session, and toConnection fills the VncOption kept on a Connection. Both look up keys named by
 * the constants here and by literals such as "port" and "sessionRecord", and set most fields only
 * when their key is present. A request value overrides the recording default taken from the global
 * Config. Integers that fail to parse outside the port block throw NumberFormatException to the
 * caller.
 */
package com.privitra.websocket.vnc;

import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.VncOption;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.handler.AbstractParameter;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VncParameter extends AbstractParameter {
    public static final String encoding = "encoding";
    public static final String useCopyRect = "UseCopyRect";
    public static final String color = "color";
    public static final String keyboard = "keyboard";
    public static final String share = "share";
    public static final String mapClipboard = "mapClipboard";
    public static final String repeaterHost = "repeaterHost";
    public static final String repeaterPort = "repeaterPort";
    public static final String repeaterMagic = "repeaterMagic";
    public static final String trackCursorLocally = "trackCursorLocally";
    public static final String ignoreCursor = "ignoreCursor";
    private static final Logger logger = Logger.getLogger(VncParameter.class.getName());

    /**
     * Always overwrites server (null when the key is missing) and pwd, and resets port before
     * parsing, so these never keep values from an earlier call. Most other fields keep their
     * current value when their key is absent.
     */
    public static void toConfig(Map<String, String> map, VncConfig target, Config globalConfig) {
        target.server = map.get("server");
        String port = map.get("port");
        // Default is set first, so a missing port leaves 5900. A port that NumberUtil rejects with
        // NumberFormatException is logged as a warning and also leaves 5900.
        target.port = 5900;
        if (port != null) {
            try {
                target.port = NumberUtil.parseInt(port);
            } catch (NumberFormatException e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        }
        target.pwd = map.get("pwd");

        String color = map.get(VncParameter.color);
        if (color != null) {
            // Bits per pixel are taken as given; the values listed beside server_bpp are not
            // enforced.
            target.server_bpp = NumberUtil.parseInt(color);
        }

        String encoding = map.get(VncParameter.encoding);
        if (encoding != null) {
            target.encoding = VncConfig.parseEncoding(encoding);
        }

        String share = map.get(VncParameter.share);
        if (share != null) {
            target.share = isTrue(share);
        }

        // The global recording setting is applied first so that a sessionRecord key, parsed with
        // Integer.parseInt, can override it. A non-numeric value throws out of the method.
        if (globalConfig != null) {
            target.sessionRecord = globalConfig.getRecording();
        }
        String record = map.get("sessionRecord");
        if (record != null) {
            target.sessionRecord = Integer.parseInt(record);
        }

        String repeaterHost = map.get(VncParameter.repeaterHost);
        if (repeaterHost != null) {
            target.repeaterHost = repeaterHost;
        }

        // Parsed in base 10 with no fallback, so a non-numeric value throws rather than keeping
        // the current repeater port.
        String repeaterPort = map.get(VncParameter.repeaterPort);
        if (repeaterPort != null) {
            target.repeaterPort = Integer.parseInt(repeaterPort, 10);
        }

        String repeaterMagic = map.get(VncParameter.repeaterMagic);
        if (repeaterMagic != null) {
            target.repeaterMagic = repeaterMagic;
        }

        String ignoreCursor = map.get(VncParameter.ignoreCursor);
        if (ignoreCursor != null) {
            target.ignoreCursor = isTrue(ignoreCursor);
        }

        String trackCursorLocally = map.get(VncParameter.trackCursorLocally);
        if (trackCursorLocally != null) {
            target.trackCursorLocally = isTrue(trackCursorLocally);
        }

        // The raw name passes through the inherited verifyRecordingFileName, and only a non-null
        // result replaces the current file name.
        String videoName = verifyRecordingFileName(map.get("__record_name"));
        if (videoName != null) {
            target.recordingFileName = videoName;
        }

        String gatewayAddr = map.get("gatewayAddr");
        if (gatewayAddr != null) {
            target.gatewayAddr = gatewayAddr;
        }

        // The interval is only read when a check count is given; an interval alone is ignored.
        String portCheckTimes = map.get("portCheckTimes");
        if (portCheckTimes != null) {
            target.portCheckTimes = Integer.parseInt(portCheckTimes);
            String portCheckInterval = map.get("portCheckInterval");
            if (portCheckInterval != null) {
                target.portCheckInterval = Integer.parseInt(portCheckInterval);
            }
        }

        String trustCertOnly = map.get("trustCertOnly");
        if (trustCertOnly != null) {
            target.trustCertOnly = isTrue(trustCertOnly);
        }

        String keyboard = map.get(VncParameter.keyboard);
        if (keyboard != null) {
            // Parsed as a decimal long, so a hex form such as "0x0409" throws
            // NumberFormatException instead of setting the layout.
            target.keylayout = Long.parseLong(keyboard);
        }

        // The request value wins. Without one the global credSSP setting is used, and with neither
        // the field is left as it was.
        String credSSP = map.get("credSSP");
        if (credSSP == null) {
            if (globalConfig != null) {
                target.useCredSSP = SessionConfig.parseCredSSPValue(globalConfig.getCredSSP());
            }
        } else {
            target.useCredSSP = SessionConfig.parseCredSSPValue(credSSP);
        }
    }

    /**
     * Unlike toConfig, this reads no keyboard or recording file name, and it keeps the existing
     * password when pwd is absent.
     */
    public static void toConnection(Map<String, String> map, Connection target, Config globalConfig) {
        // Reuses an existing VncOption, so values from earlier calls survive for most keys this
        // request leaves out.
        if (target.vnc == null) {
            target.vnc = new VncOption();
        }
        VncOption vnc = target.vnc;
        target.server = map.get("server");
        String port = map.get("port");
        vnc.port = 5900;
        if (port != null) {
            try {
                vnc.port = NumberUtil.parseInt(port);
            } catch (NumberFormatException e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        }
        if (map.get("pwd") != null) {
            vnc.password = map.get("pwd");
        }

        String color = map.get(VncParameter.color);
        if (color != null) {
            vnc.color = NumberUtil.parseInt(color);
        }

        String encoding = map.get(VncParameter.encoding);
        if (encoding != null) {
            vnc.encoding = VncConfig.parseEncoding(encoding);
        }

        String share = map.get(VncParameter.share);
        if (share != null) {
            vnc.share = isTrue(share);
        }

        if (globalConfig != null) {
            vnc.sessionRecord = globalConfig.getRecording();
        }
        String record = map.get("sessionRecord");
        if (record != null) {
            vnc.sessionRecord = Integer.parseInt(record);
        }

        String repeaterHost = map.get(VncParameter.repeaterHost);
        if (repeaterHost != null) {
            vnc.repeaterHost = repeaterHost;
        }

        String repeaterPort = map.get(VncParameter.repeaterPort);
        if (repeaterPort != null) {
            vnc.repeaterPort = Integer.parseInt(repeaterPort, 10);
        }

        String repeaterMagic = map.get(VncParameter.repeaterMagic);
        if (repeaterMagic != null) {
            vnc.repeaterMagic = repeaterMagic;
        }

        String ignoreCursor = map.get(VncParameter.ignoreCursor);
        if (ignoreCursor != null) {
            vnc.ignoreCursor = isTrue(ignoreCursor);
        }

        String trackCursorLocally = map.get(VncParameter.trackCursorLocally);
        if (trackCursorLocally != null) {
            vnc.trackCursorLocally = isTrue(trackCursorLocally);
        }

        String gatewayAddr = map.get("gatewayAddr");
        if (gatewayAddr != null) {
            vnc.gatewayAddr = gatewayAddr;
        }

        String portCheckTimes = map.get("portCheckTimes");
        if (portCheckTimes != null) {
            vnc.portCheckTimes = Integer.parseInt(portCheckTimes);
            String portCheckInterval = map.get("portCheckInterval");
            if (portCheckInterval != null) {
                vnc.portCheckInterval = Integer.parseInt(portCheckInterval);
            }
        }

        String trustCertOnly = map.get("trustCertOnly");
        if (trustCertOnly != null) {
            vnc.trustCertOnly = isTrue(trustCertOnly);
        }

        // Only the request's credSSP is used here; the global Config's credSSP is not consulted.
        String credSSP = map.get("credSSP");
        if (credSSP != null) {
            vnc.credSSP = SessionConfig.parseCredSSPValue(credSSP);
        }
    }

}
