/*
 * Base handler of a gateway session: one main session plus shadow sessions that join it and can
 * take or give up input control. A session with a Runner acts as the main one. Group operations
 * (joined sessions, pausing, closing, allowing joins, moving control) go to the Runner and are
 * skipped or refused when it is null. Client-facing state changes are sent through out as text
 * frames that start with a short code (1A, 1B, 3E3, 3E4, 3E5, 3E9, 3EB) followed by JSON or text.
 * The class also checks key combinations against a configured block list, opens named gateway
 * channels, builds the JSON that describes a session, checks the license, and handles
 * tab-separated commands for sessions, joining and message dispatch.
 */
package com.privitra.websocket.handler;

import com.privitra.PlaybackHandler;
import com.privitra.ProtocolException2;
import com.privitra.ClipboardHolder;
import com.privitra.ChannelRegistry;
import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.InputInterface;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.client.SessionListener;
import com.privitra.gateway.client.SessionSaveInfo;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.plugin.AbstractGatewayChannel;
import com.privitra.license.License;
import com.privitra.LicenseManager;
import com.privitra.tools.JSON;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.Runner;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.rdp.interfaces.RdpConfig;

/**
 * Base handler of a gateway session that other clients can join and control.
 */
public abstract class AbstractSessionHandler extends AbstractHandler implements SessionInformation {

    public User user;
    public int numericId;
    public boolean shadowed;
    /**
     * Starts true. giveControl sets it, takeBackControl clears it, and shadowed is always set to
     * the opposite.
     */
    public boolean controlGiven = true;
    /**
     * Join mode 0 gives control to every session in the group. setJoinMode treats any other value
     * as control for this session only.
     */
    private int joinMode = 0;
    private SessionSaveInfo saveSession;
    /**
     * Volatile so other threads see the latest value. It starts at 1 and handshake sets it back to
     * 1.
     */
    public volatile int sessionStatus = 1;
    private boolean paused;
    /**
     * Loaded once, when the class is first used. Each row is one key combination, matched against
     * the tail of recentKeys.
     */
    private static int[][] disableKeys;
    static {
        disableKeys = Config.getInstance().getDisableKeys();
    }
    /**
     * gateway channels opened for this session
     */
    public ChannelRegistry channelGroup;
    private boolean disconnected;
    private SessionListener listener;

    public abstract ClipboardHolder getProtocolSession();

    private int[] recentKeys;

    public AbstractSessionHandler() {
        // A sliding window of the last four distinct key codes. Index 3 holds the newest, and
        // unused slots stay 0.
        this.recentKeys = new int[4];
        // The id comes from ClientManager at construction, before any handshake, and other
        // sessions use it to address this one.
        this.numericId = ClientManager.getInstance().getId();

    }

    private static final Logger logger = Logger.getLogger(AbstractSessionHandler.class.getName());

    public abstract Runner getRunner();
    /**
     * Records the key code and checks whether the most recent keys form a disabled key combination.
     * 
     * @param keyCode
     * 
     * @return true if the key combination is disabled
     */
    public final boolean checkDisableKeys(final int keyCode) {
        // A key equal to the newest entry is not recorded again, so a held or repeated key does
        // not push older keys out of the window.
        if (keyCode != this.recentKeys[3]) {
            for (int i = 0; i < 3; i++) {
                this.recentKeys[i] = this.recentKeys[i + 1];

            }
            this.recentKeys[3] = keyCode;
        }
        int length = this.disableKeys.length;
        int lenKey = -1;

        boolean disabled = false;
        // A row matches when its keys equal the last lenKey entries of recentKeys, in order. For
        // example, after 17, 18, 46 the window is [0,17,18,46]. A row {17,18,46} has lenKey 3 and
        // is compared with entries 1 to 3, so all match and the method returns true. With no rows
        // configured, the result is false.
        for (int i = 0; i < length; i++) {
            lenKey = disableKeys[i].length;
            for (int j = 0; j < lenKey; j++) {
                disabled = disableKeys[i][j] == this.recentKeys[4 - lenKey
                        + j];
                if (disabled) {
                    continue;
                }
                break;
            }
            if (!disabled) {
                continue;
            }
            break;
        }

        return disabled;

    }
    private boolean joinable = true;

