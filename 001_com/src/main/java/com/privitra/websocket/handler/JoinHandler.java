/*
 * Handles a websocket client that shadows an existing RDP session instead of opening its own. The
 * handshake checks licence and configuration, finds the target session by id, takes over its
 * config and RdpRunner, and then either joins at once or asks the main session to confirm, with
 * allowJoin finishing or refusing the join later. Until join() sets the volatile joined flag,
 * incoming text and binary input is dropped; after that it is forwarded to the shared runner. The
 * play info sent to the client is built from the target session's config.
 */
package com.privitra.websocket.handler;

import com.privitra.ChannelProcessor;
import com.privitra.ImageException;
import com.privitra.LicenseManager;
import com.privitra.RdpRunner;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.ShadowingInterface;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.Message;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import net.renvatec.rdp.interfaces.RdpConfig;

/**
 * shadow handler
 */
public class JoinHandler extends RdpHandler {

	/**
	 * Runner of the target session; it stays null until the handshake finds one, which is why
	 * getParent, getConfig and getExtraJson check for null.
	 */
	private RdpRunner mainRunner;
	private Map<String, String> properties;
	
	/**
	 * Makes exit() run the superclass exit at most once per instance.
	 */
	private boolean existed;
	// Set once join() has run, i.e. the join was allowed or needed no confirmation.
	private volatile boolean joined;
	
	@Override
	public SessionInformation getParent() {
		if(mainRunner == null)
			return null;
		
		return mainRunner.getDataProcessor().getParent();
	}
	
	@Override
	public RdpConfig getConfig() {
		if(mainRunner == null)
			return null;
		
		return mainRunner.rdpConfig;
	}

	@Override
	public void processHandShake(String agent, Map<String, String> properties) throws Exception {
		
		int type = LicenseManager.getLicenseType();
		
		// License type 0, or any type with bit 0x100 set, counts as premium; for example 0x101
		// passes and 0x001 does not.
		boolean isPremium = type == 0 || (type & 0x100) != 0;
				
		if(!(isPremium && Config.getInstance().isShadowing()))
			throw new AccessException("Shadowing is disabled.");
		
		ManagerInterface pm = Config.getInstance().getPluginManager();
		ShadowingInterface shadowing;
		// The plugin receives the properties map with this handler's session id and numeric id
		// added, before the join id is read from it.
		if(pm != null && (shadowing = pm.getShadowingPlugin()) != null) {
			properties.put("_PARAM_SESSION_ID", getSessionId());
			properties.put("_PARAM_NUMERIC_ID", String.valueOf(numericId));
			shadowing.onHandshake(properties);
		}
		
		this.properties = properties;
		String id=properties.get("id");
		
		if(id == null) {
			showMessage("id or handler not found.");
			out.close(1, null);			
			throw new AccessException("Join id needed!");
		}
		
		ClientManager sm = ClientManager.getInstance();
		RdpHandler handler;
		
		try {
			// a 9-character id is treated as a numeric session id
			if(id.length() == 9)
				handler = (RdpHandler) sm.getSessionInfo(NumberUtil.parseInt(id));
		   else
		    	handler = (RdpHandler) sm.getSessionInfo(id);
		}catch(ClassCastException e) {
			// A session stored under this id that is not an RdpHandler is reported as not found.
			showMessage(new Message(Message.TYPE_ERROR, Information.ERROR_SESSION_NOT_FOUND, null));
			out.close(1, null);
			return;
		}
		
		
		// When the direct id lookup finds nothing, the id is tried as a join id.
		if(handler == null) {
			handler = (RdpHandler)sm.getJoinedSessionByJoinId(id);
		}
		
		// A session without a runner cannot be shadowed, so it is treated the same as a missing
		// one.
		if(handler == null || handler.getRunner() == null) {
			showMessage(new Message(Message.TYPE_ERROR, Information.ERROR_SESSION_NOT_FOUND, null));
			out.close(1, null);
			return;
		}
		
		cfg = handler.getConfig();
		
		// Shadowing must be allowed both by the target handler's isJoinable and by the shadowing
		// flag in its config.
		if(!handler.isJoinable() || !cfg.shadowing) {
			showMessage("Shadowing is disabled on this session.");
			out.close(1, null);
			return;
		}
		
		cfg.autoReconnect = true;
		
		mainRunner = handler.getRunner();
		
		int mode = mainRunner.getJoinMode();
		// Any non-zero join mode leaves this viewer read-only and without control; mode 1 also
		// sets noMouseMove.
		if(mode != 0) {
			control = false;
			readOnly = true;
			noMouseMove = mode == 1;
		}
		
		initGatewayChannel(properties.get("gwChannelName"));
		
		// With confirmation on, join waits for allowJoin, and until then onText and
		// onBinaryReceived ignore input.
		if(Config.getInstance().isConfirmJoin()) {
			mainRunner.getMainSession().requestJoin(this);
		}else {
			join();
		}
	}
	
