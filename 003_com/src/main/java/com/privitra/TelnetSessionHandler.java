/*
 * Runs the Telnet side of one web session: it checks the handshake, resolves the target server,
 * then relays client keystrokes and commands to a Telnet connection and passes server output back.
 * processHandShake must finish first, because it builds the config, the ForwardingProcessor and
 * the TelnetRunner that onText, onBinaryReceived and dispatchCommand later use. Text frames start
 * with a two-digit hex command code that dispatchCommand routes to keyboard handling, Telnet
 * option negotiation, window sizing or chat and control between sessions in a group. The echo and
 * go-ahead flags persist between keyboard events, and exit tears the session down once in a fixed
 * order.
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
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.TelnetOption;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.license.License;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.tools.JSON;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.AccessException;
import com.privitra.websocket.telnet.TelnetConfig;
import com.privitra.websocket.telnet.TelnetParameter;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/// <summary>
/// The TelnetSessionHandler class holds TELNET protocol specific part of web session, with handling of client commands.
/// </summary>
public class TelnetSessionHandler extends AbstractSessionHandler {

    private static final Logger logger4 = Logger.getLogger(TelnetSessionHandler.class.getName());

    /**
     * Set at the end of the handshake and cleared by exit; while it is null dispatchCommand
     * ignores every command.
     */
    private TelnetRunner telnetSession;
    /**
     * Carries output to the client and owns any session recording; exit closes it before anything
     * else so the recording is finalised first.
     */
    protected ForwardingProcessor dataProcessor;
    private String clientIp;
    private String clientAgent;

    /**
     * Makes exit run its teardown at most once, even if several paths call it.
     */
    private boolean closed = false;

    /**
     * Built from the handshake parameters, then overwritten by stored connection settings; toJson,
     * getSessionTypeName and getConfig read it.
     */
    protected TelnetConfig telnetConfig;
    /**
     * Set while the ctrl scancode is held down and passed to KeySequences.getCharBytes for
     * character-code input.
     */
    private boolean remoteEchoMode = false;
    /**
     * Set while the shift scancode is held down; like the ctrl flag, it is cleared only by the
     * matching key-up event.
     */
    private boolean suppressGoAhead = false;

    public TelnetSessionHandler() {
        super();
    }

    /**
     * Sends command "3B" with the license flags packed as four little-endian bytes in Base64, or
     * throws if the TELNET bit is clear.
     */
    protected final void sendLicenseFlags(License license) throws IOException {
        //"3B" command: notify license flags
        //Data: flags
        int flags = license.arg2;
        final int allFlags = 0xFFFFFF;
        // A zero flag word means every feature, so 0 becomes 0xFFFFFF, which has bit 0x2000 set
        // and passes the check below.
        if (flags == 0) {
            flags = allFlags;
        }
        //TELNET flag check
        if( (flags&0x2000) == 0){
            throw new RuntimeException("License doesn't support TELNET");
        }
        byte[] stack = new byte[4];
        // For example 0x00FFFFFF is written as the bytes FF FF FF 00 before encoding.
        DataUtil.setLittleEndian32(stack, 0, flags);
        out.send("3B" + Base64.encode(stack, 0, 4));
    }

    protected final void sendSessionHeader() throws IOException {
        out.send("38" + AbstractSessionHandler.sessionInfoJson(this, false));
    }

    /**
     * The order matters: protocol and license checks, the session header, config, server
     * resolution, license flags, then the runner starts last once the processor exists.
     */
    @Override
    public void processHandShake(String data, Map<String, String> otherParams) throws Exception {

        // Check if this protocol is enabled
        Config config = Config.getInstance();
        if (!config.isTELNET()) {
            logger4.warning("TELNET is disabled");
            throw new com.privitra.gateway.client.ClientException("TELNET is disabled by Administrator");
        }

        // Check user license
        License license = checkLicense();
        // A null license ends the handshake quietly, with no header sent and no runner created.
        if (license == null) {
            // no usable license
            return;
        }

        // The session ids are added to the parameter map before it is read into the config below.
        otherParams.put("_PARAM_SESSION_ID", this.getSessionId());
        otherParams.put("_PARAM_NUMERIC_ID", String.valueOf(this.numericId));

        // try to load handshake plugin
        ManagerInterface pm = Config.getInstance().getPluginManager();
        if (pm != null) {
            pm.getHandshakePlugin();
        }

        // Set parameters
        this.clientIp = otherParams.get("__ip");
        // The header goes out before the server is resolved, so the client gets it even when
        // resolution later throws.
        this.sendSessionHeader();

        this.telnetConfig = new TelnetConfig();
        TelnetParameter.toConfig(otherParams, telnetConfig, Config.getInstance());

        //validate connection
        String idOrServer = otherParams.get("symlink");
        Connection c = null;
        // A symlink id replaces the server with the symlink's resource id, after checks that the
        // link exists, is valid and, if it has a password, that the "pwd" parameter matches.
        if(idOrServer != null){
            SymLink symLink = UserDataManager.getSymLinkList().getSymLink(idOrServer);
            int msgCode = 0;
            if(symLink == null || !symLink.isValid()){
                msgCode = Information.ERROR_INVALID_SYMLINK;
            }else if(symLink.getPassword() != null && !symLink.getPassword().equals(otherParams.get("pwd"))){
                msgCode = Information.ERROR_WRONG_SYMLINK_PWD;
            }
            // Either error is shown to the client and then thrown, which stops the handshake; the
            // code is part of the exception text.
            if(msgCode > 0){
                showMessage(new Message(2, msgCode, null));
                throw new Exception("code:" + msgCode);
            }
            idOrServer = symLink.getResourceId();
            this.telnetConfig.server = idOrServer;
        }
        // May return null when no server list or no matching connection exists; the handshake
        // continues with a null connection.
        c = assignConfiguration(this, this.telnetConfig);
        this.connection = c;

        this.sendLicenseFlags(license);

        // The client must report binary support, unless the socket itself supports binary frames.
        boolean unsupported = !isTrue(otherParams.get("binary"));
        if (unsupported && out.supportBinary()) {
            unsupported = false;  // WebSocket may support binary data
        }
        if (unsupported) {
            throw new com.privitra.gateway.client.ClientException("WebSocekt doesn't support binary data, please update your browser or use another one.");
        }

        dataProcessor = new ForwardingProcessor(out, false);
        dataProcessor.sessionInfo = this;
        int mode = telnetConfig.recording;
        // A positive recording mode starts recording before the runner begins, so the recording
        // covers the session from its first output.
        if (mode > 0) {
            Map<String, String> parameters = new HashMap<>();
            String account = "";
            String user = account.replace('\\', '.');
            parameters.put("name", account.length() > 0 ? (telnetConfig.server+"_"+user) : telnetConfig.server);
            parameters.put("width", String.valueOf(telnetConfig.width));
            parameters.put("height", String.valueOf(telnetConfig.height));
            parameters.put("color", String.valueOf(telnetConfig.fontSize));
            parameters.put("namesuffix", ".telnetv");
            parameters.put("filetag", "TELV");
            dataProcessor.initSessionRecording(parameters);
            dataProcessor.startSessionRecording(null, mode);
        }

        // The runner gets the same processor, output and config, so all three are shared from here
        // on.
        telnetSession = new TelnetRunner(dataProcessor, out, telnetConfig);
        telnetSession.start();
    }

    /**
     * Checks access to the configured server and applies the stored connection settings to the config.
     */
    private static Connection assignConfiguration(TelnetSessionHandler handler, TelnetConfig config) throws Exception {
        // With no server list there is nothing to check, so the config is left as the handshake
        // built it.
        ServerListInterface serverList = UserDataManager.getServerList();
        if (serverList == null) {
            return null;
        }
        // A denied server closes the client socket and throws, so the caller never reaches the
        // license flags.
        if (!serverList.isAllowed(config.server)) {
            logger4.warning("Access to " + config.server + " is not blocked. @" + handler.getSessionId());
            handler.showMessage(new Message(2, Information.ERROR_ACCESS_RIGHT, null));
            handler.out.close(1, null);
            throw new Exception("code:" + Information.ERROR_ACCESS_RIGHT);
        }
        Connection connection = serverList.getConnectionByIdOrServer(config.server);
        if (connection == null) {
            return null;
        }
        // The stored connection's server name replaces the id or name the client sent, and its
        // Telnet options, if any, overwrite fields of the config.
        if (connection.server != null) {
            config.server = connection.server;
        }
        TelnetOption telnet = connection.telnet;
        if (telnet != null) {
            telnet.assignConfig(config);
        }
        return connection;
    }

    @Override
    public void onText(String message) throws Exception {
        // Every text frame goes through the command dispatcher with the current runner.
        dispatchCommand(telnetSession, message);
    }

    @Override
    public void onBinaryReceived(byte[] data) throws Exception {

        // Binary frames go to the server unchanged; this call assumes the handshake has already
        // created the runner.
        this.telnetSession.sendData(data);
    }

    /**
     * The first two characters are a hex command code and the rest is its payload, so "8B3\tls"
     * gives command 0x8B with payload "3\tls".
     */
    protected final void dispatchCommand(TelnetRunner session, String rawText) throws IOException, AccessException {
        int cmd = Integer.parseInt(rawText.substring(0, 2), 16);
        // A shadowed session may send only the 0x8E chat and control commands; all others are
        // dropped without reply.
        if (session == null || (this.shadowed && cmd != 0x8e)) {
            return;
        }
        String jsonData = rawText.substring(2);
        switch (cmd) {
            case 0x85:
                onClientDisconnected();
                exit();
                break;
            // The first agent string is stored, and a later different one ends the session.
            case 0x87:
                if (clientAgent == null) {
                    clientAgent = jsonData;
                    logger4.info("Session agent:" + getSessionId() + " user agent:" + jsonData);
                } else if (!clientAgent.equals(jsonData)) {
                    logger4.severe("Session terminated:" + getSessionId() + ", unmatched user agents, expected:"
                            + clientAgent + " actual:" + jsonData + ", client connection is terminated");
                    exit();
                }
                break;
            case 0x8B:
                // keyboard input: "<mode>\t<value>"
                // mode 0: key-down scancode, 2: key-up scancode, 3: text, otherwise character code
                byte[] bytes = null;
                // For "0\t29" the mode is 0 and the value 29 (0x1d) after the tab; a payload with
                // no tab fails to parse.
                int pos = jsonData.indexOf("\t");
                int mode = Integer.parseInt(jsonData.substring(0, pos), 10);
                pos++;
                if(mode == 0){
                    int sc = Integer.parseInt(jsonData.substring(pos));
                    bytes = KeySequences.getScancodeBytes(sc);
                    // The ctrl key-down only turns the flag on; the break leaves the switch, so
                    // its scancode bytes are never sent.
                    if (sc == 0x1d) {//ctrl key
                        remoteEchoMode = true;
                        break;
                    }
                    // Shift sets its flag but still falls through, so its scancode bytes are sent.
                    if (sc == 0x2a) {//shift key
                        suppressGoAhead = true;
                    }
                }else if(mode == 2){//key-up
                    int sc = Integer.parseInt(jsonData.substring(pos));
                    if (sc == 0x2a) {//shift key
                        suppressGoAhead = false;
                    }
                    if (sc == 0x1d) {//ctrl key
                        remoteEchoMode = false;
                        break;
                    }
                }else if(mode == 3){//data
                    // Text input is sent as its UTF-8 bytes, with no key mapping.
                    bytes = jsonData.substring(pos).getBytes("UTF-8");
                }else{
                    // Any other mode is a character code, mapped using the current ctrl and shift
                    // flags.
                    int ascii = Integer.parseInt(jsonData.substring(pos));
                    bytes = KeySequences.getCharBytes(ascii, remoteEchoMode, suppressGoAhead);
                }
                if (bytes != null) {
                    session.sendData(bytes);
                }
                break;
            // Offers the client's terminal options: WILL for terminal speed, terminal type, window
            // size and option 0x0C, then asks the server to DO echo and suppress go-ahead.
            case 0xD0:// start option negotiation
                if(session.connection != null){
                    TelnetProtocol c = session.connection;
                    c.sendNegotiation(0xfb, 0x20, false);//will terminal speed
                    c.sendNegotiation(0xfb, 0x18,false);//will terminal type
                    c.sendNegotiation(0xfb, 0x1F, false);//will naws, see sendWindowSize()
                    c.sendNegotiation(0xfb, 0x0C, false);
                    c.sendNegotiation(0xfd, 0x01, false);//do echo
                    c.sendNegotiation(0xfd, 0x03, false);//do sup-goa
                }
                break;
            case 0xd5://send IAC WILL/WONT/DO/DONT
            {
                TelnetRunner tc = session;
                if(tc.connection == null){
                    break;
                }
                // The payload must be "command\toption\tflag", with the flag true only when it is
                // exactly "1"; any other count of fields is ignored.
                String[] segments = jsonData.split("\t");
                if(segments == null || segments.length != 3){
                    break;
                }
                int cmd0 = Integer.parseInt(segments[0]);
                int option = Integer.parseInt(segments[1]);
                boolean code = segments[2].equals("1");
                tc.connection.sendNegotiation(cmd0, option, code);
            }
                break;
            case 0xd7://send FF
            {
                TelnetRunner tc = session;
                if(tc.connection != null){
                    tc.connection.sendFormFeed();
                }
            }
                break;
            // For the payload "80\t24" the config stores 80 columns and 24 rows, echoes the layout
            // to the client as "3E7" plus JSON, then sends the window size to the server.
            case 0xd9://send Lines/Columns
            {
                TelnetRunner tc = session;
                if(tc.connection == null){
                    break;
                }
                String[] segments = jsonData.split("\t");
                if(segments == null || segments.length != 2){
                    break;
                }
                tc.telnetConfig.spareE = Integer.parseInt(segments[0]);
                tc.telnetConfig.spareF = Integer.parseInt(segments[1]);
                TelnetConfig x = tc.telnetConfig;
                StringBuilder sb = new StringBuilder();
                sb.append("{");
                sb.append("\"fontSize\":").append(x.fontSize);
                sb.append(",\"cols\":").append(x.spareE);
                sb.append(",\"rows\":").append(x.spareF);
                sb.append(",\"width\":").append(x.width);
                sb.append(",\"height\":").append(x.height);
                sb.append("}");
                String json = sb.toString();
                tc.processor.send("3E7" + json, true);

                tc.connection.sendWindowSize(tc.telnetConfig.spareE, tc.telnetConfig.spareF);
            }
                break;
            case 0xda://send TType(Terminal Type)
            {
                TelnetRunner tc = session;
                if(tc.connection != null){
                    tc.connection.sendTerminalType();
                }
            }
                break;
            case 0xdc://send terminal speed
            {
                TelnetRunner tc = session;
                if(tc.connection != null){
                    tc.connection.sendTerminalSpeed();
                }
            }
                break;
            // The first payload character picks the action and the rest is its numeric or text
            // argument, for example "412" gives control to session 12.
            case 0x8E://Chat Message or Control
                switch(jsonData.charAt(0)){
                    case '1':// join mode
                        setJoinMode(Integer.parseInt(jsonData.substring(1)));
                        break;
                    case '2'://'2' Give control back
                        giveControlBack();
                        break;
                    case '3':
                        refuseControlOf(Integer.parseInt(jsonData.substring(1)));
                        break;
                    case '4'://'4x' Give control to x
                    {
                        TelnetRunner tc = this.telnetSession;
                        if(tc != null){
                            tc.giveControl(Integer.parseInt(jsonData.substring(1)), true);
                        }
                    }
                        break;
                    case '6'://6Message
                        dispatchMessage(jsonData.substring(1));
                        break;
                }

                break;
        }
    }

    /**
     * A message with no tab goes to the whole group except this session; "text\tids" goes only to
     * the listed ids that are also in the group.
     */
    @Override
    protected final void dispatchMessage(String rawText) throws IOException {
        int pos = rawText.indexOf("\t");
        List<SessionInformation> shadows = null;
        if (pos == -1) {
            // Broadcast to the group
            shadows = getSessionGroup();
            // Removing this session keeps the sender from receiving its own broadcast.
            shadows.remove(this);
            int count = shadows.size();
            for (int i = 0; i < count; i++) {
                SessionInformation si = shadows.get(i);
                si.showMessage(rawText);
            }
        } else if (pos == 0) {
            return;
        } else {
            // For "hi\t12;abc" the message is "hi" and the targets are "12", looked up as a
            // numeric id, and "abc", looked up as a session id string.
            String extra = rawText.substring(pos + 1);
            String[] targets = extra.split(";");//numeric or string session ids
            String message = rawText.substring(0, pos);
            shadows = getSessionGroup();
            ClientManager cm = ClientManager.getInstance();
            for (int i = 0, c = targets.length; i < c; i++) {
                if (targets[i].length() == 0) {
                    continue;
                }
                SessionInformation si = findSessionInfo(cm, targets[i]);
                // Targets outside this session's group are skipped, so the message reaches only
                // sessions in the same group.
                if (si != null && shadows != null && shadows.contains(si)) {
                    si.showMessage(message);
                }
            }
        }
    }

    /**
     * A target that parses as an integer is looked up by numeric id; anything else falls back to a
     * lookup by session id string.
     */
    private static SessionInformation findSessionInfo(ClientManager cm, String target) {
        try {
            return cm.getSessionInfo(Integer.parseInt(target));
        } catch (NumberFormatException ex) {
            // not numeric: look up by session id
            return cm.getSessionInfo(target);
        }
    }

    /**
     * Unlike dispatchMessage, this sends to every listed session that can be found, with no group
     * check.
     */
    @Override
    protected final void notifyClients(String message, String[] targets) throws IOException {

        if (targets.length == 0) {
            return;
        }

        ClientManager cm = ClientManager.getInstance();
        for (int i = 0, c = targets.length; i < c; i++) {
            if (targets[i].length() == 0) {
                continue;
            }

            SessionInformation si = null;
            try {
                int sessionId = Integer.parseInt(targets[i]);
                si = cm.getSessionInfo(sessionId);
            } catch (NumberFormatException ex) {
                // not numeric: look up by session id
                si = cm.getSessionInfo(targets[i]);
            }
            if (si != null) {
                si.showMessage(message);
            }
        }
    }

    /**
     * Synchronized together with the closed flag, so when exit is called from several threads only
     * the first call does the teardown.
     */
    @Override
    public synchronized void exit() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        logger4.info("---- handler exist:" + this.closed + " hash:" + this.hashCode());
        // Handle recorder at first
        if (dataProcessor != null) {
            dataProcessor.close();
            dataProcessor = null;
        }

        // The base teardown runs after the recorder closes but before the runner stops.
        super.exit();

        if (telnetSession != null) {
            telnetSession.exit();
            telnetSession = null;
        }
    }

    /**
     * Builds a new User on each call from the handshake IP and the reported agent, with password
     * and cookie left null.
     */
    @Override
    public User getUser() {
        User u = new User();
        u.ip = this.clientIp;
        u.agent = this.clientAgent;
        u.password = null;
        u.cookie = null;
        return u;
    }

    /**
     * Returns null and logs a warning when called before the handshake created the processor or
     * after exit cleared it.
     */
    @Override
    public String getRecordingFile() {
        if (dataProcessor == null) {
            logger4.warning("Can not get recording file: DataProcessor is not initiated");
            return null;
        }

        return dataProcessor.getRecordingFile();
    }

    @Override
    protected Runner getRunner() {
        return this.telnetSession;
    }

    @Override
    public int getSessioinType() {
        return 3;
    }

    /**
     * The same fields as getSessionTypeName, but as a named JSON object with the start time given
     * both as text and as the raw number.
     */
    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"id\":\"");
        sb.append(this.getSessionId());
        String host = "";
        if(telnetConfig != null && telnetConfig.server != null){
            host = telnetConfig.server;
        }
        sb.append("\",\"server\":\"");
        sb.append(JSON.escape(host));
        sb.append("\",\"clientIp\":\"");
        sb.append(clientIp);
        sb.append("\",\"clientAgent\":\"");
        sb.append(JSON.escape(clientAgent));
        sb.append("\",\"startTime\":\"");
        sb.append(new java.util.Date(this.startTime).toString());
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
        sb.append(startTime);

        // Subclasses can append fields by returning a non-empty fragment, written after a comma
        // before the closing brace.
        String more = getExtraJsonFields();
        if (more != null && more.length() > 0) {
            sb.append(',');
            sb.append(more);
        }
        sb.append("}");
        return sb.toString();
    }

    protected String getExtraJsonFields() {
        return null;
    }

    @Override
    public final ClipboardHolder getProtocolSession() {
        return null;
    }

    /**
     * Returns a JSON array in a fixed order: id, server, IP, agent, start time, numeric id, user,
     * domain, parent session id and the literal "TELNET".
     */
    @Override
    public final String getSessionTypeName() {
        StringBuilder sb = new StringBuilder();
        sb.append("[\"");
        sb.append(this.getSessionId());
        String host = "";
        if(telnetConfig != null && telnetConfig.server != null){
            host = telnetConfig.server;
        }
        sb.append("\",\"");
        sb.append(JSON.escape(host));
        sb.append("\",\"");
        sb.append(clientIp);
        sb.append("\",\"");
        sb.append(JSON.escape(clientAgent));
        sb.append("\",\"");
        sb.append(new java.util.Date(this.startTime).toString());
        sb.append("\",");
        sb.append(this.getNumericId());
        String user = "";
        String domain = "";
        sb.append(",\"");
        sb.append(user);
        sb.append("\",\"");
        sb.append(domain);
        // The parent slot is an empty string when this session has no parent.
        SessionInformation si = this.getParent();
        String parent = si == null ? "" : si.getSessionId();
        sb.append("\",\"");
        sb.append(parent);
        sb.append("\",\"");
        sb.append("TELNET");
        sb.append("\"]");
        return sb.toString();
    }

    @Override
    public SessionConfig getConfig() {
        return this.telnetConfig;
    }
}