    public final Connection getConnection() {
        return this.connection;
    }
    public Connection connection;

    /**
     * the main session together with all sessions joined to it
     *
     * @return
     */
    public final List<SessionInformation> getSessionGroup() {
        List<SessionInformation> group;
        SessionInformation p;
        // With no parent this session is the head, so the group is its joined sessions plus
        // itself. Otherwise it is the parent's joined sessions plus the parent. In this class
        // getParent always returns null.
        if ((p = this.getParent()) == null) {
            group = this.getJoinedSessions();
            group.add(this);
        } else {
            group = p.getJoinedSessions();
            group.add(p);
        }
        return group;

    }

    /**
     * @param sender
     * @throws IOException
     * 
     */
    public final void refuseControlOf(final int sender) throws IOException {
        if (this.getRunner() != null) {
            this.getRunner().refuseControl(sender);
        }

    }

    @Override
    public void refuseControl() throws IOException {
        this.showMessage(new Message(0, Information.INFO_CONTRL_REFUSED, null));
    }

    public void giveControlBack() throws IOException {
        if (this.getRunner() == null) {
            return;
        }
        // Passes this session's own numericId to the Runner with true, so only the main session
        // can call it. A shadow with no Runner gets nothing.
        this.getRunner().giveControl(this.numericId, true);
    }

    @Override
    public void setJoinMode(int joinMode) throws IOException, AccessException {
        if (this.getRunner() == null) {
            // Only a session with a Runner can change the join mode, so shadows get an
            // AccessException.
            throw new AccessException("Only main session can change join mode");

        }
        // Setting the same mode again sends nothing to the Runner.
        if (joinMode == this.joinMode) {
            return;
        }
        this.joinMode = joinMode;
        if (joinMode == 0) {
            this.getRunner().giveControlToAll();
        } else {
            this.getRunner().giveControl(this.numericId, true);
        }

    }

    @Override
    public int getJoinMode() {
        return joinMode;
    }

    @Override
    public int getNumericId() {
        return this.numericId;
    }

    @Override
    public SessionInformation getParent() {
        return null;
    }

    @Override
    public List<SessionInformation> getJoinedSessions() {
        if (this.getRunner() != null) {
            return this.getRunner().getJoinedSessions();
        }
        // Without a Runner a new empty list is returned, so callers such as getSessionGroup can
        // add to it freely.
        return new ArrayList<SessionInformation>();
    }

    @Override
    public boolean hasControl() {
        return this.controlGiven;

    }

    @Override
    public void giveControl() throws IOException {
        // Tells the client it now has control. For example, in mode 0 on a shadow it sends
        // "3E3{\"mode\":0,\"isShadow\":true}". Unlike takeBackControl, it sends even when control
        // was already held.
        out.send(new StringBuilder().append("3E3").append("{\"mode\":").append(
                this.getJoinMode()).append(",\"isShadow\":").append(this.getRunner() == null).append("}").toString());
        controlGiven = true;
        shadowed = false;

    }

    @Override
    public void takeBackControl() throws IOException {
        // Does nothing if control was already taken, so the client gets no repeated 3E4 frames.
        if (!this.controlGiven) {
            return;
        }
        out.send(new StringBuilder().append("3E4").append("{\"mode\":").append(
                this.getJoinMode()).append(",\"isShadow\":").append(this.getRunner() == null).append("}").toString());
        controlGiven = false;
        shadowed = true;

    }

    @Override
    public void requestControl(SessionInformation information) throws IOException {
        // Sends full session details of the requester (extra is true) so the client can decide
        // whether to grant control. requestJoin does the same with 3EB.
        out.send(new StringBuilder().append("3E5").append(
                sessionInfoJson(information, true)).toString());

    }

