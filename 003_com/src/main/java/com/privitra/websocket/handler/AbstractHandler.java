/*
 * Base for websocket message handlers, driving the handshake and routing text messages to
 * subclasses. onHandShake records the start time, strips the query from the action, parses the
 * query into properties (adding the serialized request header if one was set), copies it into
 * clientProperties and tells the protocol listener before the handshake. If the _METHOD parameter
 * is "post", it sends "00" to the client and waits; the client's reply arrives through
 * onTextReceived, is merged into properties, and then handshake runs. Otherwise handshake runs at
 * once: processHandShake in the subclass, then the listener's afterHandshake callback.
 */
package com.privitra.websocket.handler;

import com.privitra.http.HttpTool;
import com.privitra.http.RequestHeader;
import com.privitra.socket.ProtocolListener;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public abstract class AbstractHandler implements HandlerInterface {

    /**
     * Must be set through setOutput before onHandShake, exit or sendError run, since all of them
     * write to it without a null check.
     */
    public OutputInterface out;
    public long startTime;
    private String sessionId;   // session id

    protected ProtocolListener protocolListener;
    protected static final char WARGIN_TAG = 'W';
    protected static final char INFO_TAG = 'I';
    public static final String CTRL_REQ_PARAMS = "00";
    /**
     * Handshake query parameters; null until onHandShake runs. For a deferred handshake, the
     * parameters from the client's reply are merged in later.
     */
    public Map<String, String> properties;
    /**
     * Filled once in onHandShake, before any deferred parameters arrive, so it never holds values
     * that interpretParamsRsp merges into properties.
     */
    protected Map<String, String> clientProperties = new HashMap<String, String>();

    private static final String PARAM_USE_SSL = "useSSL";
    private static final String PARAM_GATEWAY = "gateway";
    private static final String METHOD = "_METHOD";
    private static final String METHOD_POST = "post";
    /**
     * True from a POST-style handshake until the client's parameter reply is handled. While it is
     * set, onTextReceived routes text to preHandshake instead of onText.
     */
    private boolean onPreHandshake;
    private String action = null;
    private static final int CLIENT_PARAMS_RSP = 0;

    protected static final int CLIENT_CLOSE = 0x85;
    public String userIp;
    public String userAgent;
    protected RequestHeader header;

    private static final Logger logger = Logger.getLogger(AbstractHandler.class.getName());

    @Override
    public void setProtocolListener(ProtocolListener protocolListener) {
        this.protocolListener = protocolListener;
    }

    @Override
    public void exit() {
        this.out.close(null, null);
    }

    @Override
    public final void setOutput(OutputInterface outputInterface) {
        this.out = outputInterface;
    }

    @Override
    public final void onHandShake(String action, final String serverHost,
            final String origin) throws Exception {
        this.startTime = System.currentTimeMillis();
        final int sep = action.indexOf('?');
        // Keeps only the path part. For example, "/ECHO?a=1" gives sep 5 and action "/ECHO", while
        // an action without '?' is kept whole.
        this.action = sep != -1 ? action.substring(0, sep) : action;
        // Receives the full string, query included, so the parameters come from the part after
        // '?'.
        this.properties = HttpTool.queryToMap(action);
        if (this.header != null) {
            this.properties.put(ARG_HTTP_HEADER, this.header.toString());
        }
        clientProperties.putAll(properties);
        if (protocolListener != null) {
            this.protocolListener.beforeHandshake(this);
        }
        this.userIp = this.properties.get(ARG_CLIENT_IP);

        // a POST request sends its parameters later, after the client is asked for them
        onPreHandshake = METHOD_POST.equals(properties.get(METHOD));
        if (!onPreHandshake) {

            handshake(this.action, properties);
        } else {
            this.requestParams();
        }
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    protected void handshake(String action, Map<String, String> properties) throws Exception {
        this.processHandShake(action, properties);
        fireHandshakeListener(action, properties);

    }

    public abstract void processHandShake(String action,
            final Map<String, String> properties) throws Exception;

    @Override
    public String toJson() {
        return "{}";
    }

    protected void sendError(final int errorCode) throws IOException {
        this.sendError(errorCode, null, null);
    }
    
    public void sendError(final int errorCode, final String modulName) throws IOException {
        this.sendError(errorCode, modulName, null);
    }

    public void sendError(final int errorCode, final String modulName,
            final String description) throws IOException {
        // Sends the error before exit closes the output, so the client gets the message and then
        // loses the connection. The shorter overloads pass null for the module name and
        // description.
        this.out.send(new Message(2, errorCode, modulName, description).toJSON());
        this.exit();
    }

    /**
     * client disconnected event
     */
    @Override
    public void onClientDisconnected() {
    }

    /**
     * @param value
     *
     * @return true if the value is "on" or "true", false otherwise (also for null)
     */
    public static final boolean isTrue(final String value) {

        // The comparison is exact and case-sensitive, so "ON" or "True" give false.
        return null != value
                && (value.equals("on") || value.equals("true")) ? true : false;
    }

    /**
     * request params from client
     *
     * @throws IOException
     */
    private void requestParams() throws IOException {
        out.send(CTRL_REQ_PARAMS);
    }

    /**
     * Handles a message received before the handshake is completed.
     *
     * @param msg
     *
     * @throws Exception
     */
    private void preHandshake(final String msg) throws Exception {
        // The first two characters are read as a hex message type. For example, "00a=1&b=2" gives
        // type 0, and interpretParamsRsp receives "a=1&b=2". A message shorter than two
        // characters, or one whose first two characters are not hex, throws out of onTextReceived.
        int msgType = Integer.parseInt(msg.substring(0, 2), 16);
        switch (msgType) {
            case CLIENT_PARAMS_RSP:
                interpretParamsRsp(msg.substring(2));
                break;
            // Any other type is dropped and the handshake stays pending, so later text still comes
            // here.
            default:
                break;
        }

    }

    private void interpretParamsRsp(String msg) throws Exception {
        logger.fine(msg);
        // Merges the client's parameters into properties, leaving clientProperties untouched.
        HttpTool.queryToMap(msg, properties);
        // Cleared before handshake runs, so the flag is already false if handshake throws, and
        // later text goes to onText.
        onPreHandshake = false;
        this.handshake(action, properties);
    }

    private final void fireHandshakeListener(String action, final Map<String, String> properties) throws Exception {
        if (protocolListener != null) {
            protocolListener.afterHandshake(this);
        }
    }

    @Override
    public final void onTextReceived(String msg) throws Exception {
        // Until the deferred parameters arrive, text never reaches the subclass.
        if (onPreHandshake) {
            preHandshake(msg);
            return;

        }
        this.onText(msg);
    }

    public abstract void onText(String msg) throws Exception;

    @Override
    public void showMessage(Message message) throws IOException {
    }

    @Override
    public void showMessage(String message) throws IOException {
    }
    
    @Override
    public void setHeader(RequestHeader header){
        this.header = header;
    }
    public RequestHeader getHeader(){
        return this.header;
    }
}
