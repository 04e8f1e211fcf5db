/*
 * Runs the server side of a browser-based TELNET session over a WebSocket. processHandShake checks
 * that telnet is enabled and licensed, builds a TelnetConfig from the request parameters and the
 * server list, sends the effective feature mask and session info, and then starts a TelnetRunner
 * that feeds a TelnetDataProcessor. After that, client traffic comes in through onText
 * (two-hex-digit control codes) and onBinaryReceived (raw terminal keystrokes), and both are
 * routed to the runner's TelnetConnection. The remaining methods report the session to management
 * views as JSON, and control recording and shutdown.
 */
package com.privitra.websocket.handler;

import com.privitra.ResultHolder;
import com.privitra.TelnetConnection;
import com.privitra.TelnetDataProcessor;
import com.privitra.TelnetRunner;
import com.privitra.FileStreamType;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.TelnetOption;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.plugin.HandshakeInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.license.License;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.tools.DateUtil;
import com.privitra.tools.JSON;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.telnet.TelnetConfig;
import com.privitra.websocket.telnet.TelnetParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class TelnetHandler extends AbstractSessionHandler {

    private static final Logger logger = Logger.getLogger(TelnetHandler.class.getName());

    /**
     * Created and started at the end of a successful handshake; it stays null before that, and
     * processClientTextInput ignores input until it is set.
     */
    private TelnetRunner runner;
    /**
     * Created together with the runner; it owns session recording, so the recording methods do
     * nothing until it exists.
     */
    protected TelnetDataProcessor dataProcess;

    /**
     * Set by the first exit() call so that super.exit() runs at most once for this handler, even
     * when several error paths each call exit().
     */
    private boolean existed = false;
    /**
     * Per-session telnet settings built during the handshake; they are null before then, which is
     * why toJson, toJsonTableRow and getLoggedinUserName check for null.
     */
    protected TelnetConfig cfg;

    protected void overrideConfigByLicense(License license) throws IOException {
        // A zero value falls back to a fixed default mask; a nonzero value has the mandatory bits
        // ORed in. Either way the bits below can only turn features off.
        int feature = license.arg2;
        if (feature == 0) {
            feature = 15514963;
        } else {
            feature |= 0xecbd53; // mandatory features are always enabled
        }
        // 0x40: session recording
        if ((feature & 0x40) == 0) {
            cfg.sessionRecord = 0;
        }
        // 0x100: join session
        if ((feature & 0x100) == 0) {
            // share session should be turned off
            cfg.shadowing = false;
        }

        Config config = Config.getInstance();

        if ((feature & 0x40) != 0) {
            // recording is allowed in license file.
            // recording warning disabled, or the recording flag isn't set, clear the recording flag.
            if (cfg.sessionRecord == 0 || !config.getRecWarning()) {
                // XOR only clears the bit here because the enclosing check already proved it is
                // set, so the client is not told that recording is active when nothing will be
                // recorded.
                feature ^= 0x40;
            }
        }

        // 0x400: saved session
        if (Config.getInstance().getSavedSessionTimeout() <= 0 && (feature & 0x400) != 0) {
            // session saving is turned off in the configuration
            feature ^= 0x400;
        }

        // 0x2000: telnet
        if ((feature & 0x2000) == 0) {
            // An unchecked exception aborts the handshake before sendFeatuerInfo, so the client
            // never receives a feature mask for a session it cannot open.
            throw new RuntimeException("License doesn't support TELNET");
        }

        // Sent after every adjustment, so the client sees the effective mask rather than the raw
        // license value.
        sendFeatuerInfo(feature);
    }

    private final void sendFeatuerInfo(int feature) throws IOException {
        byte[] data = new byte[4];
        // For example, feature 0x2040 becomes the bytes 40 20 00 00, which Base64 encodes to
        // "QCAAAA==", so the client receives "3BQCAAAA==".
        DataUtil.setLittleEndian32(data, 0, feature);
        out.send("3B" + Base64.encode(data, 0, data.length));
    }

    protected void sendSessionInfo() throws IOException {
        sendSessionInfo(false);
    }

    @Override
    public void processHandShake(String server, Map<String, String> param) throws Exception {

        // The local name cfg hides the TelnetConfig field for the whole method; the session
        // configuration is reached through this.cfg.
        Config cfg = Config.getInstance();
        if (!cfg.isTELNET()) {
            logger.warning("TELNET is disabled");
            throw new ClientException("TELNET is disabled by default. Please set telnet = true in gateway.conf to enable it.");
        }

        License license = checkLicense();
        // A null license ends the handshake quietly: no runner is started and loggedin stays
        // false.
        if (license == null) {
            return;
        }

        if (param.get("sessionRecord") != null) {
            // removes sessionRecord parameter when it's set but not supported
            if (!cfg.hasSessionRecordParam()) {
                param.remove("sessionRecord");
            }
        }

        // overrides configuration from plugin
        param.put("_PARAM_SESSION_ID", getSessionId());
        param.put("_PARAM_NUMERIC_ID", String.valueOf(numericId));
        ManagerInterface pluginManager = cfg.getPluginManager();
        if (pluginManager != null) {
            HandshakeInterface handshakePlugin = pluginManager.getHandshakePlugin();
            if (handshakePlugin != null) {
                param = handshakePlugin.onHandshake(param);
            }
        }

        userIp = param.get("__ip");
        this.cfg = new TelnetConfig();
        // The bind address is set before TelnetParameter.toConfig, so the request parameters are
        // applied on top of it.
        this.cfg.localBindAddr = header.getLocalBindAddr();
        TelnetParameter.toConfig(param, this.cfg, cfg);

        String symlinkId = param.get("symlink");
        if (symlinkId == null) {
            // no user validation for symbolic link connection
            if (cfg.isSymlinkOnly()) {
                throw new ClientException("Symlink connection only");
            }

            // Only non-symlink connections verify a user account; a symlink is checked against its
            // own validity and optional password instead.
            verifyUserAccount(param, param.get("server"));
        }

        int errorCode = 0;
        if (symlinkId != null) {
            final SymLink link = UserDataManager.getSymLinkList().getSymLink(symlinkId);
            if (link == null || !link.isValid()) {
                errorCode = Information.ERROR_INVALID_SYMLINK;
            } else {
                // A symlink with no password accepts any "pwd" value, including a missing one.
                if (link.getPassword() != null && !link.getPassword().equals(param.get("pwd"))) {
                    errorCode = Information.ERROR_WRONG_SYMLINK_PWD;
                }
            }
            // Error codes are positive, so zero means the symlink passed. On failure the client is
            // shown the error before the exception ends the handshake.
            if (errorCode > 0) {
                final Message msg = new Message(Message.TYPE_ERROR, errorCode, null);
                showMessage(msg);
                throw new Exception("code:" + errorCode);
            }
            // The symlink's resource id becomes the target server before overrideConfig, so the
            // server-list lookup and access check use the linked resource.
            this.cfg.server = link.getResourceId();
        }

        boolean readCredential = false;
        // Stored credentials are forwarded only when both the user account and the gateway
        // configuration allow it; a null usr disables it.
        boolean allowPasswordlessLogin = usr != null ? usr.isTransferCredential() : false;
        if (allowPasswordlessLogin) {
            allowPasswordlessLogin = cfg.isTelnetTransferCredential();
        }

        if (allowPasswordlessLogin) {
            readCredential = true;
        }

        // Must come after the server is chosen: it can reject the target, rewrite cfg.server and
        // apply per-connection telnet options.
        connectTo = overrideConfig(this.cfg);

        // This assignment comes after overrideConfig, so these username and password values are
        // the ones left in the config.
        if (readCredential) {
            this.cfg.username = usr.name;
            this.cfg.password = usr.getPassword();
        }

        // Runs after overrideConfig because it reads cfg.sessionRecord and cfg.shadowing and may
        // clear them.
        overrideConfigByLicense(license);
        sendSessionInfo();

        boolean unsupported = !isTrue(param.get("binary"));
        // The handshake fails only when the client neither declares binary support nor has an
        // output channel that supports it.
        if(unsupported && out.supportBinary()){
            unsupported = false;
        }
        if (unsupported) {
            throw new ClientException("WebSocekt doesn't support binary data, please update your browser or use another one.");
        }

        dataProcess = new TelnetDataProcessor(this);
        runner = new TelnetRunner(dataProcess, this.cfg);
        runner.setSessionId(getSessionId());
        // Recording starts before the runner, so the session output is captured from the
        // beginning.
        if (this.cfg.sessionRecord > 0) {
            startRecording();
        }

        this.runner.start();

        // Set last, so an exception at any earlier step leaves the session marked as not logged
        // in.
        loggedin = true;
    }

    private Connection overrideConfig(TelnetConfig cfg) throws Exception {
        ServerListInterface serverList = UserDataManager.getServerList();
        if (serverList == null) {
            // With no server list, or no matching entry, the config is used as the parameters
            // built it, and connectTo becomes null.
            return null;
        }
        if (!serverList.isAllowed(cfg.server)) {
            logger.warning("Access to " + cfg.server + " is blocked. @" + getSessionId());
            showMessage(new Message(Message.TYPE_ERROR, Information.ERROR_ACCESS_RIGHT, null));
            // The socket is closed before the throw, so a blocked server ends the client
            // connection and not just the handshake.
            this.out.close(1, null);
            throw new Exception("code:" + Information.ERROR_ACCESS_RIGHT);
        }

        Connection connectTo = serverList.getConnectionByIdOrServer(cfg.server);
        if (connectTo == null) {
            return null;
        }
        if (connectTo.server != null) {
            // Replaces an id with the real host name; an entry with no server keeps the value the
            // client sent.
            cfg.server = connectTo.server;
        }

        TelnetOption option = connectTo.telnet;
        if(option == null){
            return connectTo;
        }

        // Per-connection telnet options are applied last, so they take precedence over the request
        // parameters.
        option.assignConfig(cfg);
        return connectTo;
    }

    @Override
    public void onText(String msg) throws Exception {
        processClientTextInput(runner, msg);
    }

    @Override
    public void onBinaryReceived(byte[] data) throws Exception {
        // The first byte is masked to read it as 0 to 255. Under 0x93 the remaining bytes are sent
        // to the runner; other type bytes are ignored.
        switch (data[0] & 0xff) {
            case 0x93: {
                // terminal input data
                if (!readOnly) {
                    TelnetRunner runner = (TelnetRunner) getRunner();
                    runner.sendBytes(data, 1, data.length - 1);
                }
                break;
            }
        }
    }

    protected void processClientTextInput(TelnetRunner runner, String msg) throws IOException, AccessException {
        // The first two characters are a hex control code and the rest is its payload; for example
        // "8E2" gives control 0x8E and payload "2", which processCommand turns into
        // requestControl().
        int control = Integer.parseInt(msg.substring(0, 2), 16);

        // While the runner is missing, every message is dropped. In read-only mode only 0x8E
        // commands get through, so viewers can still ask for control or change join settings.
        if (runner == null || (readOnly && control != 0x8E)) {
            return;
        }

        msg = msg.substring(2);
        switch (control) {
            case 0xD9: {
                runner.resizeTerminal(msg, this);
                break;
            }
            case 0xD0: {
                // announces the default options (251: WILL, 253: DO)
                if (runner.connection != null) {
                    TelnetConnection connection = runner.connection;
                    connection.sendOptionNegotiation(251, 32, false);
                    connection.sendOptionNegotiation(251, 24, false);
                    connection.sendOptionNegotiation(251, 31, false);
                    connection.sendOptionNegotiation(251, 12, false);
                    connection.sendOptionNegotiation(253, 1, false);
                    connection.sendOptionNegotiation(253, 3, false);
                }
                break;
            }
            case 0xD5: {
                String[] array;
                if (runner.connection != null) {
                    array = msg.split("\t");
                    // The payload must be exactly three tab-separated fields: the two numbers
                    // passed to sendOptionNegotiation, then "1" to enable. Any other field count
                    // ignores the message.
                    if(array == null ||  array.length != 3){
                        break;
                    }
                    int option = NumberUtil.parseInt(array[0]);
                    int negotiation = NumberUtil.parseInt(array[1]);
                    boolean enable = array[2].equals("1");
                    runner.connection.sendOptionNegotiation(option, negotiation, enable);
                }

                break;
            }
            case 0x85: {
                // The disconnect is recorded before exit() tears the session down.
                onClientDisconnected();
                exit();
                break;
            }
            case 0x8E: {
                processCommand(msg);
                break;
            }
            case 0x87: {
                // The first agent string is remembered; a later different one ends the session,
                // tying it to the client that opened it.
                if (userAgent == null) {
                    userAgent = msg;
                    logger.info("Session agent:" + getSessionId() + " user agent:" + msg);
                } else {
                    if (!userAgent.equals(msg)) {
                        logger.severe("Session terminated:" + getSessionId() + ", unmatched user agents, expected:" + userAgent
                                + " actual:" + msg + ", client connection is terminated");
                        exit();
                    }
                }
                break;
            }
            case 0xD7: {
                if (runner.connection != null) {
                    runner.connection.sendDefaultOutputSetting();
                }
                break;
            }
            case 0xDA: {
                if (runner.connection != null) {
                    runner.connection.sendTerminalType();
                }
                break;
            }
            case 0xDC: {
                if (runner.connection != null) {
                    runner.connection.sendTerminalSpeed();
                }
                break;
            }
        }
    }

    private void processCommand(String msg) throws IOException, AccessException {
        // The first character selects the command and the rest is its argument; for example "312"
        // refuses control with argument 12. Unknown characters are ignored.
        switch (msg.charAt(0)) {
            case '1': {
                setJoinMode(NumberUtil.parseInt(msg.substring(1)));
                break;
            }
            case '2': {
                requestControl();
                break;
            }
            case '3': {
                refuseControl(NumberUtil.parseInt(msg.substring(1)));
                break;
            }
            case '4': {
                if(runner != null){
                    // Only the session holding control may pass it on; a request from any other
                    // session is logged and that session is terminated.
                    if(!hasControl()){
                        logger.severe("giveConotrl is denied. Session " + getNumericId() + " doesn't have control");
                        exit();
                        break;
                    }
                    runner.giveControl(NumberUtil.parseInt(msg.substring(1)), true);
                }
                break;
            }
            case '6': {
                processNotify(msg.substring(1));
                break;
            }
            case '7': {
                processThumbnail(msg.substring(1));
                break;
            }
            case 'A': {
                processAllowJoin(msg.substring(1));
                break;
            }
        }
    }

    @Override
    public void exit() {
        if (existed) {
            return;
        }
        existed = true;
        super.exit();
    }

    @Override
    public User getUser() {
        // Always null for telnet sessions, so callers must not rely on a user object here.
        return null;
    }

    @Override
    public TelnetConfig getConfig() {
        return this.cfg;
    }

    @Override
    public String getRecordingFile() {
        // Before the handshake creates the processor there is no recording, so null is returned
        // with a warning.
        if (dataProcess == null) {
            logger.warning("Can not get recording file: DataProcessor is not initiated");
            return null;
        }
        return dataProcess.getRecordingFile();
    }

    @Override
    public Runner getRunner() {
        return this.runner;
    }

    @Override
    public int getSessioinType() {
        return 3;
    }

    @Override
    public String toJson() {
        // The JSON is assembled by hand. Only server, agent and thumbnail are escaped, and user,
        // domain and hostId are always written as empty or zero.
        StringBuilder sb = new StringBuilder();
        sb.append("{\"id\":\"");
        sb.append(getSessionId());

        String server = "";
        if (cfg != null && cfg.server != null) {
            server = cfg.server;
        }
        sb.append("\",\"server\":\"");
        sb.append(JSON.escape(server));

        sb.append("\",\"clientIp\":\"");
        sb.append(userIp);
        sb.append("\",\"clientAgent\":\"");
        sb.append(JSON.escape(userAgent));
        sb.append("\",\"thumbnail\":\"");
        sb.append(JSON.escape(getThumbnail()));
        sb.append("\",\"startTime\":\"");
        // startTime appears twice: here as a readable date and below as "startTime2" in raw
        // milliseconds.
        sb.append(new Date(startTime).toString());
        sb.append("\",\"numericId\":");
        sb.append(getNumericId());

        String user = "";
        String domain = "";
        sb.append(",\"user\":\"");
        sb.append(user);
        sb.append("\",\"domain\":\"");
        sb.append(domain);
        sb.append("\",\"hostId\":");
        sb.append(0);
        sb.append(",\"startTime2\":");
        sb.append(startTime);

        sb.append(",\"port\":");
        sb.append(cfg != null ? cfg.port : 0);

        String json = getExtraJson();
        // Extra fields are added only when non-empty, so the object never ends with a stray comma.
        if (json != null && json.length() > 0) {
            sb.append(',');
            sb.append(json);
        }

        sb.append("}");

        return sb.toString();
    }

    @Override
    public ResultHolder getCopyToText(String server, int userId) {
        return null;
    }

    @Override
    public String toJsonTableRow() {
        StringBuilder sb = new StringBuilder();
        // Fields are positional: id, server, client IP, agent, start time, numeric id, user,
        // domain, parent session id, protocol, symlink id, thumbnail, port and remaining symlink
        // time. Consumers depend on this order.
        sb.append("[\"");

        sb.append(getSessionId());

        String server = "";
        if (cfg != null && cfg.server != null) {
            server = cfg.server;
        }
        sb.append("\",\"");
        sb.append(JSON.escape(server));

        sb.append("\",\"");
        sb.append(userIp);
        sb.append("\",\"");
        sb.append(JSON.escape(userAgent));
        sb.append("\",\"");
        sb.append(new Date(startTime).toString());
        sb.append("\",");
        sb.append(getNumericId());

        String user = "";
        String domain = "";
        sb.append(",\"");
        sb.append(user);
        sb.append("\",\"");
        sb.append(domain);

        SessionInformation parent = this.getParent();
        // lastStarter is the parent session's id, or empty when the session has no parent.
        String lastStarter = parent == null ? "" : parent.getSessionId();

        sb.append("\",\"");
        sb.append(lastStarter);
        sb.append("\",\"");
        sb.append("TELNET");

        String symlinkId = properties.get("symlink");
        if (symlinkId == null) {
            symlinkId = "";
        }
        sb.append("\",\"");
        sb.append(symlinkId);

        sb.append("\",\"");
        sb.append(JSON.escape(getThumbnail()));

        sb.append("\",");
        sb.append(cfg != null ? cfg.port : 0);

        String expiredTime = "";
        if (symlinkId != null) {
            SymLink symlink = UserDataManager.getSymLinkList().getSymLink(symlinkId);
            if (symlink != null) {
                // The remaining lifetime in milliseconds; for example, 90 minutes left gives
                // 5,400,000, which formatHourMinute renders.
                long time = symlink.getValidTo().getTime() - System.currentTimeMillis();
                expiredTime = DateUtil.formatHourMinute(time);
            }
        }
        sb.append(",\"");
        sb.append(expiredTime);
        sb.append("\"");

        sb.append("]");
        return sb.toString();
    }

    @Override
    public String getProtocol() {
        return "TELNET";
    }

    @Override
    public void startRecording(String name, int color, long tempRecordingUserId) {
        if (dataProcess != null) {
            // The recording metadata is taken from the current session config, so it needs a
            // completed handshake (cfg set) as well as the data processor.
            Map<String, String> map = new HashMap<String, String>();
            map.put("name", name);
            map.put("width", String.valueOf(cfg.width));
            map.put("height", String.valueOf(cfg.height));
            map.put("color", String.valueOf(cfg.fontSize));
            // The suffix and tag mark the file as a telnet recording rather than another session
            // type.
            map.put("namesuffix", ".telnetv");
            map.put("filetag", "TELV");
            map.put("server", cfg.server);
            map.put("user", cfg.username);
            map.put("session", getSessionId());
            dataProcess.startSessionRecording(map, color);
        }
    }

    @Override
    public Path getFile(String file) {
        return null;
    }

    @Override
    public boolean getFileStream(OutputStream out, String file) {
        return false;
    }

    @Override
    public FileStreamType getFileStreamType(String file) {
        return null;
    }

    @Override
    public boolean isJoinedSession() {
        return false;
    }

    @Override
    protected String getLoggedinUserName() {
        // Null before the handshake; afterwards, the username from the config, which can come from
        // parameters, server options or forwarded credentials.
        if (cfg == null) {
            return null;
        } else {
            return cfg.username;
        }
    }
}
