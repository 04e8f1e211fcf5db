package com.privitra.websocket.telnet;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.TelnetOption;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.handler.AbstractParameter;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Maps request parameters onto telnet settings and holds telnet option and command codes.
 */
public class TelnetParameter extends AbstractParameter {
    public static final String VERSION = "0.1.50";

    public static final String fontSize = "fontSize";

    public static final String userRegex = "userRegex";
    public static final String pwdRegex = "pwdRegex";
    public static final String binary = "binary";
    public static final Logger logger = Logger.getLogger(TelnetParameter.class.getName());

    ////////////////////////////////////////////////
    // telnet  protocol consts
    public static final boolean[] implocopts =
        {true, false, false, true, false, false, false, false, false, false,
            false, false, true, false, false, false, false, false, false, false,
            false, false, false, false, true, false, false, false, false, false,
            false, true, true, false, false, false, false, false, false, false,
            false};

    /**
     * Indexed by option code like the OPT_ constants below; true marks an option accepted from the
     * remote side (here binary, echo and suppress go ahead).
     */
    public static final boolean[] impremopts =
        {true, true, false, true, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false,
            false};

    public static final int OPT_BINARY = 0; // Binary Transmission
    public static final int OPT_ECHO = 1; // Echo
    public static final int OPT_RCP = 2; // Reconnection
    public static final int OPT_SGA = 3; // Suppress Go Ahead
    public static final int OPT_NAMS = 4; // Approx Message Size Negotiation
    public static final int OPT_STATUS = 5; // Status
    public static final int OPT_TM = 6; // Timing Mark
    public static final int OPT_RCTE = 7; // Remote Controlled Trans and Echo
    public static final int OPT_NAOL = 8; // Output Line Width
    public static final int OPT_NAOP = 9; // Output Page Size
    public static final int OPT_NAOCRD = 10; // Output Carriage-Return Disposition
    public static final int OPT_NAOHTS = 11; // Output Horizontal Tab Stops
    public static final int OPT_NAOHTD = 12; // Output Horizontal Tab Disposition
    public static final int OPT_NAOFFD = 13; // Output Formfeed Disposition
    public static final int OPT_NAOVTS = 14; // Output Vertical Tabstops
    public static final int OPT_NAOVTD = 15; // Output Vertical Tab Disposition
    public static final int OPT_NAOLFD = 16; // Output Linefeed Disposition
    public static final int OPT_XASCII = 17; // Extended ASCII
    public static final int OPT_LOGOUT = 18; // Logout
    public static final int OPT_BM = 19; // Byte Macro
    public static final int OPT_DET = 20; // Data Entry Terminal
    public static final int OPT_SUPDUP = 21; // SUPDUP
    public static final int OPT_SUPDUPOUTPUT = 22; // SUPDUP Output
    public static final int OPT_SNDLOC = 23; // Send Location
    public static final int OPT_TTYPE = 24; // Terminal Type
    public static final int OPT_EOR = 25; // End of Record
    public static final int OPT_TUID = 26; // TACACS User Identification
    public static final int OPT_OUTMRK = 27; // Output Marking
    public static final int OPT_TTYLOC = 28; // Terminal Location Number
    public static final int OPT_REGIME3270 = 29; // Telnet 3270 Regime
    public static final int OPT_X3PAD = 30; // X.3 PAD
    public static final int OPT_NAWS = 31; // Negotiate About Window Size
    public static final int OPT_TSPEED = 32; // Terminal Speed
    public static final int OPT_LFLOW = 33; // Remote Flow Control
    public static final int OPT_LINEMODE = 34; // Linemode
    public static final int OPT_XDISPLOC = 35; // X-Display Location
    public static final int OPT_OLDENV = 36; // Environment (Obsolete)
    public static final int OPT_AUTHENTICATION = 37; // Authentication
    public static final int OPT_ENCRYPT = 38; // Encryption Protocol
    public static final int OPT_NEWENV = 39; // Environment
    /**
     * OPT_FIRST..OPT_LAST bounds the option codes; locopts and remopts have 40 entries to cover
     * 0..39.
     */
    public static final int OPT_FIRST = 0;
    public static final int OPT_LAST = 39;

    // Telnet commands.
    public static final int CMD_EOF = 236; // End of File
    public static final int CMD_SUSP = 237; // Suspend
    public static final int CMD_ABORT = 238; // Abort
    public static final int CMD_EOR = 239; // End of Record
    public static final int CMD_SE = 240; // End of subnegotiation.
    public static final int CMD_NOP = 241; // No operation.
    public static final int CMD_DM = 242; // Data Mark.
    public static final int CMD_BREAK = 243; // Break.
    // Suspend, interrupt, abort, or terminate the process
    // to which the NVT is connected.
    public static final int CMD_IP = 244;
    public static final int CMD_AO = 245; // Abort output. Allow current process to run
    // to completion but do not send its output to
    // the user.
    public static final int CMD_AYT = 246; // Are you there. Send back to the NVT some
    // visible (i.e., printable) evidence that the
    // AYT was received.
    public static final int CMD_EC = 247; // Erase character. Delete the last preceding
    // undeleted character from the data stream.
    public static final int CMD_EL = 248; // Erase line. Delete characters from the
    // data stream back to but not including the
    // previous CRLF.
    public static final int CMD_GA = 249; // Go ahead. The GA signal.
    public static final int CMD_SB = 250; // Subnegotiation.
    public static final int CMD_WILL = 251; // Offer or confirm option.
    public static final int CMD_WONT = 252; // Dis-affirm or continue option.
    public static final int CMD_DO = 253; // Request or confirm remote use of option.
    public static final int CMD_DONT = 254; // Demand or confirm option disable.
    public static final int CMD_IAC = 255; // Interpret as command.
    /**
     * CMD_FIRST..CMD_LAST spans 236..255, the top byte values, so any byte in that range after IAC
     * is a command.
     */
    public static final int CMD_FIRST = 236;
    public static final int CMD_LAST = 255;

