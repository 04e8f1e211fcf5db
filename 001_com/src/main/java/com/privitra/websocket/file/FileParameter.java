/*
 * Copies a string map of request parameters into file settings, either a FileConfig or the
 * FileOption of a Connection. Both methods read the same keys with the same defaults. Server,
 * port, password and user are always overwritten. Most other fields change only when their key is
 * present.
 */
package com.privitra.websocket.file;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.FileOption;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.handler.AbstractParameter;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileParameter extends AbstractParameter {
    private static final Logger logger = Logger.getLogger(FileParameter.class.getName());
    public static final String type = "type";
    public static final String keyfile = "keyfile";
    public static final String keyfilePwd = "keyfilePwd";
    public static final String share = "share";
    public static final String path = "path";
    public static final String uploadable = "uploadable";

    public static void toConfig(Map<String, String> data, FileConfig cfg, Config sysCfg) {
        cfg.server = data.get("server");
        String v = data.get("port");
        // Port starts at 22, and a value that fails to parse is only logged, so a port of "abc"
        // leaves 22.
        cfg.port = 22;
        if (v != null) {
            try {
                cfg.port = NumberUtil.parseInt(v);
            } catch (NumberFormatException e) {
                logger.log(Level.WARNING, "Invalid port", e);
            }
        }

        v = data.get("pwd");
        cfg.pwd = v;
        v = data.get("type");
        if (v != null) {
            cfg.type = v;
        }

        cfg.username = data.get("user");
        if (cfg.username == null) {
            cfg.username = "";
        }

        // A missing password or user becomes an empty string, never null.
        if (cfg.pwd == null) {
            cfg.pwd = "";
        }

        v = data.get("domain");
        if (v != null) {
            cfg.domain = v;
        }

        v = data.get("share");
        if (v != null) {
            cfg.share = v;
        }

        v = data.get("path");
        if (v != null) {
            cfg.path = v;
        }

        // Without this key, uploadable keeps its current value, which is true for a new
        // FileConfig.
        String uploadable = data.get("uploadable");
        if (uploadable != null) {
            cfg.uploadable = isTrue(uploadable);
        }

        v = data.get("keyfile");
        if (v != null) {
            cfg.keyfile = v;
            // The key file password is read only along with a key file and may still be null.
            cfg.keyfilePwd = data.get("keyfilePwd");
        }

        v = data.get("portCheckTimes");
        if (v != null) {
            // The interval is read only when portCheckTimes is given. These parses are not caught,
            // so a bad number throws after the earlier fields are already set.
            cfg.portCheckTimes = Integer.parseInt(v);
            v = data.get("portCheckInterval");
            if (v != null) {
                cfg.portCheckInterval = Integer.parseInt(v);
            }
        }

    }

    /**
     * Creates the FileOption if the connection has none. The server goes on the Connection itself,
     * and everything else goes on the FileOption.
     */
    public static void toConnection(Map<String, String> data, Connection conn, Config sysCfg) {
        if (conn.file == null) {
            conn.file = new FileOption();
        }

        FileOption cfg = conn.file;
        conn.server = data.get("server");
        String v = data.get("port");
        // Same default as for FileConfig: 22 unless the value parses, and a parse failure is
        // logged.
        cfg.port = 22;
        if (v != null) {
            try {
                cfg.port = NumberUtil.parseInt(v);
            } catch (NumberFormatException e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        }

        cfg.password = data.get("pwd");
        cfg.username = data.get("user");
        if (cfg.username == null) {
            cfg.username = "";
        }

        if (cfg.password == null) {
            cfg.password = "";
        }

        v = data.get("type");
        if (v != null) {
            cfg.type = v;
        }

        v = data.get("domain");
        if (v != null) {
            cfg.domain = v;
        }

        v = data.get("share");
        if (v != null) {
            cfg.share = v;
        }

        v = data.get("path");
        if (v != null) {
            cfg.path = v;
        }

        String uploadable = data.get("uploadable");
        if (uploadable != null) {
            cfg.uploadable = isTrue(uploadable);
        }

        v = data.get("keyfile");
        if (v != null) {
            cfg.keyfile = v;
            cfg.keyfilePwd = data.get("keyfilePwd");
        }

        v = data.get("portCheckTimes");
        if (v != null) {
            // As in toConfig, an unparsable count or interval ends the method with a
            // NumberFormatException after the other fields are filled.
            cfg.portCheckTimes = Integer.parseInt(v);
            v = data.get("portCheckInterval");
            if (v != null) {
                cfg.portCheckInterval = Integer.parseInt(v);
            }
        }

    }
}