	/**
	 * Order matters: threaded output and licence overrides are set up before session and play info
	 * are sent, and joined is set last, so input reaches the runner only after this handler is
	 * registered as a shadow processor.
	 */
	private final void join() throws ClientException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, SignatureException, URISyntaxException, ImageException {
		out.useThread();
		
		super.overrideConfigByLicense(LicenseManager.checkLicense(), new RdpConfig());
		
		sendSessionInfo(false);
		sendPlayInfo();
		
		dataProcess = (ChannelProcessor) mainRunner.getDataProcessor();
		dataProcess.type = 1;
		mainRunner.addShadowProcessor(this);
		joined = true;
	}
	
	@Override
	public void exit(){
		if(existed)
			return;
		
		existed = true;
		super.exit();
	}
	
	@Override
	public void onText(String msg) throws Exception {
		if (!joined) {
			return;
		}
		processClientTextInput(mainRunner, msg);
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
		try {
			// Sends a "3D"-prefixed JSON object with the target session's size, colour depth,
			// server, keyboard layout and disk and RAIL flags, with isPlayer fixed to false.
			out.send("3D{"
					+ "\"type\":0"
					+ ",\"width\":" + cfg.width 
					+ ",\"height\":" + cfg.height
					+ ",\"color\":" + cfg.server_bpp 
					+ ",\"server\":\"" + cfg.server + "\""
					+ ",\"keyboard\":" + cfg.keylayout
					+ ",\"mapDisk\":" + cfg.mapDisk
					+ ",\"isRail\":" + cfg.isRail
					+ ",\"isPlayer\": false}");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public void requestControl() throws IOException {
		// Passes the request to whichever session currently holds control, and does nothing if
		// none does.
		SessionInformation sh = mainRunner.getSessionInControl();
		if(sh != null)
			sh.requestControl(this);
	}
	
	@Override
	public RdpRunner getRunner() {
		return mainRunner;
	}

	@Override
	protected String getExtraJson() {
		// Adds a jointo field holding the id of the session in control, or nothing when there is
		// no runner or no controlling session.
		if(mainRunner != null) {
			SessionInformation control = mainRunner.getSessionInControl();
			if(control != null) {
				return "\"jointo\": \"" + control.getSessionId() + "\"";
			}
			
		}
		
		return null;
	}
	
	@Override
	public void allowJoin(boolean allowed) throws Exception {
		// On refusal the client is informed and super.exit is called directly, which bypasses this
		// class's exit guard and leaves existed false.
		if(allowed){
			join();
		}else {
			showMessage(new Message(Message.TYPE_INFO, Information.INFO_JOIN_REFUSED, null));
			super.exit();
		}
		
	}
	
	@Override
	public boolean isJoinedSession() {
		// Always true for this handler, whether or not the join has completed.
		return true;
	}

}
