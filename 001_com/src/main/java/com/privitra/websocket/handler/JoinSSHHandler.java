/*
 * Lets a second client shadow an existing SSH session by attaching to that session's runner.
 * processHandShake checks the license and the gateway shadowing switch, shows the properties to a
 * shadowing plugin, resolves the target by id or join id and checks that it is joinable. It then
 * either asks the main session to confirm, which later calls allowJoin, or calls join at once.
 * join sends session and terminal info and registers this handler as a shadow processor on the
 * target runner. Only after that does it set joined, so any input received before that point is
 * dropped.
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
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.ssh.SSHConfig;
import com.privitra.websocket.ssh.SSHDataProcessor;
import com.privitra.websocket.ssh.SSHRunner;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

public class JoinSSHHandler extends SSHHandler {
    /**
     * Runner of the target session; null until processHandShake resolves a target, and getParent
     * and getExtraJson return null while it is unset.
     */
    private SSHRunner mainRunner;
    // Set once join() has run, i.e. the join was allowed or needed no confirmation.
    private volatile boolean joined;
    /**
     * The handshake map, kept so getProperties returns it, including the _PARAM_ entries added for
     * the plugin.
     */
    private Map<String, String> properties;
    /**
     * Set by the first exit call, so any later call returns at once.
     */
    private boolean existed;
    @Override
    public SessionInformation getParent() {
        // No target exists before the handshake, so there is no parent.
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
                // The plugin sees this handler's own ids. "id" is read only after the plugin
                // returns, so the lookup uses the map as the plugin leaves it.
                properties.put("_PARAM_SESSION_ID", getSessionId());
                properties.put("_PARAM_NUMERIC_ID", String.valueOf(numericId));
                plugin.onHandshake(properties);
            }
        }

        String sessionId=properties.get("id");
        if(sessionId==null){
            // Without an id, the socket is closed with code 1 and no error message.
            out.close(1, null);
            return ;
        } else {
            AbstractSessionHandler session;
            ClientManager clientMgr=ClientManager.getInstance();
            // 9-character ids are looked up numerically and others as strings. When both lookups
            // fail, the id is tried as the join id of an already joined session.
            if(sessionId.length()==9){
                session= (AbstractSessionHandler) clientMgr.getSessionInfo(NumberUtil.parseInt(sessionId));
            }else{
                session= (AbstractSessionHandler) clientMgr.getSessionInfo(sessionId);
            }

            if(session==null){
                session= (AbstractSessionHandler) clientMgr.getJoinedSessionByJoinId(sessionId);
            }

            // A session without a runner has nothing to attach to and is reported as not found.
            if(session==null || session.getRunner()==null){
                Message message=new Message(Message.TYPE_ERROR, Information.ERROR_SESSION_NOT_FOUND, null);
                out.sendMessage(message);
                out.close(1, null);
                return ;
            }

            cfg= (SSHConfig) session.getConfig();

            if(!session.isJoinable() || !cfg.shadowing) {
                throw new AccessException("Shadowing is disabled on this session.");
            }

            // The target's config becomes this handler's cfg, with autoReconnect forced on.
            cfg.autoReconnect=true;

            this.mainRunner= (SSHRunner) session.getRunner();
            int type=mainRunner.getJoinMode();

            // A non-zero join mode makes this viewer read-only and without control; mode 1 also
            // sets noMouseMove.
            if(type!= 0) {
                control=false;
                readOnly=true;
                noMouseMove=type== 1;
            }

            initGatewayChannel(properties.get("gwChannelName"));

            // With confirmation on, joined stays false until the main session answers through
            // allowJoin.
            boolean confirm=Config.getInstance().isConfirmJoin();
            if(confirm){
                mainRunner.getMainSession().requestJoin(this);
            }else{
                join();
            }

        }
    }
    private void join() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, SignatureException, URISyntaxException, ImageException {
        // The mode is read again here, so a change made while confirmation was pending still takes
        // effect.
        int type=mainRunner.getJoinMode();
        if(type!= 0) {
            control=false;
            readOnly=true;
            noMouseMove=type== 1;
        }
        sendSessionInfo(false);
        sendPlayInfo();
        com.privitra.license.License licenseType= LicenseManager.checkLicense();
        overrideConfigByLicense(licenseType);

        // Uses the target runner's data processor rather than one of its own.
        dataProcess= (SSHDataProcessor) this.mainRunner.getDataProcessor();
        dataProcess.type=1;

        // Registration comes before joined is set, and joined is volatile, so input threads start
        // forwarding only once this handler is attached.
        this.mainRunner.addShadowProcessor(this);
        joined = true;

        // The runner's ready message is sent last, after the session and play info.
        String s = mainRunner.getReadyMessage();
        out.send(s);
    }
    @Override
    public void exit() {
        if(existed){
            return;
        }
        existed=true;
        // A refusal in allowJoin calls super.exit() directly and does not set existed.
        super.exit();
    }

    @Override
    public void onText(String text) throws Exception {
        // Text is routed to the target runner, not to a runner of this handler.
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
     * Sends one "3D"-prefixed JSON message with the target's screen, font and terminal sizes. For
     * example, width 800 and height 600 give 3D{"type":0,"width":800,"height":600,... A send
     * failure is only printed.
     */
    public void sendPlayInfo() { // 3D
        //send screen and terminal info to the client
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
                    .append(",\"charWidth\":")
                    .append(cfg.charWidth)
                    .append(",\"charHeight\":")
                    .append(cfg.charHeight)
                    .append(",\"cols\":")
                    .append(cfg.cols)
                    .append(",\"rows\":")
                    .append(cfg.rows)
                    .append(",\"sftp\":")
                    .append(cfg.enableSFTP)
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
        // Forwards the request to whichever session holds control; when none does, nothing
        // happens.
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
        // With session "abc" in control this yields "jointo": "abc". It returns null when there is
        // no runner yet or no session in control.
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
        // Approval runs the same join as the unconfirmed path. Refusal shows INFO_JOIN_REFUSED to
        // the client and ends this handler.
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