    // The characteristics of the supported options.
    public static boolean[] locopts = new boolean[40];
    public static boolean[] remopts = new boolean[40];

    /**
     * Copies request values into target. Absent keys leave the existing value, except server,
     * which is always overwritten, even with null.
     */
    public static void toConfig(Map<String, String> map, TelnetConfig target, Config globalConfig) {
        target.server = map.get("server");
        String port = map.get("port");
        // Port resets to 23 first, so a missing or unparsable "port" still yields the default; a
        // bad value is only logged.
        target.port = 23;
        if (port != null) {
            try {
                target.port = NumberUtil.parseInt(port);
            } catch (NumberFormatException e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        }

        String width = map.get("width");
        if (width != null) {
            // Unlike port, width, height and fontSize are not wrapped in try/catch, so a malformed
            // value throws out of the method.
            target.width = NumberUtil.parseInt(width);
        }

        String height = map.get("height");
        if (height != null) {
            target.height = NumberUtil.parseInt(height);
        }

        String fontSize = map.get(TelnetParameter.fontSize);
        if (fontSize != null) {
            target.fontSize = NumberUtil.parseInt(fontSize);
        }

        // The global recording setting comes first so a per-request "sessionRecord" can override
        // it.
        if (globalConfig != null) {
            target.sessionRecord = globalConfig.getRecording();
        }
        String record = map.get("sessionRecord");
        if (record != null) {
            // Integer.parseInt throws NumberFormatException on a non-numeric value, stopping the
            // remaining assignments.
            target.sessionRecord = Integer.parseInt(record);
        }

        String portCheckTimes = map.get("portCheckTimes");
        // portCheckInterval is read only when portCheckTimes is present; on its own it is ignored.
        if (portCheckTimes != null) {
            target.portCheckTimes = Integer.parseInt(portCheckTimes);
            String portCheckInterval = map.get("portCheckInterval");
            if (portCheckInterval != null) {
                target.portCheckInterval = Integer.parseInt(portCheckInterval);
            }
        }

        String user = map.get("user");
        if (user != null) {
            target.username = user;
        }

        String pwd = map.get("pwd");
        if (pwd != null) {
            target.password = pwd;
        }

        String userRegex = map.get(TelnetParameter.userRegex);
        if (userRegex != null) {
            // A user-supplied pattern replaces the default; an invalid regex throws
            // PatternSyntaxException here.
            target.userNamePattern = Pattern.compile(userRegex);
        }

        String pwdRegex = map.get(TelnetParameter.pwdRegex);
        if (pwdRegex != null) {
            target.pwdPattern = Pattern.compile(pwdRegex);
        }
    }

    /**
     * Same mapping as toConfig but into the connection's TelnetOption, created on first use;
     * width, height and prompt patterns are not copied.
     */
    public static void toConnection(Map<String, String> map, Connection target, Config globalConfig) {
        if (target.telnet == null) {
            target.telnet = new TelnetOption();
        }
        TelnetOption telnet = target.telnet;

        target.server = map.get("server");
        String port = map.get("port");
        // As in toConfig, the port default is applied before parsing so a bad value falls back to
        // 23.
        telnet.port = 23;
        if (port != null) {
            try {
                telnet.port = NumberUtil.parseInt(port);
            } catch (NumberFormatException e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        }

        String fontSize = map.get(TelnetParameter.fontSize);
        if (fontSize != null) {
            telnet.fontSize = NumberUtil.parseInt(fontSize);
        }

        if (globalConfig != null) {
            telnet.sessionRecord = globalConfig.getRecording();
        }
        String record = map.get("sessionRecord");
        if (record != null) {
            telnet.sessionRecord = Integer.parseInt(record);
        }

        String portCheckTimes = map.get("portCheckTimes");
        if (portCheckTimes != null) {
            telnet.portCheckTimes = Integer.parseInt(portCheckTimes);
            String portCheckInterval = map.get("portCheckInterval");
            if (portCheckInterval != null) {
                telnet.portCheckInterval = Integer.parseInt(portCheckInterval);
            }
        }

        String user = map.get("user");
        if (user != null) {
            telnet.username = user;
        }

        String pwd = map.get("pwd");
        if (pwd != null) {
            telnet.password = pwd;
        }
    }

}
