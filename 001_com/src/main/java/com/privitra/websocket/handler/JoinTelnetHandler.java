/*
 * Lets a second client shadow an existing Telnet session by attaching to that session's runner.
 * processHandShake checks the license and the gateway shadowing switch, passes the properties to a
 * shadowing plugin, finds the target by id or join id and checks that it is joinable. It then
 * either asks the main session to confirm, with the answer arriving in allowJoin, or calls join
 * directly. join sends session and screen info and registers this handler with the target runner
 * before setting joined, and input that arrives earlier is ignored.
 */
package com.privitra.websocket.handler;

import com.privitra.LicenseManager;
import com.privitra.ImageException;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.ShadowingInterface;
import com.privitra.TelnetDataProcessor;
import com.privitra.TelnetRunner;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.telnet.TelnetConfig;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

public class JoinTelnetHandler extends TelnetHandler {
    /**
     * Runner of the target session; null until the handshake resolves one, and getParent and
     * getExtraJson return null in that case.
     */
    private TelnetRunner mainRunner;
    // Set once join() has run, i.e. the join was allowed or needed no confirmation.
    private volatile boolean joined;
    /**
     * The handshake map, returned by getProperties with the _PARAM_ entries put in for the plugin.
     */
    private Map<String, String> properties;
    /**
     * Set by the first exit call; later calls return immediately.
     */
    private boolean existed;
    @Override
    public SessionInformation getParent() {
        // Before the handshake there is no target and so no parent.
        if(mainRunner==null){
            return null;
        }
        return mainRunner.getDataProcessor().getParent();
    }

    @Override
    public void processHandShake(String uri, Map<String, String> properties) throws Exception {
        int licenseType= LicenseManager.getLicenseType();
        // 0x100: shadowing allowed by the license
        boolean licenseEnable=licenseType==0|| (licenseType & 0x100)!=0;

        if(!licenseEnable || !Config.getInstance().isShadowing()){
            throw new AccessException("Shadowing is disabled.");
        }
        this.properties=properties;

        ManagerInterface pm=Config.getInstance().getPluginManager();
        if(pm!=null) {
            ShadowingInterface plugin=pm.getShadowingPlugin();
            if(plugin!=null) {
                // The plugin gets this handler's own ids. "id" is read after the plugin returns,
                // so whatever the map then holds is used.
                properties.put("_PARAM_SESSION_ID", getSessionId());
                properties.put("_PARAM_NUMERIC_ID", String.valueOf(numericId));
                plugin.onHandshake(properties);
            }
        }

        String sessionId=properties.get("id");
        if(sessionId==null){
            // A missing id closes the socket with code 1 without sending an error.
            out.close(1, null);
            return ;
        } else {
            AbstractSessionHandler session;
            ClientManager clientMgr=ClientManager.getInstance();
            // 9-character ids are looked up as numbers and others as strings. When both lookups
            // fail, the id is tried as the join id of a joined session.
            if(sessionId.length()==9){
                session= (AbstractSessionHandler) clientMgr.getSessionInfo(NumberUtil.parseInt(sessionId));
            }else{
                session= (AbstractSessionHandler) clientMgr.getSessionInfo(sessionId);
            }

            if(session==null){
                session= (AbstractSessionHandler) clientMgr.getJoinedSessionByJoinId(sessionId);
            }

            // Without a runner there is nothing to attach to, so the client is told the session
            // was not found.
            if(session==null || session.getRunner()==null){
                Message message=new Message(Message.TYPE_ERROR, Information.ERROR_SESSION_NOT_FOUND, null);
                out.sendMessage(message);
                out.close(1, null);
                return ;
            }

            cfg= (TelnetConfig) session.getConfig();

            if(!session.isJoinable() || !cfg.shadowing) {
                throw new AccessException("Shadowing is disabled on this session.");
            }

            // cfg is the target's config, with autoReconnect switched on.
            cfg.autoReconnect=true;

            this.mainRunner= (TelnetRunner) session.getRunner();
            int type=mainRunner.getJoinMode();

            // Any non-zero join mode removes control and makes this viewer read-only; mode 1
            // additionally sets noMouseMove.
            if(type!= 0) {
                control=false;
                readOnly=true;
                noMouseMove=type== 1;
            }

            initGatewayChannel(properties.get("gwChannelName"));

            // With confirmation on, nothing is forwarded until the main session calls allowJoin.
            boolean confirm=Config.getInstance().isConfirmJoin();
            if(confirm){
                mainRunner.getMainSession().requestJoin(this);
            }else{
                join();
            }
        }
    }
    private void join() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, SignatureException, URISyntaxException, ImageException {
        // The mode is re-read, so a change made during a pending confirmation applies.
        int type=mainRunner.getJoinMode();
        if(type!= 0) {
            control=false;
            readOnly=true;
            noMouseMove=type== 1;
        }
        sendSessionInfo();
        sendPlayInfo();
        com.privitra.license.License licenseType= LicenseManager.checkLicense();
        overrideConfigByLicense(licenseType);

        // Shares the target runner's data processor instead of creating one.
        dataProcess= (TelnetDataProcessor) this.mainRunner.getDataProcessor();
        dataProcess.type= 1;

        // joined is volatile and set only after registration, so input threads forward only once
        // this handler is attached.
        this.mainRunner.addShadowProcessor(this);
        joined = true;

        // The thumbnail message comes from a static call and takes nothing from this session.
        String s = TelnetRunner.getThumbnailMessage();
        out.send(s);
    }
    @Override
    public void exit() {
        if(existed){
            return;
        }
        existed=true;
        // allowJoin's refusal path calls super.exit() itself and leaves existed false.
        super.exit();
    }