    @Override
    public void requestJoin(SessionInformation information) throws IOException {
        out.send(new StringBuilder().append("3EB").append(
                sessionInfoJson(information, true)).toString());

    }

    @Override
    public InputInterface getInput() {
        return this.getRunner();

    }

    @Override
    public void setListener(SessionListener l) {
        this.listener = l;
    }

    @Override
    public void setThumbnail(int width, int interval) throws IOException {
        this.out.send(new StringBuilder().append("3E9").append("{\"width\":").append(width).
                append(",\"interval\":").append(interval).append("}").toString());

    }

    @Override
    public Map<String, String> getProperties() {
        return this.properties;
    }

    @Override
    public Map<String, String> getClientProperties() {

        return this.clientProperties;
    }

    @Override
    public void setSaveSession(SessionSaveInfo saveSession) {
        this.saveSession = saveSession;

    }

    @Override
    public SessionSaveInfo getSaveSession() {
        return this.saveSession;
    }

    @Override
    public int getSessionStatus() {
        return this.sessionStatus;
    }
    
    @Override
    protected void handshake(final String action,
            final Map<String, String> properties) throws Exception {
        super.handshake(action, properties);
        this.sessionStatus = 1;
    }

    @Override
    public void pauseSession(boolean paused) throws IOException {
        // Only a real change of state sends a status frame. Status 0 means paused and 1 means
        // running.
        if (this.paused != paused) {
            this.paused = paused;
            this.out.send(PlaybackHandler.buildStatusMessage(paused ? 0 : 1, true));
        }

    }

    @Override
    public boolean isSessionPaused() {
        return this.paused;
    }

    public final void openChannels(String channelString) throws InstantiationException, IllegalAccessException {
        // A null or empty string returns before the registry is created, so channelGroup can stay
        // null.
        if (channelString == null || channelString.length() <= 0) {
            return;
        }
        if (this.channelGroup == null) {
            this.channelGroup = new ChannelRegistry();
        }
        // Names are used exactly as split on commas, spaces included. Each name gets a fresh
        // instance from HandlerManager's channel registry.
        String[] classNames = channelString.split(",");
        AbstractGatewayChannel channel = null;
        for (String className : classNames) {
            channel = (AbstractGatewayChannel) HandlerManager.getChannel(className);
            if (channel != null) {
                // The channel is given this session and the same output before open, then
                // registered. A name with no registered class is logged and skipped, and the other
                // channels still open.
                channel.setSessionInfo(this);
                channel.setOutput(out);
                channel.open();
                this.channelGroup.registerChannel(channel);
            } else {
                logger.severe("Gateway channel with name " + className + " not found");
            }
        }
    }

