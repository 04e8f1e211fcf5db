/*
 * Watches another session's shared runner without starting a connection of its own.
 * processHandShake requires license level 0 or bit 0x100 and shadowing enabled in the config, lets
 * any shadowing plugin see the parameters, then resolves the parent and checks that it allows
 * joining. Depending on the configuration it asks the parent's main session for confirmation,
 * answered through allowJoin, or starts at once. startShadowing registers a VncDataProcessor with
 * the parent runner, and the joined flag then lets viewer input through to that runner. exit runs
 * its cleanup once: it hands control back if this viewer held it and unregisters the processor.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.ShadowingInterface;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.DataProcessListener;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.AccessException;
import com.privitra.websocket.vnc.VncConfig;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

/**
 * Handler of a SHADOWING session, which watches an existing parent session.
 * The parent session is looked up by the "id" parameter (a 9-digit numeric id or a session id).
 * If join confirmation is configured, the main session of the parent has to allow the request first.
 */
public final class ShadowingHandler extends BaseSessionHandler implements DataProcessListener {
    /**
     * Runner of the parent session; it stays null until the lookup succeeds, which getParent and
     * exit test.
     */
    private VncRunner parentSession;
    private Map<String, String> properties;
    private boolean exited;
    /**
     * Set once watching has started, i.e. the join was allowed or needed no confirmation.
     */
    private volatile boolean joined;

    @Override
    public final SessionInformation getParent() {
        if (parentSession == null) {
            return null;
        }
        return parentSession.getDataProcessor().sessionInfo;
    }

    @Override
    public final void processHandShake(String target, Map<String, String> params) throws Exception {
        //--- check if shadowing is enabled
        int licenseLevel = LicenseManager.getLicenseLevel();
        // E.g. level 0x101 has bit 0x100 and is enabled, while 0x001 is not; both cases also need
        // shadowing on in the config.
        boolean enabled = licenseLevel == 0 || (licenseLevel & 0x100) != 0;
        enabled = enabled && Config.getInstance().isShadowing();
        if (!enabled) {
            throw new AccessException("Shadowing is disabled.");
        }

        this.properties = params;
        ManagerInterface mi = Config.getInstance().getPluginManager();
        if (mi != null) {
            ShadowingInterface si = mi.getShadowingPlugin();
            if (si != null) {
                // The plugin receives this handler's session id and numeric id inside the same
                // map, which is also kept as the properties.
                params.put("_PARAM_SESSION_ID", getSessionId());
                params.put("_PARAM_NUMERIC_ID", String.valueOf(numericId));
                si.onHandshake(params);
            }
        }

        //--- check if parent session id given
        String id = params.get("id");
        if (id == null) {
            // Without an id the socket is closed with code 1 and no error message.
            out.close(1, null);
            return;
        }

        ClientManager connMgr = ClientManager.getInstance();

        AbstractSessionHandler session;
        // Exactly nine characters are parsed as the numeric id; nine digits always fit an int,
        // since 999999999 is below Integer.MAX_VALUE.
        if (id.length() == 9) { // an id number
            session = (AbstractSessionHandler) connMgr.getSessionInfo(Integer.parseInt(id));
        } else {
            session = (AbstractSessionHandler) connMgr.getSessionInfo(id);
        }

        // A session that has no runner is reported as not found.
        if (session == null || session.getRunner() == null) {
            out.sendMessage(new Message(2, Information.ERROR_SESSION_NOT_FOUND, null));
            out.close(1, null);
            return;
        }

        config = (VncConfig) session.getConfig();
        if (!session.isJoinable() || !config.shadowing) {
            throw new AccessException("Shadowing is disabled on this session.");
        }

        config.autoReconnect = true;
        parentSession = (VncRunner) session.getRunner();

        openChannels(params.get("gwChannelName"));

        // When confirmation is required, joined stays false and all viewer input is ignored until
        // allowJoin(true).
        if (Config.getInstance().isConfirmJoin()) {
            parentSession.getMainSession().requestJoin(this);
        } else { // directly start watching
            startShadowing();
        }
    }

    private void startShadowing() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeySpecException, SignatureException, URISyntaxException, ProtocolException2 {
        // In join mode 1 the viewer starts without control.
        if (parentSession.getJoinMode() == 1) {
            controlGiven = false;
            shadowed = true;
        }
        sendSessionHeader();

        sendLicenseFlags(LicenseManager.loadDefaultLicense());

        boolean binary = !isTrue(properties.get("binary")); // defaultly TRUE
        dataProcessor = new VncDataProcessor(out, binary);
        dataProcessor.setListener(this);
        // The type and sessionInfo mark the processor as belonging to this shadow within the
        // parent runner.
        dataProcessor.type = 1;
        dataProcessor.sessionInfo = this;

        parentSession.addShadowProcessor(dataProcessor);
        // Set only after the processor is registered, so forwarding starts once the viewer
        // receives the parent's output.
        joined = true;
    }

    @Override
    public final synchronized void exit() {
        // The synchronized method and this flag make any later call a no-op.
        if (exited) {
            return;
        }
        exited = true;

        if (parentSession != null) {
            // Control held by this viewer returns to the main session first; a failure there is
            // printed so that removal and super.exit still run.
            if (controlGiven) {
                try {
                    parentSession.getMainSession().giveControl();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            parentSession.removeShadowProcessor(dataProcessor);
        }
        super.exit();
    }

    @Override
    public void onText(String string) throws Exception {
        // Input from the viewer is passed on to the shared parent runner once watching has started.
        if (!joined) {
            return;
        }
        forwardText(parentSession, string);
    }

    @Override
    public void onBinaryReceived(byte[] data) throws Exception {
        if (!joined) {
            return;
        }
        parentSession.handleData(data);
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public void beforeConnect() {
        try {
            // Width and height come from the parent config's spareA and spareB fields.
            out.send("3D{\"type\":0,\"width\":" + config.spareA + ",\"height\":" + config.spareB + ",\"color\":" + config.bitsPerPixel
                    + ",\"server\":\"" + config.server + "\",\"isPlayer\": false}");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getJoinMode() {
        return parentSession.getJoinMode();
    }

    @Override
    public void requestControl() throws IOException {
        // The request goes to whichever session currently holds control and is dropped when none
        // does.
        SessionInformation parentInfo = parentSession.getSessionInControl();
        if (parentInfo != null) {
            parentInfo.requestControl(this);
        }
    }

    @Override
    protected final Runner getRunner() {
        return parentSession;
    }

    @Override
    public void onClose() {

    }

    @Override
    protected final String getJoinInfo() {
        // Builds a JSON fragment such as "jointo": "<session id>", or returns null when there is
        // no parent or no session in control.
        if (parentSession != null) {
            SessionInformation inCtrl = parentSession.getSessionInControl();
            if (inCtrl != null) {
                return "\"jointo\": \"" + inCtrl.getSessionId() + "\"";
            }
        }
        return null;
    }

    @Override
    public void allowJoin(boolean allow) throws Exception {
        if (allow) {
            // The refusal path calls super.exit directly, since no processor was registered with
            // the parent.
            startShadowing();
        } else {
            showMessage(new Message(0, Information.INFO_JOIN_REFUSED, null));
            super.exit();
        }
    }
}
