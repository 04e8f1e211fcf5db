/*
 * Bridges a browser WebSocket client to a VNC server session. processHandShake must run first: it
 * checks the license, lets an optional handshake plugin rewrite the client parameters, and
 * resolves a symlink or server entry into vncConfig. It then creates the VncDataProcessor and
 * starts the VncRunner that later text commands (onText) and binary frames (onBinaryReceived) are
 * routed to. exit tears the processor and runner down exactly once, and the JSON methods report
 * the session to other clients and management views.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.VncOption;
import com.privitra.gateway.plugin.HandshakeInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.license.License;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.tools.JSON;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.AccessException;
import com.privitra.websocket.vnc.VncConfig;
import com.privitra.websocket.vnc.VncParameter;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class VncSessionHandler extends AbstractSessionHandler {
	private static final Logger sessionLogger = Logger.getLogger(VncSessionHandler.class.getName());
	/**
	 * Stays null until processHandShake builds it, which is why the JSON methods fall back to an
	 * empty server name.
	 */
	protected VncConfig vncConfig;
	protected VncDataProcessor dataProcessor;
	private VncRunner dataHandler;
	
	/**
	 * Set by the first exit call so that later calls return at once; guarded by the synchronized
	 * exit.
	 */
	private boolean closed = false; 
	
	/**
	 * Sends the license's arg2 as four little-endian bytes, Base64-encoded behind the "3B" prefix;
	 * an arg2 of 0 is replaced, so it goes out as bytes ff ff ff 00.
	 */
	protected final void sendColorDepth(final License license) throws IOException{
		int lid = license.arg2;
		if (lid == 0){
			lid = 0xffffff;
		}
		final byte[] buf;
		DataUtil.setLittleEndian32(buf = new byte[4], 0, lid);
		out.send("3B" + Base64.encode(buf, 0, 4));
	}

	protected final void sendAudioStop() throws IOException{
		out.send("38" + sessionInfoJson(this, false));
	}

	/**
	 * True when exactly one of the two strings is null or both are set but unequal; for example,
	 * null and "x" gives true, and null and null gives false.
	 */
	private static boolean differs(final String src, final String dest) {
		if (src == null && dest == null) {
			return false;
		}

		if (src == null ? dest.equals(src) : src.equals(dest)) {
			return false;
		}
		return true;
	}
	
	@Override
	public void processHandShake(final String resourceId, 
			Map<String, String> clientInfo) throws Exception {
		// A null license means the handshake is abandoned without creating a processor or runner.
		License license = checkLicense();
		if (license == null) {
			return;
		}
		
		//Add system parameters into parameters
		clientInfo.put("_PARAM_SESSION_ID", getSessionId());
		clientInfo.put("_PARAM_NUMERIC_ID", String.valueOf(numericId));
		
		boolean sharePwdChanged = false;
		ManagerInterface pm;
		if ((pm = Config.getInstance().getPluginManager()) != null) {
			HandshakeInterface plugin;
			if ((plugin = pm.getHandshakePlugin()) != null) {
				String oldPwd = clientInfo.get("pwd");
				String oldShare = clientInfo.get("share");
				// The plugin may return a different map, so pwd and share are captured before the
				// call and compared after it; a change is later passed to the runner as
				// initPending.
				clientInfo = plugin.onHandshake(clientInfo);
				String newPwd = clientInfo.get("pwd");
				String newShare = clientInfo.get("share");
				sharePwdChanged = differs(oldPwd, newPwd) || differs(oldShare, newShare);
			}
		}
		
		sendAudioStop();
		
		//Parameters
		vncConfig = new VncConfig();
		VncParameter.toConfig(clientInfo, vncConfig, Config.getInstance());
		
		String symlink;
		// A symlink overrides the requested server with its resource id, but only if it exists, is
		// valid and, when it has a password, the client's pwd matches.
		if ((symlink = clientInfo.get("symlink")) != null) {
			int errcode = 0;
			SymLink sym;
			if ((sym = UserDataManager.getSymLinkList().getSymLink(symlink)) == null
				|| !sym.isValid()) {
				errcode = Information.ERROR_INVALID_SYMLINK;
			}
			else if (sym.getPassword() != null && !sym.getPassword().equals(clientInfo.get("pwd"))) {
				errcode = Information.ERROR_WRONG_SYMLINK_PWD;
			}
			
			if (errcode > 0) {
				showMessage(new Message(2, errcode, null));
				throw new Exception("code:" + errcode);
			}
			
			vncConfig.server = sym.getResourceId();
		}

		//Server
		connection = getServerData(vncConfig);
		sendColorDepth(license);
		
		// The session proceeds only if the client asked for binary or the socket reports binary
		// support; otherwise useJsBulk stays true and a ClientException ends the handshake.
		boolean useJsBulk = !isTrue(clientInfo.get("binary"));
		if (useJsBulk && out.supportBinary()){
			useJsBulk = false;
		}
		
		if (useJsBulk){
			throw new ClientException(
				"WebSocekt doesn't support binary data, please update your browser or use another one.");
		}

		dataProcessor = new VncDataProcessor(out, useJsBulk);
		dataProcessor.sessionInfo = this;
		// Recording metadata uses the server name, spareA and spareB as width and height, and the
		// pixel depth, with a .vncv suffix.
		if (vncConfig.recording > 0) {
			Map<String, String> recObj = new HashMap<>();
			recObj.put("name", vncConfig.server);
			recObj.put("width", String.valueOf(vncConfig.spareA));
			recObj.put("height", String.valueOf(vncConfig.spareB));
			recObj.put("color", String.valueOf(vncConfig.bitsPerPixel));
			recObj.put("namesuffix", ".vncv");
			recObj.put("filetag", "VNCV");	//Optional
			
			dataProcessor.initSessionRecording(recObj);
		}
		
		dataHandler = new VncRunner(dataProcessor, out, vncConfig);
		// Must be set before start so that the runner sees the plugin's pwd or share change from
		// its first step.
		dataHandler.initPending = sharePwdChanged;
		dataHandler.start();
	}

	/**
	 * Checks access to the configured server and applies the server's VNC options.
	 */
	private Connection getServerData(final VncConfig config) throws Exception {
		ServerListInterface serverList;
		if ((serverList = UserDataManager.getServerList()) == null) {
			return null;
		}
		
		if (!serverList.isAllowed(config.server)) {
			sessionLogger.warning("Access to " + config.server + " is not blocked. @" + getSessionId());
			showMessage(new Message(2, Information.ERROR_ACCESS_RIGHT, null));
			out.close(1, null);
			throw new Exception("code:" + Information.ERROR_ACCESS_RIGHT);
		}
		
		Connection conn;
		if ((conn = serverList.getConnectionByIdOrServer(config.server)) == null) {
			return null;
		}
		
		if (conn.server != null) {
			config.server = conn.server;
		}
		
		VncOption vnc;
		if ((vnc = conn.vnc) != null) {
			vnc.assignConfig(config);
		}
		return conn;
	}
	
	@Override
	public void onText(String text) throws Exception {
		handleCommand(dataHandler, text);
	}

	@Override
	public void onBinaryReceived(byte[] rawData) throws Exception {
		dataHandler.handleData(rawData);
	}
	
	/**
	 * The first two characters are a hex function id and the rest are parameters; for example,
	 * "8e2" gives id 0x8e with params "2", which calls giveControlBack.
	 */
	protected final void handleCommand(final VncRunner dataHandler,
			final String cmd) throws IOException, AccessException{
		final int functionId = Integer.parseInt(cmd.substring(0, 2), 16);
		
		// While shadowed, only 0x8e commands get through; everything is ignored until a runner
		// exists.
		if (dataHandler == null || (shadowed && functionId != 0x8e)){
			return;
		}
		
		final String params = cmd.substring(2);
		switch (functionId) {
			case 0x85: {
				onClientDisconnected();
				exit();
				break;
			}
			case 0x88: {
				VncRunner handler = dataHandler;
				if (handler.connected
					&& handler.connection != null) {
					// Only sub-command '3' is handled: it clears the pending auth challenge value,
					// and only while the runner is connected.
					switch (params.charAt(0)){
					case '3':	handler.connection.authChallenge.pendingValue = null; break;
					}
				}
				break;
			}
			case 0x8e:
			{
				switch (params.charAt(0)){
				case '1':	setJoinMode(Integer.parseInt(params.substring(1))); break;
				case '2':	giveControlBack(); break;
				case '3':	refuseControlOf(Integer.parseInt(params.substring(1))); break;
				case '4':	
					// Uses the field rather than the parameter, so it does nothing once exit has
					// cleared the runner.
					if (this.dataHandler != null) {
						this.dataHandler.giveControl(Integer.parseInt(params.substring(1)), true); 
					}
					break;
				case '6':	dispatchMessage(params.substring(1)); break;
				case '8':{
					String msg = params.substring(1);
					this.dataHandler.broadcast(msg);
					break;
				}
				case 'A':	handleJoinCommand(params.substring(1)); break;
				}
				break;
			}
			case 0x87:{
				// The first 0x87 command records the user agent; any later one that differs ends
				// the session.
				if (userAgent == null){
					userAgent = params;
					sessionLogger.info("Session agent:" + getSessionId()
						+ " user agent:" + params);
				}
				else 
				{
					if (!userAgent.equals(params)) {
						sessionLogger.severe("Session terminated:" + getSessionId() 
							+ ", unmatched user agents, expected:" + userAgent
							+ " actual:" + params + ", client connection is terminated");
						exit();
					}
				}
				break;
			}
		}
	}

	/**
	 * Without a tab, the text goes to every other session in the group. A leading tab drops the
	 * message. Otherwise "hello\t12;abc" sends "hello" to sessions 12 and abc.
	 */
	@Override
	protected final void dispatchMessage(String data) throws IOException {
		int startIndex;
		if ((startIndex = data.indexOf("\t")) == -1) {
			List<SessionInformation> group = getSessionGroup();
			group.remove(this);
			
			int len, i;
			for (i = 0, len = group.size(); i < len; i++) {
				group.get(i).showMessage(data);
			}
			
			return;
		}
		else if (startIndex == 0) {
			return;
		}
		
		//Send message to specific sessions
		String ids = data.substring(startIndex+1);
		String[] targetSessions = ids.split(";");
		notifyClients(data.substring(0, startIndex), targetSessions);
	}

	@Override
	protected final void notifyClients(String msg, String[] sessions) throws IOException{
		int len;
		if ((len = sessions.length) == 0){
			return;
		}
		
		ClientManager mgr = ClientManager.getInstance();
		for (String sessionId: sessions) {
			// Empty ids, such as the one produced by a leading ';', are skipped.
			if (sessionId.length() == 0) {
				continue;
			}
			
			SessionInformation info;
			// Numeric ids are looked up as numeric session ids; anything that fails to parse is
			// tried as a string session id. Unknown sessions are ignored.
			try {
				info = mgr.getSessionInfo(Integer.parseInt(sessionId));
			}
			catch (NumberFormatException e) {
				info = mgr.getSessionInfo(sessionId);
			}
			
			if (info != null) {
				info.showMessage(msg);
			}
		}
	}

	@Override
	public synchronized void exit() {
		if (closed) {
			return;
		}
		closed = true;
		sessionLogger.info("---- handler exist:" + closed + " hash:" + this.hashCode());

		// The processor is closed before super.exit and the runner after it; both references are
		// nulled so that later lookups see no active session.
		if (dataProcessor != null) {
			dataProcessor.close();
			dataProcessor = null;
		}
		
		super.exit();
		if (dataHandler != null) {
			dataHandler.exit();
			dataHandler = null;
		}
	}

	@Override
	public User getUser() {
		// Returns a new User built from the connection's ip and agent only; password and cookie
		// are always null.
		User guest = new User();
		guest.ip = userIp;
		guest.agent = userAgent;
		guest.password = null;
		guest.cookie = null;
		return guest;
	}

	@Override
	public String getRecordingFile() {
		if (dataProcessor == null) {
			sessionLogger.warning("Can not get recording file: DataProcessor is not initiated");
			return null;
		}
		
		return dataProcessor.getRecordingFile();
	}

	@Override
	protected Runner getRunner() {
		return dataHandler;
	}

	@Override
	public int getSessioinType() {
		return 1;
	}

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		json.append("{\"id\":\"");
		json.append(getSessionId());
		String server = vncConfig == null || vncConfig.server == null ? "" : vncConfig.server;
		json.append("\",\"server\":\"");
		json.append(server);
		json.append("\",\"clientIp\":\"");
		json.append(userIp);
		json.append("\",\"clientAgent\":\"");
		json.append(JSON.escape(userAgent));
		json.append("\",\"startTime\":\"");
		json.append(new Date(startTime).toString());
		json.append("\",\"numericId\":");
		json.append(getNumericId());
		String user = "";
		String domain = "";
		json.append(",\"user\":\"");
		json.append(user);
		json.append("\",\"domain\":\"");
		json.append(domain);
		int parentId = 0;
		json.append("\",\"hostId\":");
		json.append(parentId);
		json.append(",\"startTime2\":");
		json.append(startTime);
		
		String ext;
		// Subclasses can add fields through getExtraJsonFields; they must return comma-separated
		// members without braces, since a comma is inserted before them here.
		if ((ext = getExtraJsonFields()) != null && ext.length() > 0){
			json.append(',');
			json.append(ext);
		}
		json.append("}");
		
		return json.toString();
	}

	@Override
	public final String getSessionTypeName() {
		StringBuilder json = new StringBuilder();
		json.append("[\"");
		json.append(getSessionId());
		String server = vncConfig == null || vncConfig.server == null ? "" : vncConfig.server;
		json.append("\",\"");
		json.append(server);
		json.append("\",\"");
		json.append(userIp);
		json.append("\",\"");
		json.append(JSON.escape(userAgent));
		json.append("\",\"");
		json.append(new Date(startTime).toString());
		json.append("\",");
		json.append(getNumericId());
		String user = "";
		String domain = "";
		json.append(",\"");
		json.append(user);
		json.append("\",\"");
		json.append(domain);
		SessionInformation parent = getParent();
		String parentId = parent == null ? "" : parent.getSessionId();
		json.append("\",\"");
		json.append(parentId);
		json.append("\",\"");
		json.append("RFB");
		json.append("\"]");
		
		return json.toString();
	}

	/**
	 * The hook used by toJson; null or empty adds nothing.
	 */
	protected String getExtraJsonFields() {
		return null;
	}

	@Override
	public final ProtocolSession getProtocolSession() {
		// Requires the runner created by processHandShake; before the handshake or after exit,
		// dataHandler is null.
		return dataHandler.connection.authChallenge;
	}

	@Override
	public SessionConfig getConfig() {
		return vncConfig;
	}
}