    /**
     * json info of session
     *
     * @param sessionInformation
     * @param extra
     *
     * @return
     */
    public static String sessionInfoJson(final SessionInformation sessionInformation,
            final boolean extra) {
        StringBuilder builder = new StringBuilder();
        builder.append("{\"session\":\"");
        builder.append(sessionInformation.getSessionId());
        builder.append("\",\"numericId\":");
        builder.append(sessionInformation.getNumericId());
        builder.append(",\"ver\":\"");
        builder.append("4.6");
        builder.append("\",\"joinMode\":");
        builder.append(sessionInformation.getJoinMode());
        builder.append(",\"hasControl\":");
        builder.append(sessionInformation.hasControl());

        List<SessionInformation> joined = sessionInformation.getJoinedSessions();

        builder.append(",\"joined\":");
        builder.append(joined.size());
        boolean isRail = false;
        SessionConfig config = sessionInformation.getConfig();
        // isApp is true only for an RDP config with isRail set. Any other config, or none, gives
        // false.
        if (null != config && config instanceof RdpConfig) {
            isRail = ((RdpConfig) config).isRail;
        }

        builder.append(",\"isApp\":");

        builder.append(isRail);

        String webAddress = Config.getInstance().getWebAddress();
        if (webAddress != null && webAddress.length() > 0) {
            //附加服务器的 ip 地址
            builder.append(",\"webAddress\":\"");
            builder.append(webAddress);
            builder.append("\"");
        }
        //附加其他 参数
        if (extra) {
            String key;
            String value;

            for (Map.Entry<String, String> params : sessionInformation.getClientProperties().entrySet()) {
                // Skips null keys or values and keys that would clash with the fixed fields above.
                // The next check also drops credential keys.
                if (null == (key = params.getKey()) || null == (value = params.getValue())
                        || "session".equals(key) || "numericId".equals(key) || "hasControl".equals(key) || "joinMode".
                        equals(key)) {

                    continue;
                }
                if ("user".equals(key) || "pwd".equals(key) || "domain".equals(key)) {
                    continue;
                }
                builder.append(",\"");
                builder.append(JSON.escape(key));
                builder.append("\":\"");
                builder.append(JSON.escape(value));
                builder.append("\"");
            }

            String clientProperties = sessionInformation.getProperties().get(ARG_CLIENT_PROPERTIES);
            if (null != clientProperties) {
                // 客服端 附加的 自定义参数信息
                String[] nvs = clientProperties.split("&");
                int n;
                for (String nv : nvs) {
                    // Each '&' pair is split at its first '='. For example, "color=red&x&a=b=c"
                    // adds "color":"red" and "a":"b=c", and skips "x" because it has no '='.
                    if ((n = nv.indexOf('=')) != -1) {
                        key = nv.substring(0, n);
                        value = nv.substring(n + 1);
                        if ("session".equals(key) || "numericId".equals(key) || "hasControl".equals(key)
                                || "joinMode".equals(key) || "user".equals(key) || "pwd".equals(key)
                                || "domain".equals(key)) {
                            continue;
                        }
                        builder.append(",\"");
                        builder.append(JSON.escape(key));
                        builder.append("\":\"");
                        builder.append(JSON.escape(value));
                        builder.append("\"");
                    }
                }
            }
            // Only the user name is added, under _user, and nothing is added when there is no user
            // or it has no name.
            User user = sessionInformation.getUser();
            if (null != user && user.name != null) {
                builder.append(",\"_user\":\"");
                builder.append(JSON.escape(user.name));
                builder.append("\"");
            }

        }
        builder.append("}");
        return builder.toString();

    }

    /**
     * validate client for the gateway session
     * <br>
     *
     * @return the license if check success null is denied
     *
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeySpecException
     * @throws SignatureException
     * @throws IOException
     * @throws URISyntaxException
     * @throws ProtocolException2
     */
    public final License checkLicense() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeySpecException, SignatureException, IOException, URISyntaxException, ProtocolException2 {
        License l = LicenseManager.loadDefaultLicense();

        // More than 20 days left sends "1B" plus 'I' and the licensee. Otherwise it sends a
        // warning: for example, 20 days gives "1BWLicense will expire in 20 days". A negative
        // count also sends the expiry message, closes the output and returns null.
        final int leftDays = l.daysleft();
        String s = leftDays > 20 ? new StringBuilder().append("I").append(l.licensee).toString()
                : new StringBuilder().append("W").append("License will expire in ").
                append(leftDays).append(" days").toString();
        out.send(new StringBuilder().append("1B").append(s).toString());
        if (leftDays < 0) {
            this.out.sendMessage(new Message(2, Information.INFO_LICENSE_EXPIRE, null));
            this.out.close(1, null);
            return null;
        }
        return l;
    }

    /**
     * client disconnected event
     */
    @Override
    public void onClientDisconnected() {
        // The flag makes sure the listener is told only once, even if disconnect is reported more
        // than once.
        if (!disconnected) {
            disconnected = true;
            if (listener != null) {
                listener.onClientDisconnected(this);
            }
        }
    }

