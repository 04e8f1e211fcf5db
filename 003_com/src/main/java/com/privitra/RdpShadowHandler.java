/*
 * Lets a second WebSocket client watch, and possibly control, a running RDP session.
 * processHandShake checks the license and gateway settings, finds the source handler by id, takes
 * its config and opens channels. Shadowing then starts at once, or only after the main session
 * answers through allowJoin. startShadowing attaches a relay processor to the source RdpRunner so
 * that its output reaches this client, and incoming frames go to that runner. exit detaches the
 * processor and returns control, once only.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.ShadowingInterface;
import com.privitra.license.License;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.DataProcessListener;
import com.privitra.websocket.handler.AccessException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

import net.renvatec.rdp.interfaces.RdpConfig;

public final class RdpShadowHandler extends RdpWebSocketHandler implements DataProcessListener{
	
	private RdpRunner sourceSession;
	private Map<String, String> handshakeParams;
	private boolean exited;
	 
	@Override
	public final SessionInformation getParent() {
		if(sourceSession == null){
			return null;
		}
		return sourceSession.getDataProcessor().sessionInfo;
	}
	
	@Override
	public final void processHandShake(String host, Map<String, String> handshakeParams) throws Exception {
		
		int licenseLevel = LicenseManager.getLicenseLevel();
		// Shadowing is licensed when the level is 0 or has bit 0x100 set: 0x101 & 0x100 = 0x100
		// passes, and 0x001 & 0x100 = 0 is rejected.
		boolean licensed = licenseLevel == 0 || (licenseLevel & 0x100) > 0;
		
		if(!licensed || !Config.getInstance().isShadowing()){
			throw new AccessException("Shadowing is disabled.");
		}
		
		final ManagerInterface plugin = Config.getInstance().getPluginManager();
		if(plugin != null){
			ShadowingInterface  shadow = plugin.getShadowingPlugin();
			if(shadow != null){
				// The ids are put into the same map that is stored below and returned by
				// getProperties, so later readers see them too.
				handshakeParams.put("_PARAM_SESSION_ID", getSessionId());
				handshakeParams.put("_PARAM_NUMERIC_ID", String.valueOf(numericId));
				shadow.onHandshake(handshakeParams);
			}
		}
				
		this.handshakeParams = handshakeParams;
		
		String joinId = handshakeParams.get("id");
		
		if(joinId == null){
			
			out.close(1, null);
			throw new AccessException("Join id needed!");
		}
		
		ClientManager mgr = ClientManager.getInstance();
		
		RdpWebSocketHandler jointFrom;
		
		// Exactly nine characters are read as a numeric PIN, so "123456789" becomes 123456789, and
		// nine characters that are not all digits make parseInt throw. Any other length is looked
		// up as a session id.
		if(joinId.length() == 9){//numeric id
			final int pinNumber = Integer.parseInt(joinId);
			jointFrom = (RdpWebSocketHandler)mgr.getSessionInfo(pinNumber);
		}else{
			//session id
			jointFrom = (RdpWebSocketHandler)mgr.getSessionInfo(joinId);
		}
		
		// Unlike a missing id, these two rejections only show a message and close with code 1, and
		// the handshake returns normally.
		if(jointFrom == null || jointFrom.rdpClient == null){
			
			showMessage(new Message(2, Information.ERROR_SESSION_NOT_FOUND, null));
			out.close(1, null);
			
		}else if(!jointFrom.isJoinable() || !jointFrom.getRdpConfig().shadowing){
			
			showMessage("Shadowing is disabled on this session.");
			out.close(1, null);
			
		}else{
			this.rdpConfig = jointFrom.getRdpConfig();
			rdpConfig.autoReconnect = true;
			this.sourceSession = jointFrom.rdpClient;
			
			if(sourceSession.getJoinMode() == 1){
				this.controlGiven = false;
				this.shadowed = true;
			}

			final String name = handshakeParams.get("gwChannelName");
			
			openChannels(name);
			
			sendStatus(true);
			
			// With join confirmation on, shadowing waits: allowJoin(true) starts it later, and
			// allowJoin(false) refuses.
			if(Config.getInstance().isConfirmJoin()){
				
				sourceSession.getMainSession().requestJoin(this);
				
			}else{
				startShadowing();
			}
		}
	}
	
	/**
	 * Relies on sourceSession and handshakeParams from a successful handshake. Registering the
	 * processor is the last step, after the license is applied.
	 */
	private final void startShadowing() throws ClientException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, SignatureException, URISyntaxException, ProtocolException2{
		
		final License license = LicenseManager.loadDefaultLicense();
		
		super.applyLicense(license, new RdpConfig());
		
		String binary = handshakeParams.get("binary");
		
		// The flag is false only when the binary parameter is exactly "on"; a missing value or any
		// other value gives true.
		dataProcessor = new RelayProcessor(out, binary != null && "on".equals(binary) ? false : true);
		dataProcessor.setListener(this);		
		dataProcessor.type = 1;
		dataProcessor.sessionInfo = this;
		
		sourceSession.addShadowProcessor(dataProcessor);
	}
	
	@Override
	public final synchronized void exit() {
		
		if(exited){
			return;
		}
		this.exited = true;
		
		// A viewer holding control hands it back to the main session before its processor is
		// detached. A failure there is only printed, so cleanup still finishes.
		if(sourceSession != null){
			if(controlGiven){
				try {
					sourceSession.getMainSession().giveControl();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		
			sourceSession.removeShadowProcessor(dataProcessor);
		
		}
		
		super.exit();
	}

	@Override
	public final void onText(String msg) throws Exception {
		handleTextMessage(sourceSession, msg);
	}

	@Override
	public final void onBinaryReceived(byte[] bytes) throws Exception {
		handleBinaryMessage(sourceSession, bytes);
	}

	@Override
	protected final void handleSessionInfo(String json) {
		
	}
	
	@Override
	public final Map<String, String> getProperties(){
		return handshakeParams;
	}
	
	@Override
	public final void beforeConnect() {
		try{
			// Sends the source session's settings as a "3D"-tagged JSON object, for example
			// 3D{"type":0,"width":1024,...,"isPlayer": false}. A send error is only printed.
			String status = "3D{\"type\":0"
					+ ",\"width\":" + rdpConfig.width 
					+ ",\"height\":" + rdpConfig.height 							
					+ ",\"color\":" + rdpConfig.server_bpp
					+ ",\"server\":\"" + rdpConfig.server + "\""
					+ ",\"keyboard\":" + rdpConfig.keylayout
					+ ",\"mapDisk\":" + rdpConfig.mapDisk
					+ ",\"isRail\":" + rdpConfig.isRail					
					+ ",\"isPlayer\": false}";
			
			out.send(status);
		}catch(IOException e){
			e.printStackTrace();
		}
		
	}

	@Override
	public final int getJoinMode(){
		return sourceSession.getJoinMode();
	}
	
	@Override
	public final void giveControlBack() throws IOException {
		final SessionInformation conn = sourceSession.getSessionInControl();
		if(conn != null){
			conn.requestControl(this);
		}
	}
	
	@Override
	protected final RdpRunner getActiveClient() {
		return sourceSession;
	}
	
	@Override
	public final void onClose() {
		
	}
	
	@Override
	protected final String getExtraJson(){
		if(sourceSession != null){
			final SessionInformation conn = sourceSession.getSessionInControl();
			if(conn != null){
				// Returns a fragment with no braces, such as "jointo": "abc". It is null when
				// nothing is joined or no session holds control.
				return "\"jointo\": \"" + conn.getSessionId() + "\"";
			}
		}
		return null;
	}

	/**
	 * A refusal calls super.exit directly, which skips this class's cleanup because no processor
	 * was ever added.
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
