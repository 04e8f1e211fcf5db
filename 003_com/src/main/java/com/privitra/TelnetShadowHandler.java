/*
 * Lets a second WebSocket client watch, and possibly control, a running Telnet session.
 * processHandShake checks the license and gateway settings, finds the source handler by id, takes
 * its TelnetConfig and runner, and opens channels. Shadowing starts at once, or after approval
 * through allowJoin. startShadowing sends the session header and attaches a ForwardingProcessor to
 * the source runner so that its output reaches this client. Client frames go to that runner, and
 * exit removes the processor once.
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
import com.privitra.websocket.telnet.TelnetConfig;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Map;

public final class TelnetShadowHandler extends TelnetSessionHandler implements DataProcessListener{
	
	private TelnetRunner telnetRunner;
	private Map<String, String> handshakeParams;
	private boolean exited;
	 
	@Override
	public final SessionInformation getParent() {
		if(telnetRunner == null){
			return null;
		}
		return telnetRunner.getDataProcessor().sessionInfo;
	}
	
	@Override
	public final void processHandShake(String host, Map<String, String> handshakeParams) throws Exception {
		
		int licenseLevel = LicenseManager.getLicenseLevel();
		// Licensed means level 0 or bit 0x100 set: 0x180 & 0x100 = 0x100 passes, and 0x080 & 0x100
		// = 0 fails.
		boolean licensed = licenseLevel == 0 || (licenseLevel & 0x100) > 0;
		
		if(!licensed || !Config.getInstance().isShadowing()){
			throw new AccessException("Shadowing is disabled.");
		}
		
		// The map is kept before the plugin adds the session and numeric ids to it, so
		// getProperties returns those entries too.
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
			
			// With no id the socket is closed and the handshake simply returns.
			out.close(1, null);
			return;
		}
		
		ClientManager mgr = ClientManager.getInstance();
		
		AbstractSessionHandler jointFrom;
		
		// A nine-character id is parsed as a PIN, so "987654321" becomes 987654321. Non-digit
		// characters throw NumberFormatException. Any other length is treated as a session id.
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
			
		}else if(!jointFrom.isJoinable() || !((TelnetConfig)jointFrom.getConfig()).shadowing){
			
			throw new AccessException("Shadowing is disabled on this session.");
		}else{
			this.telnetConfig = (TelnetConfig)jointFrom.getConfig();
			
			telnetConfig.autoReconnect = true;
			
			telnetRunner = (TelnetRunner)jointFrom.getRunner();

			final String name = handshakeParams.get("gwChannelName");
			
			openChannels(name);
			
			// With confirmation on, nothing is attached until allowJoin(true) runs startShadowing.
			if(Config.getInstance().isConfirmJoin()){
				
				telnetRunner.getMainSession().requestJoin(this);
				
			}else{
				startShadowing();
			}
		}
	}
	
	/**
	 * The join-mode flags are set only after approval. Mode 1 gives this viewer no control and
	 * marks it shadowed. The processor is registered last.
	 */
	private final void startShadowing() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, SignatureException, URISyntaxException, ProtocolException2{
		
		if(telnetRunner.getJoinMode() == 1){
			this.controlGiven = false;
			this.shadowed = true;
		}
		sendSessionHeader();
		
		super.sendLicenseFeatures(LicenseManager.loadDefaultLicense());
		
		String binary = handshakeParams.get("binary");
		// The binary parameter switches the processor out of text mode only when isTrue accepts
		// it.
		boolean isText = !isTrue(binary);
		
		dataProcessor = new ForwardingProcessor(out, isText);
		dataProcessor.setListener(this);		
		dataProcessor.type = 1;
		dataProcessor.sessionInfo = this;
		
		telnetRunner.addShadowProcessor(dataProcessor);
	}
	
	@Override
	public final synchronized void exit() {
		
		if(exited){
			return;
		}
		this.exited = true;
		
		// Control held by this viewer goes back to the main session before detaching. An error
		// there is printed and does not stop cleanup.
		if(telnetRunner != null){
			if(controlGiven){
				try {
					telnetRunner.getMainSession().giveControl();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		
			telnetRunner.removeShadowProcessor(dataProcessor);
		
		}
		
		super.exit();
	}

	@Override
	public final void onText(String msg) throws Exception {
		handleCommand(telnetRunner, msg);
	}

	@Override
	public final void onBinaryReceived(byte[] bytes) throws Exception {
		// Client bytes are written directly to the source Telnet runner.
		telnetRunner.sendData(bytes);
	}

	@Override
	public final Map<String, String> getProperties(){
		return handshakeParams;
	}
	
	@Override
	public final void beforeConnect() {
		try{
			// Sends the terminal size, server and font size in a "3D"-tagged JSON object, for
			// example 3D{"type":0,"width":80,...,"fontSize":12}. Send errors are only printed.
			String status = "3D{\"type\":0"
					+ ",\"width\":" + telnetConfig.width 
					+ ",\"height\":" + telnetConfig.height 							
					+ ",\"server\":\"" + telnetConfig.server + "\""
					+ ",\"isPlayer\": false"
					+ ", \"fontSize\":"
					+ telnetConfig.fontSize
					+ "}";
			
			out.send(status);
		}catch(IOException e){
			e.printStackTrace();
		}
		
	}

	@Override
	public final int getJoinMode(){
		return telnetRunner.getJoinMode();
	}
	
	@Override
	public final void giveControlBack() throws IOException {
		final SessionInformation conn = telnetRunner.getSessionInControl();
		if(conn != null){
			conn.requestControl(this);
		}
	}
	
	@Override
	protected final Runner getRunner() {
		return telnetRunner;
	}
	
	@Override
	public final void onClose() {
		
	}
	
	@Override
	protected final String getExtraJsonFields(){
		if(telnetRunner != null){
			final SessionInformation conn = telnetRunner.getSessionInControl();
			if(conn != null){
				// Builds a brace-less fragment such as "jointo": "abc", or returns null when
				// nothing is joined or no session holds control.
				return "\"jointo\": \"" + conn.getSessionId() + "\"";
			}
		}
		return null;
	}

	/**
	 * Refusal calls super.exit, which bypasses this class's cleanup because startShadowing never
	 * ran.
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
