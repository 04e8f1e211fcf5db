/*
 * Attaches a viewer to another user's running VNC session as a shadow. processHandShake checks
 * license and config, passes the parameters to an optional shadowing plugin, and looks up the
 * target session by id or join id. When confirmation is configured it asks the main session first,
 * and allowJoin later completes or refuses the join; otherwise join runs at once. join subscribes
 * this handler to the main runner's data processor. Client input is ignored until joined is set,
 * then forwarded to the main runner.
 */
package com.privitra.websocket.handler;

import com.privitra.ImageException;
import com.privitra.LicenseManager;
import com.privitra.VncDataProcessor;
import com.privitra.VncRunner;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.ShadowingInterface;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.vnc.VncConfig;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

public class JoinVncHandler extends VncHandler {
    /**
     * Holds the same map object as the handshake parameters, so the plugin keys added during the
     * handshake also show up in getProperties.
     */
    private Map<String, String> properties;
    /**
     * Runner of the shadowed session, set only when the handshake finds a joinable session;
     * getJoinMode and requestControl dereference it without a check, so they rely on a successful
     * handshake.
     */
    private VncRunner mainRunner;
    // Set once join() has run, i.e. the join was allowed or needed no confirmation.
    private volatile boolean joined;

    @Override
    public SessionInformation getParent() {
        // No runner before a successful handshake, so there is no parent yet.
        if (mainRunner == null) return null;
        return mainRunner.getDataProcessor().getParent();
    }

    @Override
    public void processHandShake(String header, Map<String, String> params) throws Exception {
        int licenseType = LicenseManager.getLicenseType();

        // no license type, or one that includes the shadowing flag
        boolean licensed = licenseType == 0 || (licenseType & 0x100) != 0;
        // Example: a license type of 0x101 has the 0x100 bit set and passes, while 0x001 fails;
        // either way the config switch must also be on.
        if(!licensed || !Config.getInstance().isShadowing()) throw new AccessException("Shadowing is disabled.");
        properties = params;

        ManagerInterface plugin = Config.getInstance().getPluginManager();
        if(plugin!=null){
            ShadowingInterface intf = plugin.getShadowingPlugin();
            if(intf!=null){
                // The map is enriched before the plugin call, and the id is read from it only
                // after the plugin has been handed it.
                params.put("_PARAM_SESSION_ID", this.getSessionId());
                params.put("_PARAM_NUMERIC_ID", String.valueOf(numericId));
                intf.onHandshake(params);
            }
        }
        String id = params.get(ParameterInterface.id);

        // A missing id closes the connection with code 1 without sending an error message.
        if (id == null) {
            out.close(1, null);
        } else {
            ClientManager manager = ClientManager.getInstance();
            AbstractSessionHandler session = null;
            // A nine-character id goes through the int overload of getSessionInfo; any other
            // length is looked up as a string, and the join-id lookup below is the fallback.
            if (id.length() == 9) {
                session = (AbstractSessionHandler) manager.getSessionInfo(NumberUtil.parseInt(id));
            } else {
                session = (AbstractSessionHandler) manager.getSessionInfo(id);
            }
            if (session == null) session = (AbstractSessionHandler) manager.getJoinedSessionByJoinId(id);
            if (session == null || session.getRunner() == null) {
                out.sendMessage(new Message(Message.TYPE_ERROR, Information.ERROR_SESSION_NOT_FOUND, null));
                out.close(1, null);
            } else {
                // cfg is the target session's own config object, so setting autoReconnect below
                // changes that session's config too.
                cfg = (VncConfig)session.getConfig();
                if (session.isJoinable() && cfg.shadowing) {
                    cfg.autoReconnect = true;
                    mainRunner = (VncRunner)session.getRunner();

                    int mode = mainRunner.getJoinMode();
                    // Example: mode 1 makes the viewer read-only and also suppresses mouse moves,
                    // while mode 2 is read-only but still passes mouse moves.
                    if(mode != 0){
                        control = false;
                        readOnly = true;
                        noMouseMove = (mode == 1);
                    }

                    // The gateway channel is set up before the join or the confirmation request,
                    // so it exists in both paths.
                    this.initGatewayChannel(properties.get(ParameterInterface.gwChannelName));

                    // With confirmation on, the main session answers later through allowJoin, and
                    // until then joined stays false and all input is dropped.
                    if(Config.getInstance().isConfirmJoin()){
                        mainRunner.getMainSession().requestJoin(this);
                    }else
                        this.join();
                } else {
                    throw new AccessException("Shadowing is disabled on this session.");
                }
            }
        }
    }

