/*
 * Defines the request parameter keys a telnet session reads, the telnet option indices and the
 * command byte codes, and turns a parameter map into a TelnetConfig. toConfig looks up server,
 * port, width, height and fontSize by these key strings and takes the recording setting from the
 * gateway Config. The option tables hold default local and remote enablement by option index.
 * locopts and remopts are static arrays, so everything that uses this class shares one option
 * state.
 */
package com.privitra.websocket.telnet;

import com.privitra.gateway.Config;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TelnetParameter {

    // telnet版本号
    public static final String VERSION = "0.1.50";

    public static final String server = "server";

    /*
     * 连接密码
     */
    public static final String pwd = "connPwd";

    /*
     * 端口
     */
    public static final String port = "port";

    /*
     * 二进制传输
     */
    public final static String binary = "binary";

    /*
     * 终端的列宽
     */
    public final static String width = "width";

    /*
     * 终端的行高
     */
    public final static String height = "height";

    /*
     * 字体大小
     */
    public final static String fontSize = "fontSize";

    /**
     * In this class, only the port parse in toConfig logs through this logger.
     */
    public static final Logger logger = Logger
            .getLogger(TelnetParameter.class.getName());

    /*
     * 默认启用的本地选项
     */
    final public static boolean implocopts[] = { // locally enabled options
            true, false, false, true, false, false, false, false, false, false,
            false, false, true, false, false, false, false, false, false, false,
            false, false, false, false, true, false, false, false, false, false,
            false, true, true, false, false, false, false, false, false, false,
            false
    };

    /*
     * 默认启用的远端选项
     */
    final public static boolean impremopts[] = { // remotely enabled options
            true, true, false, true, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false,
            false
    };

    /*
     * 保存本地选项状态的数组
     */
    public static boolean locopts[] = new boolean[40];

    /*
     * 保存远程选项状态的数组
     */
    public static boolean remopts[] = new boolean[40];

    /*
     * 选项索引下标
     */
    public final static int OPT_BINARY = 0;

    /**
     * Each index equals the telnet option code byte that follows WILL, WONT, DO or DONT, so ECHO
     * is option 1 and NAWS is option 31; the same index addresses locopts and remopts.
     */
    public final static int OPT_ECHO = 1;

    public final static int OPT_RCP = 2;

    public final static int OPT_SGA = 3;

    public final static int OPT_NAMS = 4;

    public final static int OPT_STATUS = 5;

    public final static int OPT_TM = 6;

    public final static int OPT_RCTE = 7;

    public final static int OPT_NAOL = 8;

    public final static int OPT_NAOP = 9;

    public final static int OPT_NAOCRD = 10;

    public final static int OPT_NAOHTS = 11;

    public final static int OPT_NAOHTD = 12;

    public final static int OPT_NAOFFD = 13;

    public final static int OPT_NAOVTS = 14;

    public final static int OPT_NAOVTD = 15;

    public final static int OPT_NAOLFD = 16;

    public final static int OPT_XASCII = 17;

    public final static int OPT_LOGOUT = 18;

    public final static int OPT_BM = 19;

    public final static int OPT_DET = 20;

    public final static int OPT_SUPDUP = 21;

    public final static int OPT_SUPDUPOUTPUT = 22;

    public final static int OPT_SNDLOC = 23;

    public final static int OPT_TTYPE = 24;

    public final static int OPT_EOR = 25;

    public final static int OPT_TUID = 26;

    public final static int OPT_OUTMRK = 27;

    public final static int OPT_TTYLOC = 28;

    public final static int OPT_REGIME3270 = 29;

    public final static int OPT_X3PAD = 30;

    public final static int OPT_NAWS = 31;

    public final static int OPT_TSPEED = 32;

    public final static int OPT_LFLOW = 33;

    public final static int OPT_LINEMODE = 34;

    public final static int OPT_XDISPLOC = 35;

    public final static int OPT_OLDENV = 36;

    public final static int OPT_AUTHENTICATION = 37;

    public final static int OPT_ENCRYPT = 38;

    public final static int OPT_NEWENV = 39;

    /**
     * OPT_FIRST to OPT_LAST spans 0 to 39, the 40 slots of locopts and remopts, so loops bounded
     * by these constants stay inside those arrays.
     */
    public final static int OPT_FIRST = OPT_BINARY;

    public final static int OPT_LAST = OPT_NEWENV;

    /**
     * Command codes occupy byte values 236 to 255, bounded by CMD_FIRST and CMD_LAST below.
     */
    public final static int CMD_EOF = 236;

    public final static int CMD_SUSP = 237;

    public final static int CMD_ABORT = 238;

    public final static int CMD_EOR = 239;

    /*
     * Sub-option End
     */
    public final static int CMD_SE = 240;

    /*
     * No operation
     */
    public final static int CMD_NOP = 241;

    /*
     * Indicates that what follows is hardware generated signal for urgent data
     * handling.
     */
    public final static int CMD_DM = 242;

    /*
     * Operator pressed Break key
     */
    public final static int CMD_BREAK = 243;

    /*
     * Interrupt Process.
     */
    public final static int CMD_IP = 244;

    /*
     * Abort Output.
     */
    public final static int CMD_AO = 245;

    /*
     * Are You There?
     */
    public final static int CMD_AYT = 246;

    /*
     * Erase Character
     */
    public final static int CMD_EC = 247;

    /*
     * Erase Line
     */
    public final static int CMD_EL = 248;

    /*
     * Called "Go Ahead".
     */
    public final static int CMD_GA = 249;

    /*
     * Beginning of sub-option info.
     */
    public final static int CMD_SB = 250;

    /**
     * WILL, WONT, DO and DONT are the option negotiation verbs, and each one is followed by a
     * single option code byte.
     */
    public final static int CMD_WILL = 251;

    public final static int CMD_WONT = 252;

    public final static int CMD_DO = 253;

    public final static int CMD_DONT = 254;

    /**
     * 255 introduces every command in the telnet data stream, and a literal 255 data byte is sent
     * doubled.
     */
    public final static int CMD_IAC = 255;

    public final static int CMD_FIRST = CMD_EOF;

    public final static int CMD_LAST = CMD_IAC;

    /**
     * Fills config in place from the map; a key missing from the map leaves width, height or
     * fontSize as it was, while port always ends up set.
     */
    public static void toConfig(final Map<String, String> parms,
            final TelnetConfig config, final Config sconf) {
        config.server = parms.get(server);
        String portStr = parms.get(port);
        // Port is reset to 23 before parsing, so an absent value or one like "abc" leaves 23 after
        // a logged warning, while "2323" gives 2323.
        config.port = 23;
        if (portStr != null) {
            try {
                config.port = Integer.parseInt(portStr, 10);
            } catch (NumberFormatException e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        }

        String widthStr = parms.get(width);
        if (widthStr != null) {
            // Unlike the port, a non-numeric width, height or fontSize is not caught here, so the
            // NumberFormatException leaves toConfig and the fields after it, including recording,
            // are not assigned.
            config.width = Integer.parseInt(widthStr, 10);
        }

        String heightStr = parms.get(height);
        if (heightStr != null) {
            config.height = Integer.parseInt(heightStr, 10);
        }
        String fontSizeStr = parms.get(fontSize);
        if (fontSizeStr != null) {
            config.fontSize = Integer.parseInt(fontSizeStr, 10);
        }

        // Recording comes from the gateway Config, not from the request parameters.
        config.recording = sconf.getRecording();
    }
}