    @Override
    public void onText(String text) throws Exception {
        // Text is sent to the target runner.
        if (!joined) {
            return;
        }
        processClientTextInput(mainRunner, text);
    }

    @Override
    public void onBinaryReceived(byte[] data) throws Exception {
        if (!joined) {
            return;
        }
        super.onBinaryReceived(data);
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Sends one "3D"-prefixed JSON message with the target's width, height, server and font size.
     * For example, width 1024 and height 768 give 3D{"type":0,"width":1024,"height":768,... Send
     * errors are only printed.
     */
    public void sendPlayInfo() { // 3D
        //send screen info to the client
        try {
            out.send(new StringBuilder()
                    .append("3D{\"type\":0,\"width\":")
                    .append(cfg.width)
                    .append(",\"height\":")
                    .append(cfg.height)
                    .append(",\"server\":\"")
                    .append(cfg.server)
                    .append("\",\"isPlayer\": false, \"fontSize\":")
                    .append(cfg.fontSize)
                    .append("}")
                    .toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getJoinMode() {
        return mainRunner.getJoinMode();
    }

    @Override
    public void requestControl() throws IOException {
        // Passes the request to the session in control; it does nothing when there is none.
        SessionInformation sessionInControl = mainRunner.getSessionInControl();
        if(sessionInControl!=null) {
            sessionInControl.requestControl(this);
        }
    }

    @Override
    public Runner getRunner() {
        return mainRunner;
    }

    @Override
    protected String getExtraJson(){
        // With session "xyz" in control this yields "jointo": "xyz". It returns null before a
        // runner is set or when no session is in control.
        if(mainRunner!=null) {
            SessionInformation sessionInControl = mainRunner.getSessionInControl();
            if (sessionInControl != null) {
                return new StringBuilder().append("\"jointo\": \"").append(sessionInControl.getSessionId()).append("\"").toString();
            }
        }
        return null;
    }

    @Override
    public void allowJoin(boolean allow) throws Exception {
        // Approval runs join as if no confirmation were needed. Refusal shows INFO_JOIN_REFUSED
        // and ends this handler.
        if(allow) {
            join();
        } else {
            showMessage(new Message(Message.TYPE_INFO, Information.INFO_JOIN_REFUSED, null));
            super.exit();
        }
    }

    @Override
    public boolean isJoinedSession() {
        return true;
    }


}
