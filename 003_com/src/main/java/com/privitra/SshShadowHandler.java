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

/**
 * Lets a second WebSocket client watch, and possibly control, a running SSH session.
 * processHandShake checks the license and gateway settings, finds the source handler by id, takes
 * its SSHConfig and runner, and opens channels. Shadowing then starts at once or after the main
 * session approves through allowJoin. startShadowing attaches an SSHDataProcessor to the source
 * runner so that terminal output reaches this client. Client frames are passed to that runner, and
 * exit detaches the processor once.
 */
public final class SshShadowHandler extends SshHandler implements DataProcessListener{
	
	private SSHRunner sshRunner;
	private Map<String, String> handshakeParams;
	private boolean exited;
	 
	@Override
	public final SessionInformation getParent() {
		if(sshRunner == null){
			return null;
		}
		return sshRunner.getDataProcessor().sessionInfo;
	}
	
	@Override
	public final void processHandShake(String host, Map<String, String> handshakeParams) throws Exception {
		
		int licenseLevel = LicenseManager.getLicenseLevel();
		// Shadowing is licensed when the level is 0 or has bit 0x100 set: 0x100 & 0x100 passes,
		// and 0x002 & 0x100 = 0 is rejected.
		boolean licensed = licenseLevel == 0 || (licenseLevel & 0x100) > 0;
		
		if(!licensed || !Config.getInstance().isShadowing()){
			throw new AccessException("Shadowing is disabled.");
		}
		
		// The map is stored before the plugin adds the session and numeric ids, and those entries
		// also show through getProperties.
		this.handshakeParams = handshakeParams;
		
		final ManagerInterface plugin = Config.getInstance().getPluginManager();
		if(plugin != null){
			ShadowingInterface  shadow = plugin.getShadowingPlugin();
			if(shadow != null){
				handshakeParams.put("_PARAM_SESSION_ID", getSessionId());
				handshakeParams.put("_PARAM_NUMERIC_ID", String.valueOf(numericId));
				shadow.onHandshake(handshakeParams);
			}
		}
				
		String joinId = handshakeParams.get("id");
		
		if(joinId == null){
			
			out.close(1, null);
			// A missing id only closes the socket and returns, with no exception.
			return;
		}
		
		ClientManager mgr = ClientManager.getInstance();
		
		AbstractSessionHandler jointFrom;
		
		// Nine characters are parsed as a numeric PIN, so "000012345" becomes 12345. Nine
		// characters that are not all digits throw NumberFormatException. Other lengths are looked
		// up as session ids.
		if(joinId.length() == 9){//numeric id
			final int pinNumber = Integer.parseInt(joinId);
			jointFrom = (AbstractSessionHandler)mgr.getSessionInfo(pinNumber);
		}else{
			//session id
			jointFrom = (AbstractSessionHandler)mgr.getSessionInfo(joinId);
		}
		
		if(jointFrom == null || jointFrom.getRunner() == null){
			
			out.sendMessage(new Message(2, Information.ERROR_SESSION_NOT_FOUND, null));
			out.close(1, null);
			
		}else if(!jointFrom.isJoinable() || !((SSHConfig)jointFrom.getConfig()).shadowing){
			
			throw new AccessException("Shadowing is disabled on this session.");
		}else{
			this.config = (SSHConfig)jointFrom.getConfig();
			
			config.autoReconnect = true;
			
			sshRunner = (SSHRunner)jointFrom.getRunner();

			final String name = handshakeParams.get("gwChannelName");
			
			openChannels(name);
			
			// When confirmation is required, startShadowing waits for allowJoin(true). Refusal
			// shows a message and calls super.exit.
			if(Config.getInstance().isConfirmJoin()){
				
				sshRunner.getMainSession().requestJoin(this);
				
			}else{
				startShadowing();
			}
		}
	}
	
	/**
	 * Unlike the handshake checks, the join-mode flags are set here, so they apply only once the
	 * join is approved. Mode 1 leaves this viewer without control.
	 */
	private final void startShadowing() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, SignatureException, URISyntaxException, ProtocolException2{
		
		if(sshRunner.getJoinMode() == 1){
			this.controlGiven = false;
			this.shadowed = true;
		}
		sendSshFlag(true);
		
		super.sendLicenseFeatures(LicenseManager.loadDefaultLicense());
		
		String binary = handshakeParams.get("binary");
		// Text mode is used unless isTrue accepts the binary parameter.
		boolean isText = !isTrue(binary);
		
		dataProcessor = new SSHDataProcessor(out, isText);
		dataProcessor.setListener(this);		
		dataProcessor.type = 1;
		dataProcessor.sessionInfo = this;
		
		sshRunner.addShadowProcessor(dataProcessor);
	}
	
	@Override
	public final synchronized void exit() {
		
		if(exited){
			return;
		}
		this.exited = true;
		
		if(sshRunner != null){
			// If this viewer holds control, control returns to the main session before the
			// processor is removed. A failure is printed and cleanup goes on.
			if(controlGiven){
				try {
					sshRunner.getMainSession().giveControl();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		
			sshRunner.removeShadowProcessor(dataProcessor);
		
		}
		
		super.exit();
	}

	@Override
	public final void onText(String msg) throws Exception {
		handleCommand(sshRunner, msg);
	}

	@Override
	public final void onBinaryReceived(byte[] bytes) throws Exception {
		// Raw client bytes go straight to the source runner, and the null-safe checks used
		// elsewhere are not applied here.
		sshRunner.sendResponse(bytes);
	}

	@Override
	public final Map<String, String> getProperties(){
		return handshakeParams;
	}
	
	@Override
	public final void beforeConnect() {
		try{
			// Sends the source terminal's size, server and font size as a "3D"-tagged JSON object,
			// for example 3D{"type":0,"width":80,...,"fontSize":14}.
			String status = "3D{\"type\":0"
					+ ",\"width\":" + config.width 
					+ ",\"height\":" + config.height 							
					+ ",\"server\":\"" + config.server + "\""
					+ ",\"isPlayer\": false"
					+ ", \"fontSize\":"
					+ config.fontSize
					+ "}";
			
			out.send(status);
		}catch(IOException e){
			e.printStackTrace();
		}
		
	}

	@Override
	public final int getJoinMode(){
		return sshRunner.getJoinMode();
	}
	
	@Override
	public final void giveControlBack() throws IOException {
		final SessionInformation conn = sshRunner.getSessionInControl();
		if(conn != null){
			conn.requestControl(this);
		}
	}
	
	@Override
	protected final Runner getRunner() {
		return sshRunner;
	}
	
	@Override
	public final void onClose() {
		
	}
	
	@Override
	protected final String getExtraJsonFields(){
		if(sshRunner != null){
			final SessionInformation conn = sshRunner.getSessionInControl();
			if(conn != null){
				// Returns a bare fragment such as "jointo": "abc" naming the controlling session,
				// or null.
				return "\"jointo\": \"" + conn.getSessionId() + "\"";
			}
		}
		return null;
	}

	/**
	 * A refusal uses super.exit, so this class's exit cleanup and exited flag are skipped.
	 */
	@Override
	public final void allowJoin(boolean allow) throws Exception {
		if(allow){
			startShadowing();
		}else{
			showMessage(new Message(0, Information.INFO_JOIN_REFUSED, null));
			super.exit();
		}
	}
}