    @Override
    public void showMessage(final Message msg) throws IOException {
        // Frames starting with "1A" carry a message for the client to show. The String overload
        // wraps its text as a type 0 notify message.
        this.out.send(new StringBuilder().append("1A").append(msg.toJSON()).toString());
    }

    @Override
    public void showMessage(final String message) throws IOException {
        this.out.send(new StringBuilder().append("1A").append(
                Message.toJSON(0,
                        Information.INFO_NOTIFY,
                        message)).toString());
    }

    /**
     * Shows the text to the other sessions of the group, or, for "event\tscope;scope...",
     * notifies the clients in the given scope of the event.
     *
     * @param actionString
     *
     * @throws java.io.IOException
     */
    public void dispatchMessage(String actionString) throws IOException {
        final int n = actionString.indexOf("\t");
        // Without a tab, the text goes to every other session in the group through showMessage,
        // with this session removed from the list first.
        if (n == -1) {
            List<SessionInformation> group = this.getSessionGroup();
            group.remove(this);
            int size = group.size();
            for (int i = 0; i < size; i++) {
                group.get(i).showMessage(actionString);

            }
            return;
        }
        // A tab at the start means an empty event name, and the message is dropped.
        if (n == 0) {

            return;
        }

        // For example, "refresh\tA;B" gives event "refresh" and scope ["A","B"].
        String eventName = actionString.substring(0, n);
        String scopeString = actionString.substring(n + 1);
        String[] scope = scopeString.split(";");
        notifyClients(eventName, scope);
    }

    /**
     *
     * @param eventName
     * @param scope
     *
     * @throws java.io.IOException
     */
    public void notifyClients(String eventName, String[] scope) throws IOException {
        int l = scope.length;
        // An empty scope notifies no one. For example, a scope string of ";" splits to an empty
        // array because trailing empty strings are removed.
        if (l == 0) {
            return;

        }
        ClientManager.getInstance().notify(eventName, scope);
    }

    @Override
    public void allowJoin(boolean allow) throws Exception {
        this.joinable = allow;
    }

    @Override
    public boolean isJoinable() {
        return this.joinable;
    }
    /**
     * 控制 协议相关
     * @param msg
     */
    public final void handleSessionCommand(final String msg) {
        try {
            // The expected form is "cmd\tsessionId". For example, "1\t42" pauses session 42,
            // "0\t42" resumes it and "2\t42" closes it. Parsing runs before the Runner check, so
            // malformed input is logged even on a shadow, and nothing is thrown to the caller.
            String[] params = msg.split("\t");
            char cmd = params[0].charAt(0);
            int session = Integer.parseInt(params[1]);
            if (this.getRunner() == null) {
                return;

            }
            switch (cmd) {
                case '0':

                    this.getRunner().pauseSession(session, false);
                    break;
                case '1':

                    this.getRunner().pauseSession(session, true);
                    break;

                case '2':
                    this.getRunner().closeSession(session);

                    break;

                // Unknown command characters are ignored.
                default:
                    break;
            }

        } catch (Exception e) {

            logger.log(Level.SEVERE, e.getMessage(), e);
        }

    }

    public final void handleJoinCommand(String msg) {
        // The expected form is "sessionId\tflag". Only "1" allows joining; any other flag refuses
        // it.
        String[] params = msg.split("\t");
        try {
            int sessionId = Integer.parseInt(params[0]);

            boolean joinable = "1".equals(params[1]);
            // Id 0 or this session's own id changes this session's joinable flag directly. Any
            // other id is passed to the Runner, so only the main session can set it for others.
            if (sessionId == 0 || sessionId == this.numericId) {
                this.allowJoin(joinable);
                return;
            }

            if (this.getRunner() == null) {
                return;
            }
            this.getRunner().allowJoin(sessionId, joinable);

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public abstract String getSessionTypeName();

}
