/*
 * Lets a websocket client watch, and possibly control, a VNC session that is already running. The
 * handshake checks the license flag and the shadowing setting, then looks up the target session by
 * numeric id, string id or join id. It takes that session's config and runner, and then either
 * joins at once or asks the main session to confirm, which later calls allowJoin. Joining sends
 * session and player info to the client and registers this handler as a shadow processor on the
 * shared runner. After that, client text and binary input go to that same runner.
 */
package com.privitra.websocket.handler;

import com.privitra.JoinException;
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

/**
 * Connect to a session
 */
public class JoinVncHandler extends  VncHandler {
	/**
	 * Runner of the joined session, shared with it; null until the handshake finds the session, so
	 * getParent, getRunner, getJoinMode and input handling depend on it.
	 */
	private VncRunner mainRunner;
	private Map<String, String> properties;
	/**
	 * Set by the first exit() call so that later calls return without calling super.exit() again.
	 */
	private boolean existed;

	public JoinVncHandler(){
		
	}
	
	@Override
	public SessionInformation getParent(){
		// Null before a successful handshake.
		if(mainRunner==null)
			return null;
		return mainRunner.getDataProcessor().getParent();
	}
	
	@Override
	public void processHandShake(String url, Map<String, String> properties) throws Exception{
		int features = LicenseManager.getFeatureFlags();
		// Zero feature flags allow shadowing; otherwise bit 0x100 must be set, e.g. 0x101 allows
		// and 0x001 refuses; the gateway config must also enable shadowing.
		boolean shadowing = (features==0 || (features & 0x100) > 0) && Config.getInstance().isShadowing() ;
		if(!shadowing)
			throw new AccessException("Shadowing is disabled.");
			
		this.properties = properties;
		ManagerInterface mgInterface = Config.getInstance().getPluginManager();
		if(mgInterface != null){
			ShadowingInterface plugin = mgInterface.getShadowingPlugin();
			if(plugin!=null){
				// The plugin sees the session id and numeric id in the same map that this handler
				// keeps as its properties.
				properties.put("_PARAM_SESSION_ID", this.getSessionId());
				properties.put("_PARAM_NUMERIC_ID", String.valueOf(this.numericId));
				plugin.onHandshake(properties);
			}
		}	
		
		String id = properties.get("id");
		if(id==null){
			// A missing id closes the connection with code 1 and no message.
			out.close(1, null); 
			return;
		}
		
		ClientManager cm = ClientManager.getInstance();
		AbstractSessionHandler sh;
		// Ids of exactly nine characters, e.g. "123456789", are parsed as numeric ids; other
		// lengths are looked up as string ids, and a miss falls back to the join id lookup.
		if(id.length()==9)//numeric id
			sh = (AbstractSessionHandler)cm.getSessionInfo(NumberUtil.parseInt(id));
		else
			sh = (AbstractSessionHandler)cm.getSessionInfo(id);
		
		if (sh==null) 
			sh = (AbstractSessionHandler)cm.getJoinedSessionByJoinId(id);

		// Without a target session or its runner, the client gets the session-not-found error
		// before the close.
		if (sh==null || sh.getRunner() == null) {
			out.sendMessage(new Message(2, Information.ERROR_SESSION_NOT_FOUND,  null));
			out.close(1, null);
			return;
		}

		cfg = (VncConfig)sh.getConfig();
		if(!sh.isJoinable() || !(cfg).shadowing)
			throw new AccessException("Shadowing is disabled on this session.");
		
		// Set on the joined session's own config object.
		cfg.autoReconnect = true;//do not exit the session
		mainRunner = (VncRunner)sh.getRunner();
		int joinMode = mainRunner.getJoinMode();
		// Any non-zero join mode makes the viewer read-only without control; mode 1 also
		// suppresses mouse moves.
		if(joinMode!=0){
			this.control  = false;
			readOnly = true;
			noMouseMove = joinMode == 1;
		}
		
		this.initGatewayChannel(properties.get("gwChannelName"));

		// With confirmation on, the main session decides and answers through allowJoin.
		if(Config.getInstance().isConfirmJoin()){
			mainRunner.getMainSession().requestJoin(this);
		}
		else
			this.join();
	}
	
	private void join() throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeySpecException, SignatureException, URISyntaxException,
			JoinException, ClientException {
		// Read again here because join() can run later, from allowJoin.
		int joinMode = mainRunner.getJoinMode();
		if(joinMode!=0){
			this.control  = false;
			readOnly = true;
			noMouseMove = joinMode == 1;
		}
		
		// The client gets session info and player info before the handler is added as a shadow
		// processor and the join ack is sent.
		this.sendSessionInfo(false);
		
		this.sendPlayInfo();

		overrideConfigByLicense(LicenseManager.getLicense());
		
		dataProcess = (VncDataProcessor)mainRunner.getDataProcessor();
		// This is the joined runner's data processor, so the type is set on the processor it
		// shares with the main session.
		dataProcess.type = 1;
		mainRunner.addShadowProcessor(this);

		out.send(VncRunner.getJoinAck());
	}
	
	@Override
	public void exit(){
		if(existed)
			return;
		existed = true;
		super.exit();
	}

	@Override
	public void onText(String str) throws Exception {
		processClientTextInput(mainRunner, str);		
	}

	@Override
	public void onBinaryReceived(byte[] data) throws Exception {
		processClientBinaryInput(mainRunner, data);
	}
	
	@Override
	public Map<String, String> getProperties(){
		return properties;
	}
	
	/**
	 * When there is no input user to send  the player info
	 */
	public void sendPlayInfo(){
		try {
			// Reply is the "3D" prefix followed by player JSON built from the joined session's
			// config, marked as not a player.
			out.send(new StringBuilder(64)
			.append("3D")
			.append("{\"type\":0,\"width\":").append(cfg.width)
			.append(",\"height\":").append(cfg.height)
			.append(",\"color\":").append(cfg.server_bpp)
			.append(",\"server\":\"").append(cfg.server)
			.append("\",\"trackCursorLocally\":").append(cfg.trackCursorLocally)
			.append(",\"ignoreCursor\":").append(cfg.ignoreCursor)
			.append(",\"isPlayer\": false}")
			
			.toString()
			);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public int getJoinMode(){
		return mainRunner.getJoinMode();
	}
	
	@Override
	public void requestControl() throws IOException{
		// The request goes to whichever session is currently in control; when none is, nothing is
		// sent.
		SessionInformation paraent = this.mainRunner.getSessionInControl();
		if(paraent!=null){
			paraent.requestControl(this);
		}
	}

	@Override
	public Runner getRunner() {
		return mainRunner;
	}
	
	@Override
	protected String getExtraJson(){
		SessionInformation parent;
		// Gives a "jointo" fragment with the controlling session's id, or null when no runner or
		// no session is in control.
		if(this.mainRunner!=null && (parent = this.mainRunner.getSessionInControl())!=null){
			return new StringBuilder()
			.append("\"jointo\": \"")
			.append(parent.getSessionId()).append("\"")
			.toString()
			;
		}
		return null;
		
	}

	@Override
	public void allowJoin(boolean allow) throws Exception {
		// A refusal shows the refused message and calls super.exit() directly, leaving the existed
		// flag false.
		if(allow)
			this.join();
		else{
			showMessage(new Message(0, Information.INFO_JOIN_REFUSED,  null));
			super.exit();
		}
	}
	
	@Override
	public boolean isJoinedSession(){
		return true;
	}
}