    private void join() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeySpecException, SignatureException, URISyntaxException, ImageException, ClientException {
        // The mode is read again because, with confirmation, this runs later from allowJoin and
        // the runner's mode may differ from the handshake.
        int mode = mainRunner.getJoinMode();
        if(mode != 0){
            control = false;
            readOnly = true;
            noMouseMove = (mode == 1);
        }

        sendSessionInfo(false);
        this.sendPlayInfo();
        com.privitra.license.License trialDays = LicenseManager.checkLicense();
        overrideConfigByLicense(trialDays);
        dataProcess = (VncDataProcessor)mainRunner.getDataProcessor();
        // Writes type 1 on the processor shared with the main session, not on a copy owned by this
        // handler.
        dataProcess.type = 1;
        mainRunner.addShadowProcessor(this);
        // Set only after the handler is registered with the runner, so input forwarding never
        // starts before the shadow processor is attached.
        joined = true;

        out.send(VncRunner.thumbnailMessage());
    }

    private boolean existed;

    @Override
    public void exit() {
        // Makes repeated exit calls run the parent cleanup only once.
        if (existed) return;
        existed = true;
        super.exit();
    }

    @Override
    public void onText(String text) throws Exception {
        if (!joined) {
            return;
        }
        processClientTextInput(mainRunner, text);
    }

    @Override
    public void onBinaryReceived(byte[] msg) throws Exception {
        if (!joined) {
            return;
        }
        processClientBinaryInput(mainRunner, msg);
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    public void sendPlayInfo() {
        StringBuilder sb = new StringBuilder();
        // The fixed prefix is sent in front of the hand-built JSON object, which reports the main
        // session's screen size, colour depth and cursor settings with isPlayer false.
        sb.append("3D");

        sb.append("{\"type\":")
        .append(0)
        .append(",\"width\":").append(cfg.width)
        .append(",\"height\":").append(cfg.height)
        .append(",\"color\":").append(cfg.server_bpp)
        .append(",\"server\":\"").append(cfg.server)
        .append("\",\"trackCursorLocally\":").append(cfg.trackCursorLocally)
        .append(",\"ignoreCursor\":").append(cfg.ignoreCursor)
        .append(",\"isPlayer\": false}");

        try {
            out.send(sb.toString());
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
        SessionInformation messenger = mainRunner.getSessionInControl();
        // When no session currently holds control, the request is dropped.
        if(messenger!=null)
            messenger.requestControl(this);
    }

    @Override
    public Runner getRunner() {
        return mainRunner;
    }

    @Override
    protected String getExtraJson() {
        if(mainRunner!=null){
            SessionInformation messenger = mainRunner.getSessionInControl();
            if(messenger!=null){
                // Returns a bare JSON member, without braces, naming the session in control; null
                // when there is no runner or nobody is in control.
                return "\"jointo\": \"" + messenger.getSessionId() + "\"";
            }
        }
        return null;
    }

    @Override
    public boolean isJoinedSession() {
        return true;
    }

    @Override
    public void allowJoin(boolean accept) throws Exception {
        // Refusal shows the info message and calls the parent exit directly, so the existed flag
        // is not set on this path.
        if(accept) this.join();
        else {
            this.showMessage(new Message(Message.TYPE_INFO, Information.INFO_JOIN_REFUSED, null));
            super.exit();
        }
    }
}
