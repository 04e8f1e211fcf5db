/*
 * Runs one browser SSH session over a websocket. processHandShake checks that SSH is enabled and
 * licensed, and lets an optional plugin rewrite the parameters. It then builds an SSHConfig,
 * applies a symlink and the server list's connection, and sends the session flag ("38") and
 * license features ("3B"). Next it either starts an SSHRunner or prompts for a login. Incoming
 * text carries a two-hex-digit command type that drives login, keys, resize, disconnect and
 * shared-session control, while binary data goes straight to the runner. exit tears down the
 * processor, base handler and runner once.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.SshOption;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.plugin.HandshakeInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.license.License;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.tools.JSON;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.AccessException;
import com.privitra.websocket.ssh.SSHConfig;
import com.privitra.websocket.ssh.SSHDataProcessor;
import com.privitra.websocket.ssh.SSHParameter;
import com.privitra.websocket.ssh.SSHRunner;
import com.privitra.websocket.ssh.SSHSendKey;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SshHandler extends AbstractSessionHandler {

    private static final Logger logger = Logger.getLogger(SshHandler.class.getName());

    /**
     * Null until startRunner runs; key and resize commands check for null before using it.
     */
    private SSHRunner runner;
    protected SSHDataProcessor dataProcessor;
    private String clientIp;
    private String clientAgent;
    /**
     * Set by the first exit call so that later calls return at once.
     */
    private boolean closed = false;
    protected SSHConfig config;

    /**
     * Modifier state built from key events: code 29 sets ctrl until the next ordinary key, and
     * code 42 sets shift until its release event.
     */
    private boolean ctrlPressed = false;
    private boolean shiftPressed = false;
    /**
     * True when the handshake plugin changed, added or removed the pwd parameter; it is handed to
     * the runner in startRunner.
     */
    private boolean resetParameters;

    /**
     * A license arg2 of 0 counts as 0xffffff. Bit 0x1000 must be set or a RuntimeException is
     * thrown. The value is sent as 4 little-endian bytes in Base64 after "3B"; for example, 0
     * becomes 0xffffff, which gives the bytes FF FF FF 00.
     */
    protected final void sendLicenseFeatures(License license) throws IOException {
        SshHandler handler = this;
        int args = license.arg2;
        if (args == 0) {
            args = 0xffffff;
        }
        if ((args & 0x1000) == 0) {
            throw new RuntimeException("License doesn't support SSH");
        }
        byte[] data = new byte[4];
        DataUtil.setLittleEndian32(data, 0, args);
        handler.out.send(("3B" + Base64.encode(data, 0, data.length)));
    }

    /**
     * Sends the session info JSON after the prefix "38", passing openERD through.
     */
    protected final void sendSshFlag(boolean openERD) throws IOException {
        SshHandler handler = this;
        String msg = AbstractSessionHandler.sessionInfoJson(handler, openERD);
        handler.out.send(("38" + msg));
    }

    @Override
    public void processHandShake(String uri, Map<String, String> paramMap) throws Exception {
        if (!Config.getInstance().isSSH()) {
            logger.warning("SSH is disabled");
            throw new ClientException("SSH is disabled by Administrator");
        }

        License license;
        // A null license ends the handshake here without an exception.
        if ((license = checkLicense()) == null) {
            return;
        }

        // These are added before the plugin runs, so the map it receives already contains them.
        paramMap.put("_PARAM_SESSION_ID", getSessionId());
        paramMap.put("_PARAM_NUMERIC_ID", String.valueOf(numericId));

        ManagerInterface pluginManager = Config.getInstance().getPluginManager();
        HandshakeInterface handshakeInterface;
        // pwd is read before and after the plugin: if only one is null, or both differ,
        // resetParameters becomes true; if both are null it stays false.
        if (pluginManager != null && (handshakeInterface = pluginManager.getHandshakePlugin()) != null) {
            String pwd = paramMap.get("pwd");
            paramMap = handshakeInterface.onHandshake(paramMap);
            String pwd2 = paramMap.get("pwd");
            if (pwd != null) {
                this.resetParameters = !pwd.equals(pwd2);
            } else if (pwd2 != null) {
                this.resetParameters = !pwd2.equals(pwd);
            }
        }

        this.clientIp = paramMap.get("__ip");

        // The flag goes out with openERD false before any config exists.
        this.sendSshFlag(false);

        this.config = new SSHConfig();
        SSHParameter.toConfig(paramMap, this.config, Config.getInstance());

        String symLinkName = paramMap.get("symlink");
        // A named symlink must exist and be valid, and if it has a password, the pwd parameter
        // must equal it. Otherwise message type 2 is shown with the error code and the handshake
        // throws; code stays 0 on success.
        if (symLinkName != null) {
            SymLink symLink = UserDataManager.getSymLinkList().getSymLink(symLinkName);
            int code = 0;
            if (symLink != null && symLink.isValid()) {
                if (symLink.getPassword() != null && !symLink.getPassword().equals(paramMap.get("pwd"))) {
                    code = Information.ERROR_WRONG_SYMLINK_PWD;
                }
            } else {
                code = Information.ERROR_INVALID_SYMLINK;
            }
            if (code > 0) {
                this.showMessage(new Message(2, code, null));
                throw new Exception("code:" + code);
            }

            // The symlink's resource id becomes the server, which the server-list lookup below
            // then uses.
            this.config.server = symLink.getResourceId();
        }

        // Check access against the server list and apply the connection's SSH options
        ServerListInterface serverList = UserDataManager.getServerList();
        Connection connection;
        // Without a server list there is no access check and connection stays null.
        if (serverList == null) {
            connection = null;
        } else {
            // A disallowed server gets an access-right message, the output is closed with 1, and
            // the handshake throws.
            if (!serverList.isAllowed(this.config.server)) {
                logger.warning("Access to " + this.config.server + " is not blocked. @" + this.getSessionId());
                this.showMessage(new Message(2, Information.ERROR_ACCESS_RIGHT, null));
                this.out.close(1, null);
                throw new Exception("code:" + Information.ERROR_ACCESS_RIGHT);
            }
            // A matching connection may replace the server name, and its SSH options are applied
            // on top of the parameters read so far.
            connection = serverList.getConnectionByIdOrServer(this.config.server);
            if (connection != null) {
                if (connection.server != null) {
                    this.config.server = connection.server;
                }
                SshOption ssh = connection.ssh;
                if (ssh != null) {
                    ssh.assignConfig(this.config);
                }
            }
        }
        this.connection = connection;
        this.sendLicenseFeatures(license);

        boolean requireBinary = isTrue(paramMap.get("binary"));
        // Throws only when the binary parameter is not true and the output reports no binary
        // support; with binary set, the check is skipped.
        boolean notSupportBinary = !requireBinary && !this.out.supportBinary();
        if (notSupportBinary) {
            throw new ClientException("WebSocekt doesn't support binary data, please update your browser or use another one.");
        }

        // With a username already known the runner starts now; otherwise "5B" (91) sends the
        // prompt, and the client replies with command 91 and then 93.
        if (this.config.username != null && this.config.username.length() > 0) {
            this.startRunner();
            return;
        }
        this.out.send("5Blogin as: ");
    }

    /**
     * Creates the data processor that writes to out, and registers this handler as its session
     * info. When sessionRecord is above 0, recording starts with the name server_user, where
     * backslashes in the user become dots: user "D\bob" on "h" gives "h_D.bob". Finally the runner
     * is created with resetParameters and started.
     */
    private void startRunner() {
        this.dataProcessor = new SSHDataProcessor(this.out, false);
        this.dataProcessor.sessionInfo = this;
        if (this.config.sessionRecord > 0) {
            HashMap<String, String> params = new HashMap<>();
            String user = this.config.username.replace('\\', '.');
            String name = this.config.username.length() > 0 ? this.config.server + '_' + user : this.config.server;
            params.put("name", name);
            params.put("width", String.valueOf(this.config.width));
            params.put("height", String.valueOf(this.config.height));
            params.put("color", String.valueOf(this.config.fontSize));
            params.put("namesuffix", ".sshv");
            params.put("filetag", "SSHV");
            this.dataProcessor.initSessionRecording(params);
            this.dataProcessor.startSessionRecording(null, this.config.sessionRecord);
        }
        this.runner = new SSHRunner(this.dataProcessor, this.out, this.config);
        this.runner.setResetParameters(this.resetParameters);
        this.runner.start();
    }

    @Override
    public void onText(String msg) throws Exception {
        // All text messages go through handleCommand with the current runner, which may still be
        // null.
        this.handleCommand(this.runner, msg);
    }

    @Override
    public void onBinaryReceived(byte[] bytes) throws Exception {
        this.runner.sendResponse(bytes);
    }

    /**
     * The prefix is parsed as hex, so "8B0\t28" gives type 0x8B = 139 and data "0\t28"; a non-hex
     * prefix throws NumberFormatException. While shadowed, only type 142 is processed.
     */
    protected final void handleCommand(SSHRunner runner, String text) throws IOException, AccessException {
        // the first two hex digits give the command type
        int type = Integer.parseInt(text.substring(0, 2), 16);
        if (this.shadowed && type != 142) {
            return;
        }
        String data = text.substring(2);
        switch (type) {
            // 91 (0x5B) stores the username and answers with the "5D" password prompt.
            case 91: {
                this.config.username = data.trim();
                this.out.send("5DPassword: ");
                break;
            }
            case 93: {
                // 93 (0x5D) stores the password and starts the runner.
                this.config.pwd = data.trim();
                this.startRunner();
                break;
            }
            // 135: the first user agent is stored; a later different agent ends the session, and
            // the same one is ignored.
            case 135: {
                if (this.clientAgent == null) {
                    this.clientAgent = data;
                    logger.info("Session agent:" + this.getSessionId() + " user agent:" + data);
                    break;
                }
                if (!this.clientAgent.equals(data)) {
                    logger.severe("Session terminated:" + this.getSessionId() + ", unmatched user agents, expected:" + this.clientAgent + " actual:" + data + ", client connection is terminated");
                    this.exit();
                    break;
                }
                break;
            }
            // 139 is a key event in the form "kind\tpayload".
            case 139: {
                int index = data.indexOf("\t");
                int t = Integer.parseInt(data.substring(0, index), 10);
                byte[] bytes = null;
                // Kind 0 is a key press: code 29 only sets ctrl and sends nothing, while code 42
                // sets shift and still sends its key bytes.
                if (t == 0) {
                    int code = Integer.parseInt(data.substring(index + 1));
                    bytes = SSHSendKey.getSendKey(code);
                    if (code == 29) {
                        this.ctrlPressed = true;
                        return;
                    }
                    if (code == 42) {
                        this.shiftPressed = true;
                    }
                } else if (t == 2) {
                    int code = Integer.parseInt(data.substring(index + 1));
                    if (code == 42) {
                        this.shiftPressed = false;
                    }
                    if (code == 29) {
                        this.ctrlPressed = false;
                    }
                } else if (t == 3) {
                    // Kind 3 sends the payload text as UTF-8.
                    bytes = data.substring(index + 1).getBytes("UTF-8");
                } else {
                    // Any other kind sends the key with the current modifiers; ctrl then clears
                    // after this one key, while shift stays set.
                    int code = Integer.parseInt(data.substring(index + 1));
                    bytes = SSHSendKey.getSendKey(code, this.ctrlPressed, this.shiftPressed);
                    this.ctrlPressed = false;
                }
                // Keys that map to no bytes, or that arrive before the runner exists, are dropped.
                if (bytes == null || runner == null) break;
                runner.sendResponse(bytes);
                break;
            }
            case 237: {
                // 237 (0xED) resizes only when the trimmed data has exactly four tab-separated
                // values.
                String[] values = data.trim().split("\t");
                if (values == null || values.length != 4 || runner == null) break;
                runner.sendReSize(values);
                break;
            }
            // 133 notifies that the client has disconnected and then exits.
            case 133: {
                this.onClientDisconnected();
                this.exit();
                break;
            }
            // 142 is shared-session control and is ignored until a runner exists. The first data
            // character selects the action: '2' gives control back, '4' plus an id gives control
            // to that user, '6' dispatches a message, '1' plus an id sets join mode, and '3' plus
            // an id refuses control.
            case 142: {
                if (runner == null) break;
                switch (data.charAt(0)) {
                    case '2': {
                        this.giveControlBack();
                        break;
                    }
                    case '4': {
                        if (this.runner != null) {
                            int userId = Integer.parseInt(data.substring(1));
                            this.runner.giveControl(userId, true);
                            break;
                        }
                        break;
                    }
                    case '6': {
                        this.dispatchMessage(data.substring(1));
                        break;
                    }
                    case '1': {
                        int userId = Integer.parseInt(data.substring(1));
                        this.setJoinMode(userId);
                        break;
                    }
                    case '3': {
                        int userId = Integer.parseInt(data.substring(1));
                        this.refuseControlOf(userId);
                    }
                }
            }
        }
    }

    @Override
    protected final void dispatchMessage(String message) throws IOException {
        int index = message.indexOf("\t");
        if (index == -1) {
            List<SessionInformation> list = this.getSessionGroup();
            list.remove(this);
            int len = list.size();
            for (int i = 0; i < len; ++i) {
                SessionInformation info = list.get(i);
                info.showMessage(message);
            }
            return;
        }
        if (index == 0) {
            return;
        }
        String[] targets = message.substring(index + 1).split(";");
        String msg = message.substring(0, index);
        this.notifyClients(msg, targets);
    }

    @Override
    protected final void notifyClients(String msg, String[] targets) throws IOException {
        int len;
        if (targets.length == 0) {
            return;
        }
        ClientManager mng = ClientManager.getInstance();
        for (int i = 0; i < (len = targets.length); ++i) {
            if (targets[i].length() == 0) continue;
            SessionInformation info;
            try {
                int id = Integer.parseInt(targets[i]);
                info = mng.getSessionInfo(id);
            }
            catch (NumberFormatException e) {
                info = mng.getSessionInfo(targets[i]);
            }
            if (info == null) continue;
            info.showMessage(msg);
        }
    }

    @Override
    public synchronized void exit() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        logger.info("---- handler exist:" + this.closed + " hash:" + this.hashCode());
        if (this.dataProcessor != null) {
            this.dataProcessor.close();
            this.dataProcessor = null;
        }
        super.exit();
        if (this.runner != null) {
            this.runner.exit();
            this.runner = null;
        }
    }

    @Override
    public User getUser() {
        User user = new User();
        user.ip = this.clientIp;
        user.agent = this.clientAgent;
        user.password = null;
        user.cookie = null;
        return user;
    }

    @Override
    public String getRecordingFile() {
        // The data processor is null before startRunner and after exit, so this returns null then.
        if (this.dataProcessor == null) {
            logger.warning("Can not get recording file: DataProcessor is not initiated");
            return null;
        }
        return this.dataProcessor.getRecordingFile();
    }

    @Override
    protected Runner getRunner() {
        return this.runner;
    }

    @Override
    public int getSessioinType() {
        return 2;
    }

    /**
     * The server is empty until a config with a server exists. user and domain are always empty
     * and hostId is 0. Only the agent is escaped; a null clientIp appends the text null. Start
     * time appears both as Date text and as raw millis in startTime2.
     */
    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"id\":\"");
        sb.append(this.getSessionId());
        String server = "";
        if (this.config != null && this.config.server != null) {
            server = this.config.server;
        }
        sb.append("\",\"server\":\"");
        sb.append(server);
        sb.append("\",\"clientIp\":\"");
        sb.append(this.clientIp);
        sb.append("\",\"clientAgent\":\"");
        String actualAgent = JSON.escape(this.clientAgent);
        sb.append(actualAgent);
        sb.append("\",\"startTime\":\"");
        String start = new Date(this.startTime).toString();
        sb.append(start);
        sb.append("\",\"numericId\":");
        sb.append(this.getNumericId());
        String user = "";
        String domain = "";
        sb.append(",\"user\":\"");
        sb.append(user);
        sb.append("\",\"domain\":\"");
        sb.append(domain);
        sb.append("\",\"hostId\":");
        sb.append(0);
        sb.append(",\"startTime2\":");
        sb.append(this.startTime);
        String extraFields = this.extraJsonFields();
        if (extraFields != null && extraFields.length() > 0) {
            sb.append(',');
            sb.append(extraFields);
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Fields returned here are appended after a comma; null or empty adds nothing.
     */
    protected String extraJsonFields() {
        return null;
    }

    @Override
    public final ClipboardHolder getProtocolSession() {
        return null;
    }

    @Override
    public final String getSessionTypeName() {
        StringBuilder sb = new StringBuilder();
        sb.append("[\"");
        sb.append(this.getSessionId());
        String server = "";
        if (this.config != null && this.config.server != null) {
            server = this.config.server;
        }
        sb.append("\",\"");
        sb.append(server);
        sb.append("\",\"");
        sb.append(this.clientIp);
        sb.append("\",\"");
        String actualAgent = JSON.escape(this.clientAgent);
        sb.append(actualAgent);
        sb.append("\",\"");
        String start = new Date(this.startTime).toString();
        sb.append(start);
        sb.append("\",");
        sb.append(this.getNumericId());
        String user = "";
        String domain = "";
        sb.append(",\"");
        sb.append(user);
        sb.append("\",\"");
        sb.append(domain);
        SessionInformation parent = this.getParent();
        String parentId = parent == null ? "" : parent.getSessionId();
        sb.append("\",\"");
        sb.append(parentId);
        sb.append("\",\"");
        sb.append("SSH");
        sb.append("\"]");
        return sb.toString();
    }

    @Override
    public SessionConfig getConfig() {
        return this.config;
    }
}
