/*
 * Connects one browser WebSocket to one RDP client session. processHandShake builds an RdpConfig
 * from the handshake parameters (a remote-assistance invitation, user checks, a symlink, the
 * server list and license bits), then either starts a new RdpRunner or takes one from RunnerPool.
 * After that, onText and onBinaryReceived decode messages whose leading type picks an action. Most
 * actions forward input, clipboard, RemoteApp or channel traffic to the runner in rdpClient and
 * echo mouse input to the RelayProcessor. The handshake must run first, because it sets rdpConfig,
 * rdpClient, dataProcessor and the channel tables that the handlers read. exit runs once and
 * either parks the runner in the pool or ends it.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.InputInterface;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.client.SessionSaveInfo;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.RdpOption;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.gateway.plugin.AbstractGatewayChannel;
import com.privitra.gateway.plugin.HandshakeInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.RemoteAppInterface;
import com.privitra.gateway.plugin.SessionInterface;
import com.privitra.http.HttpTool;
import com.privitra.license.License;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.tools.ExeRunner;
import com.privitra.tools.JSON;
import com.privitra.tools.SimpleTokenizer;
import com.privitra.tools.file.FileTool;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.general.RunnerPool;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.RdpParameter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.mcs.DeviceInfo;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.rdp.interfaces.SessionInfo;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * Holds the state for one connection. It also acts as the document callback: the handshake sets it
 * as rdpConfig.fileCallback, so the runner can hand printed files to onDocumentReady.
 */
public class RdpWebSocketHandler extends AbstractSessionHandler implements DocumentListener{
	/**
	 * The runner that every input handler targets. It stays null until the handshake sets it. exit
	 * sets it back to null only when the session is not being saved.
	 */
	protected RdpRunner rdpClient;
	/**
	 * Named virtual channels built from the "channelName" parameter. Binary type 143 looks
	 * channels up here by name.
	 */
	private ChannelSet channelManager;
	protected RdpConfig rdpConfig;
	/**
	 * Writes session output to out and can record the session. exit closes it and sets it to null,
	 * so code that runs after exit must allow for null.
	 */
	protected RelayProcessor dataProcessor;
	private static final Logger logger2 = Logger.getLogger(RdpWebSocketHandler.class.getName());
	/**
	 * Set only on the invitation path of the handshake. In every other case it stays null.
	 */
	private ChatChannel chatChannel;
	/**
	 * Built at most once, from the "dvcChannels" parameter. It is shared with the runner as
	 * echoChannelTable and receives binary type 64 and touch contact lists.
	 */
	private ChannelTable dynamicChannel;
	/**
	 * Guards exit so that the saving and teardown steps run a single time, even when exit is
	 * called again, for example from the disconnect status.
	 */
	private boolean exited = false;
	public RdpWebSocketHandler(){
	}
	
	/**
	 * Hook through which the handlers reach the runner that is in use. Subclasses can return a
	 * different one.
	 */
	protected RdpRunner getActiveClient(){
		return rdpClient;
	}
	
	/**
	 * If a runner already exists, it is asked to reconnect at the new size and is returned.
	 * Otherwise a new runner is built from rdpConfig, tagged with this session id and started.
	 * Either way the caller gets the runner now held in rdpClient.
	 */
	private InputInterface connectClient(int width, int height){
		if(rdpClient != null){
			rdpClient.reconnect(width, height);
			return rdpClient;
		}
		rdpClient = new RdpRunner(rdpConfig, out);
		rdpClient.sessionId = getSessionId();
		rdpClient.start();
		return rdpClient;
	}
	

	/**
	 * Sends the session state to the browser as "38" followed by the JSON from sessionInfoJson.
	 * The flag is passed through to that JSON; the handshake passes false.
	 */
	protected final void sendStatus(boolean disableJoin) throws IOException{
		final StringBuilder sb = new StringBuilder();
		sb.append("38");
		final String sessionInfo = AbstractSessionHandler.sessionInfoJson(this, disableJoin);
		sb.append(sessionInfo);
		out.send(sb.toString());
	}

	/**
	 * Turns the handshake map into a running RDP connection. The steps, in order: license check,
	 * remote-assistance or user checks, symlink, server-list rules, credential fill-in, license
	 * bits, recording, and then picking a new or pooled runner. Every rejection shows a coded
	 * message to the client and then throws "code:<n>". A missing license returns quietly instead.
	 */
	@Override
	public void processHandShake(String sessionId, Map<String,String> initialParam) throws Exception {
		logger2.info("Starting RDP handshake...");
		// Keeps the map as the client sent it, before a plugin has the chance to replace it.
		properties = initialParam;
		License license = checkLicense();
		if(license == null){
			return;
		}
		// These keys are removed from the client's map, so sessionRecord and __record_name are
		// read later only if the handshake plugin puts them back.
		initialParam.remove("sessionRecord");
		initialParam.remove("disks");
		initialParam.remove("__record_name");
		// When the output cannot carry binary frames, the client's "binary" request is dropped.
		if(!out.supportBinary()){
			initialParam.remove("binary");
		}
		// The session ids are added here so that the handshake plugin can see them.
		initialParam.put("_PARAM_SESSION_ID", getSessionId());
		initialParam.put("_PARAM_NUMERIC_ID", String.valueOf(numericId));
		ManagerInterface managerInstance = Config.getInstance().getPluginManager();
		if(managerInstance != null) {
			final HandshakeInterface handshakeInterface =  managerInstance.getHandshakePlugin();
			if(handshakeInterface != null) {
				// The plugin may return a different map. Every later read uses the returned map.
				initialParam = handshakeInterface.onHandshake(initialParam);
			}
		}
		final String invitation = initialParam.get("invitation");
		// An empty invitation string counts as no invitation, and the normal server path is taken.
		final boolean invitationProvided = invitation != null && invitation.length() > 0 ;
		final String symlink = initialParam.get("symlink");
		// Each handshake starts from a fresh config. The pooled path may replace it later.
		rdpConfig = new RdpConfig();
		if(invitationProvided){
			if(!Config.getInstance().isRemoteAssistance()){
				throw new ClientException("Remote Assistance is disable.");
			}
			if(channelGroup == null){
				channelGroup = new ChannelRegistry();
			}
			// An assistance session starts without control handed over.
			controlGiven = false;
			final AssistanceTicket ticket = new AssistanceTicket();
			rdpConfig.assistance = ticket;
			String expertPwd = null;
			expertPwd = initialParam.get("pwd");
			if(expertPwd == null){
				expertPwd = "";
			}
			// The expert password and the ticket password both come from "pwd", and both are an
			// empty string when "pwd" is absent.
			ticket.expertPassword = expertPwd;
			ticket.password = expertPwd;
			// The search for the user name starts at offset 40. The value found for LHTICKET is
			// not kept, and the RCTICKET search then starts at ticket.position + 1.
			ticket.userName = ticket.findValue(invitation, "USERNAME", 40);
			ticket.findValue(invitation, "LHTICKET", ticket.position + 1);
			ticket.rcTicket = ticket.findValue(invitation, "RCTICKET", ticket.position + 1);
			ticket.ticketType = 1;
			if(ticket.rcTicket != null){
				// The rcTicket value is split on commas. Field 2 holds a list of "host:port"
				// entries separated by semicolons, and field 4 holds the ticket id. For example,
				// "a,b,h1:49152;h2:49153,d,X" gives two addresses and the id "X".
				final String[] fields = ticket.rcTicket.split(",");
				final String[] addressList = fields[2].split(";");
				final int count = addressList.length;
				ticket.addresses = new AssistanceAddress[count];
				for(int i = 0; i < count; i++){
					final String address = addressList[i];
					final int colon = address.indexOf(":");
					// The host is the text before the first colon and the port is the text after
					// it. An entry with no colon makes substring throw, and the handshake fails.
					ticket.addresses[i] = new AssistanceAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
				}
				ticket.rcTicketId = fields[4];
				// these attributes are read but their values are not kept
				"1".equals(ticket.findValue(invitation, "RCTICKETENCRYPTED", ticket.position + 1));
				// These values are discarded, but a missing or non-numeric value still throws
				// NumberFormatException and stops the handshake.
				Long.parseLong(ticket.findValue(invitation, "DtStart", 0));
				Integer.parseInt(ticket.findValue(invitation, "DtLength", 0));
				ticket.passStub = ticket.findValue(invitation, "PassStub", 0);
				Integer.parseInt(ticket.findValue(invitation, "L", 0));
			}else{
				// The second ticket format must contain "<E>". Otherwise the handshake fails here.
				if(invitation.indexOf("<E>") == -1){
					throw new RuntimeException("No LHTICKET or RCTICKET found");
				}
				ticket.findValue(invitation, "KH", 0);
				ticket.id = ticket.findValue(invitation, "ID", 0);
				final ArrayList<AssistanceAddress> list = new ArrayList<AssistanceAddress>();
				String port;
				// Each "P" value found is paired with the next "N" value, both searched from
				// ticket.position. The loop ends when no further "P" is found, so
				// "P=1,N=a,P=2,N=b" gives two addresses.
				while((port = ticket.findValue(invitation, "P", ticket.position)) != null){
					final String host = ticket.findValue(invitation, "N", ticket.position);
					list.add(new AssistanceAddress(host, Integer.parseInt(port)));
				}
				ticket.addresses = list.toArray(new AssistanceAddress[list.size()]);
				ticket.ticketType = 2;
			}
			// The connection goes to the first address. An empty address list makes this index
			// throw.
			rdpConfig.server = ticket.addresses[0].host;
			rdpConfig.port = ticket.addresses[0].port;
			// The chat channel is registered in channelGroup so that binary type 28 frames named
			// "C_H_A_T" reach it.
			ticket.controlHandler = new ControlHandler(this);
			chatChannel = new ChatChannel();
			chatChannel.setOutput(out);
			chatChannel.open();
			channelGroup.registerChannel(chatChannel);
		}else{
			final String server = initialParam.get("server");
			final UserListInterface ui = UserDataManager.getUserList();
			// Login is required only when a user list exists with users in it and no symlink was
			// given. A symlink handshake skips the account check.
			if(ui != null && ui.hasUsers() && symlink == null){
				final String account = initialParam.get("account");
				if(account == null || account.length() <= 0){
					logger2.warning("User need to log in first @"+getSessionId());
					showMessage(new Message(2, Information.INFO_LOGIN, null));
					throw new Exception("code:"+Information.INFO_LOGIN);
				}
				user = ui.getUserByName(account);
				if(user == null){
					logger2.warning("User not found: " + account +" @"+getSessionId());
					showMessage(new Message(2, Information.ERROR_INVALID_USER, null));
					throw new Exception("code:"+Information.ERROR_INVALID_USER);
				}else{
					// The user must be allowed for this session value, server and client IP. After
					// that, an expired user session is rejected.
					if(!user.verifyUser(initialParam.get("session"), server, userIp)){
						logger2.warning("User is not allowed to access: " + server +" @"+getSessionId());
						showMessage(new Message(2, Information.ERROR_ACCESS_RIGHT, null));
						throw new Exception("code:"+Information.ERROR_ACCESS_RIGHT);
					}else if(user.isSessionTimeout()){
						logger2.warning("User session time out:" + user.name + " @"+getSessionId());
						showMessage(new Message(2, Information.ERROR_SESSIONTIMEOUT, null));
						throw new Exception("code:"+Information.ERROR_SESSIONTIMEOUT);
					}else{
						// The agent is taken from the user record, so a later type 135 message
						// must match it or the connection ends.
						userAgent = user.agent;
					}
				}
			}
			RdpParameter.toConfig(initialParam, rdpConfig, Config.getInstance());
		}
		SymLink sl = null;
		// A symlink must exist, be valid and, when it has a password, match "pwd" exactly. A
		// missing "pwd" never matches a set password. On success, the server becomes the symlink's
		// resource id.
		if(symlink != null){
			int code = 0;
			sl = UserDataManager.getSymLinkList().getSymLink(symlink);
			if(sl == null || !sl.isValid()){
				code = Information.ERROR_INVALID_SYMLINK;
			}else{
				if(sl.getPassword() != null){
					if(!sl.getPassword().equals(initialParam.get("pwd"))){
						code = Information.ERROR_WRONG_SYMLINK_PWD;
					}
				}
			}
			if(code > 0){
				showMessage(new Message(2, code, null));
				throw new Exception("code:"+code);
			}else{
				rdpConfig.server = sl.getResourceId();
			}
		}
		// Only a logged-in user whose credentials may be transferred allows server settings and
		// user credentials to fill the config.
		boolean allowReset = this.user != null && this.user.isTransferCredential();
		final ServerListInterface serverList = UserDataManager.getServerList();
		Connection ce = null;
		if(serverList != null){
			// Servers missing from the server list's allowed set are rejected. The socket is
			// closed before the exception is thrown.
			if(!serverList.isAllowed(rdpConfig.server)){
				logger2.warning("Access to " + rdpConfig.server + " is not blocked. @"+getSessionId());
				showMessage(new Message(2, Information.ERROR_ACCESS_RIGHT, null));
				out.close(1, null);
				throw new Exception("code:"+Information.ERROR_ACCESS_RIGHT);
			}
			// The server value may be an id. A found entry replaces it with the real server
			// address and applies that entry's RDP options.
			final Connection found = serverList.getConnectionByIdOrServer(rdpConfig.server);
			if(found != null){
				if(found.server != null){
					rdpConfig.server = found.server;
				}
				final RdpOption rdp = found.rdp;
				if(rdp != null){
					// keep the client's keyboard layout over the server setting
					long keylayout = rdpConfig.keylayout;
					rdp.assignConfig(rdpConfig, allowReset);
					rdpConfig.keylayout = keylayout;
				}
				ce = found;
			}
		}
		// Remembers the matching server entry, which is null when the server list is absent or has
		// no entry.
		this.connection = ce;
		if(sl != null){
			String slParams = sl.getParameters();
			if(slParams != null){
				// Symlink parameters are applied last. Their server and port are removed first, so
				// the resource id set above is kept.
				Map<String,String> params = HttpTool.queryToMap(slParams);
				params.remove("server");
				params.remove("port");
				RdpParameter.toConfig(params, rdpConfig, Config.getInstance(), true);
			}
		}
		if(allowReset){
			// A blank username is filled from the user and split into domain parts. A blank
			// password, or the placeholder "***", is filled with the user's stored password.
			if(rdpConfig.username == null || rdpConfig.username.length() <= 0){
				rdpConfig.username = user.name;
				rdpConfig.parseDomain();
			}
			if(rdpConfig.password == null || rdpConfig.password.length() <= 0 || "***".equals(rdpConfig.password)){
				rdpConfig.password = user.getPassword();
			}
		}
		// Because this key was removed above, a recording level can come only from the handshake
		// plugin.
		final String sessionRecord = initialParam.get("sessionRecord");
		if(sessionRecord != null){
			rdpConfig.sessionRecord = Integer.parseInt(sessionRecord);
		}

		// Must run before the runner starts: it may switch off features in rdpConfig, and it sends
		// the final bits to the client.
		applyLicense(license, rdpConfig);

		sendStatus(false);
		if(rdpConfig.isRail) {
			logger2.info("Starting remoteApp, program="+rdpConfig.remoteProgram +" args="+rdpConfig.remoteArgs + " @"+getSessionId());
		}

		String tmpStr = initialParam.get("logId");
		final String tmpStr2 = initialParam.get("random");
		// A rejoin needs both "logId" and a non-empty "random", and it is used only when
		// autoReconnect is on. A parse failure is only logged and leaves the session unset.
		boolean rejoinSession = tmpStr != null && tmpStr2 != null && tmpStr2.length() > 0;
		if(rejoinSession && rdpConfig.autoReconnect){
			final SessionInfo session = new SessionInfo();
			try{
				session.logId = Integer.parseInt(tmpStr);
				session.random = Base64.decode(tmpStr2);
				session.time = System.currentTimeMillis();
				rdpConfig.session = session;
			}catch (final Throwable e) {
				logger2.log(Level.WARNING, e.getMessage()+" @"+getSessionId(), e);
			}
		}
		// Text output is used only when the client did not ask for binary and the output cannot
		// send binary. Any output that supports binary forces binary.
		boolean asText = !isTrue(initialParam.get("binary"));
		if(asText && out.supportBinary()){
			asText = false;
		}
		dataProcessor = new RelayProcessor(out, asText);
		dataProcessor.sessionInfo = this;
		// The recording name defaults to the server plus the user with backslashes turned into
		// dots. For example, server "srv" and user "DOM\bob" give "srv_DOM.bob"; an empty username
		// gives just "srv".
		if(rdpConfig.sessionRecord > 0){
			Map<String,String> recordParam = new HashMap<String, String>();
			String user = rdpConfig.username.replace('\\', '.');
			String recordName = initialParam.get("__record_name");
			if(recordName == null){
				recordName = rdpConfig.username.length()> 0 ? rdpConfig.server + "_" + user : rdpConfig.server;
			}
			recordParam.put("name", recordName);
			recordParam.put("width", String.valueOf(rdpConfig.width));
			recordParam.put("height", String.valueOf(rdpConfig.height));
			recordParam.put("color", String.valueOf(rdpConfig.server_bpp));
			recordParam.put("host", rdpConfig.hostname);
			recordParam.put("namesuffix", ".rdpv");
			recordParam.put("filetag", "RDPV");

			dataProcessor.initSessionRecording(recordParam);
			dataProcessor.startSessionRecording(null, rdpConfig.sessionRecord);
		}
		// Both the new runner and a pooled runner get these two fields, so file events and output
		// reach this handler.
		rdpConfig.fileCallback = this;
		rdpConfig.dataProcessor = dataProcessor;
		// An explicit CACHEID picks a pooled runner. Otherwise the config's hash is used as the
		// key, but only if the pool already holds an entry under it. A missing or empty key means
		// a new connection.
		String cacheKey = initialParam.get("CACHEID");
		if(cacheKey == null){
			String jsonConfig = String.valueOf(rdpConfig.getHashCode());
			if(RunnerPool.getInstance().contains(jsonConfig)){
				cacheKey = jsonConfig;
			}
		}
		boolean newConnection = cacheKey == null || cacheKey.length() == 0;
		if(newConnection){
			rdpClient = new RdpRunner(rdpConfig, out);
		}else{
			// If nothing is found under the key, the client is told, the socket is closed, and the
			// handshake returns without starting anything.
			rdpClient = (RdpRunner) RunnerPool.getInstance().pop(cacheKey, rdpConfig);
			if(rdpClient == null){
				showMessage(new Message(2, Information.ERROR_GENERAL, "Can not find conenction in pool"));
				out.close(1, null);
				logger2.severe("Can not find conenction in pool key:" + cacheKey + " @"+getSessionId());
				return;
			}
			// Only the display, time, keyboard and touch settings come from this client. Adopting
			// the pooled config afterwards means the pooled session's server and credentials are
			// the ones that stay in effect.
			rdpClient.config.width = rdpConfig.width;
			rdpClient.config.height =  rdpConfig.height;
			rdpClient.config.waWidth = rdpConfig.waWidth;
			rdpClient.config.waHeight = rdpConfig.waHeight;
			rdpClient.config.server_bpp = rdpConfig.server_bpp;
			rdpClient.config.keylayout = rdpConfig.keylayout;
			rdpClient.config.timeZoneName = rdpConfig.timeZoneName;
			rdpClient.config.timZone = rdpConfig.timZone;
			rdpClient.config.touchRemoting = rdpConfig.touchRemoting;
			rdpClient.config.time = rdpConfig.time;
			rdpClient.config.Bpp = rdpConfig.Bpp;
			rdpClient.config.fileCallback = this;
			rdpClient.config.dataProcessor = dataProcessor;
			rdpConfig = rdpClient.config;
			rdpClient.config = rdpConfig;
			// Recomputed because the keyboard layout may have just changed.
			rdpClient.keyLayoutFlag = KeyboardLayouts2.isZeroLayout(rdpClient.config.keylayout);
			// Points the reused runner at this connection's processor and output.
			rdpClient.setDataProcessor(dataProcessor);
			rdpClient.setClientInterface(out);
		}
		rdpClient.sessionId = getSessionId();
		tmpStr = initialParam.get("channelName");
		if(tmpStr != null && tmpStr.length() > 0){
			channelManager = ChannelSet.createChannels(tmpStr, initialParam.get("channelFlags"), dataProcessor);
			rdpClient.channelRegistry = channelManager;
		}

		// Opens the gateway channels named in "gwChannelName".
		openChannels(initialParam.get("gwChannelName"));

		tmpStr = initialParam.get("dvcChannels");
		if(tmpStr != null && tmpStr.length() > 0){
			if(dynamicChannel == null){
				final String[] dvcChannelNames = tmpStr.split(",");
				// Touch remoting needs both the session setting and the global setting to be on.
				boolean touchRemoting = rdpConfig.touchRemoting && Config.getInstance().isTouchRemoting();
				dynamicChannel = new ChannelTable(dvcChannelNames, dataProcessor, touchRemoting);
				rdpClient.echoChannelTable = dynamicChannel;
			}
		}
		String tmp = "Session info:"+getSessionId()+", connecting to "+rdpConfig.server+", port:"+rdpConfig.port+" user:"+rdpConfig.username+" domain:"+rdpConfig.domain+" from:"+userIp;
		logger2.info(tmp);
		// A pooled runner already exists in rdpClient, so connectClient asks it to reconnect at
		// this client's width and height instead of starting it.
		if(newConnection){
			rdpClient.start();
		}else{
			connectClient(rdpConfig.width, rdpConfig.height);
		}
	}
	
	/**
	 * Reads the license's feature bitmask; zero is treated as 0xffffff, meaning every bit is set.
	 * Each clear bit switches a feature off in the config. Some bits are then adjusted, and the
	 * final value is sent as "3B" plus the Base64 of its 4 little-endian bytes. For example, 0x12
	 * becomes the bytes 12 00 00 00.
	 */
	protected final void applyLicense(License license, RdpConfig config) throws IOException{
		int code = license.arg2;
		if(code == 0){
			code = 0xffffff;
		}
		// Only the exact value 1 turns CredSSP off. With 1, every other feature bit is clear as
		// well.
		if(code == 1){
			config.useCredSSP = 0;
		}
		if((code & 0x2) == 0){
			config.mapClipboard = false;
		}
		// When bit 0x4 is clear, a playSound value of 0 is changed to 1. Any other value is left
		// as it is.
		if((code & 0x4) == 0 && config.playSound == 0){
			config.playSound = 1;
		}
		if((code & 0x8) == 0){
			config.mapPrinter = false;
		}
		if((code & 0x10) == 0){
			config.mapDisk = false;
		}else{
			// Disk mapping is dropped when there are no devices and no temp directory, or when the
			// first device cannot be downloaded. Bit 0x80 is set when the first device cannot be
			// uploaded and cleared otherwise.
			boolean deviceEmpty = config.devices == null || config.devices.length == 0;
			if(deviceEmpty && Config.getInstance().getTmpDir() == null ||
					!deviceEmpty && !((DeviceInfo)config.devices[0]).downloadable()){
				code ^= 0x10;
				config.mapDisk = false;
			}else if(!deviceEmpty && !((DeviceInfo)config.devices[0]).uploadable()){
				code |= 0x80;
			}else if((code & 0x80) != 0){
				code ^= 0x80;
			}
		}
		if((code & 0x20) == 0){
			config.isRail = false;
		}
		if((code & 0x40) == 0){
			config.sessionRecord = 0;
		}
		if((code & 0x100) == 0){
			config.shadowing = false;
		}
		// Bit 0x40 stays in the sent value only when recording is on and the recording-warning
		// setting is enabled.
		if((code & 0x40) != 0 && (config.sessionRecord == 0 || !Config.getInstance().getRecWarning())){
			code = code ^ 0x40;
		}
		if((code & 0x200) == 0){
			config.bitmapCodecs = 0;
		}
		// Bit 0x400 is removed when saved sessions have no positive timeout.
		if(Config.getInstance().getSavedSessionTimeout() <= 0){
			if((code & 0x400) != 0){
				code = code ^ 0x400;
			}
		}
		if((code & 0x800) == 0){
			config.assistance = null;
		}
		if((code & 0x4000) == 0){
			config.audioRecord = false;
		}
		final byte[] tmp = new byte[4];
		DataUtil.setLittleEndian32(tmp, 0, code);
		out.send(new StringBuilder().append("3B").append(Base64.encode(tmp, 0, tmp.length)).toString());
	}
	// input: two hex digits of message type followed by the data
	@Override
	public void onText(String input) throws Exception {
		// Sends the text to the runner that is in use right now.
		handleTextMessage(rdpClient, input);
	}

	@Override
	protected final Runner getRunner() {
		return getActiveClient();
	}

	/**
	 * The first two characters are the message type in hex; for example, "8012\t34\t0" is type 128
	 * with data "12\t34\t0". Any error, such as missing fields or bad numbers, is caught at the
	 * end and logged, so a bad message never ends the connection. Input types are skipped while
	 * the session is shadowed.
	 */
	protected final void handleTextMessage(RdpRunner client, String input){
		try{
			int messageType = Integer.parseInt(input.substring(0, 2), 16);
			if(client == null){
				return;
			}
			String data = input.substring(2);
			final boolean activeClient = (client == rdpClient);
			switch (messageType) {
			// These types are only logged. No action is taken.
			case 0x8f:
			case 0x40:
			case 0x1c:
				logger2.severe("Client version is old, please update");
				break;
			case 0x3a:
				if(shadowed){
					break;
				}
				logger2.severe("Client version is old. Please update");
				break;
			case 128:{
				if(shadowed){
					break;
				}
				final String[] ab = data.split("\t");
				// Fields are x, y and a selector. Flag 0x8000 is combined with 0x1000 when the
				// selector is "0" and with 0x2000 otherwise. Coordinates are parsed as floats and
				// truncated, so "12.7" becomes 12.
				int flag = 0x8000;
				if("0".equals(ab[2])){
					flag |= 0x1000;
				}else{
					flag |= 0x2000;
				}
				int x = 0;
				int y = 0;
				try {
					x = (int)Float.parseFloat(ab[0]);
					y = (int)Float.parseFloat(ab[1]);
				} catch (final NumberFormatException e) {
					logger2.log(Level.WARNING, e.getMessage()+" input:"+input, e);
					break;
				}
				client.sendMouseEvent(flag, x, y);
				dataProcessor.processMouseInput(flag, x, y);
			}
			break;
			case 129:{
				if(shadowed){
					break;
				}
				final String[] ab = data.split("\t");
				// Same as type 128, but without the 0x8000 bit.
				int flag = 0;
				if("0".equals(ab[2])){
					flag = 0x1000;
				}else{
					flag = 0x2000;
				}
				int x = 0;
				int y = 0;
				try {
					x = (int)Float.parseFloat(ab[0]);
					y = (int)Float.parseFloat(ab[1]);
				} catch (final NumberFormatException e) {
					logger2.log(Level.WARNING, e.getMessage()+" input:"+input, e);
					break;
				}
				client.sendMouseEvent(flag, x, y);
				dataProcessor.processMouseInput(flag, x, y);
			}
			break;
			case 130:{
				if(shadowed){
					break;
				}
				final String[] ab = data.split("\t");
				// Uses the fixed flag 0x0800 and ignores any third field.
				int flag = 0x0800;
				int x = 0;
				int y = 0;
				try {
					x = (int)Float.parseFloat(ab[0]);
					y = (int)Float.parseFloat(ab[1]);
				} catch (final NumberFormatException e) {
					logger2.log(Level.WARNING, e.getMessage()+" input:"+input, e);
					break;
				}
				client.sendMouseEvent(flag, x, y);
				dataProcessor.processMouseInput(flag, x, y);
			}
			break;
			case 131:{
				if(shadowed){
					break;
				}
				final String[] ab = data.split("\t");
				int pressed = 0;
				int x = 0;
				int y = 0;
				try {
					x = (int)Float.parseFloat(ab[0]);
					y = (int)Float.parseFloat(ab[1]);
				} catch (final NumberFormatException e) {
					logger2.log(Level.WARNING, e.getMessage()+" input:"+input, e);
					break;
				}
				// The selector "0" sends 0x8280, and any other value sends 0x8380.
				if("0".equals(ab[2])){
					pressed = 0x8280;
					client.sendMouseEvent(pressed, x, y);
				}else{
					pressed = 0x8380;
					client.sendMouseEvent(pressed, x, y);
				}
				dataProcessor.processMouseInput(pressed, x, y);
			}
			break;
			case 132:{
				if(shadowed){
					break;
				}
				final String[] ab = data.split("\t");
				final int param = Integer.parseInt(ab[1]);
				// Keys rejected by checkDisableKeys are dropped before they reach the server.
				if(checkDisableKeys(param)){
					break;
				}
				client.sendScancode(Integer.parseInt(ab[0]), param);
			}
			break;
			case 133:
				// Empty data means the client disconnected: status 2 is set and the handler exits.
				// 0 maps to 4; 1, 2, 5, 11 and 12 map to 3; any other number maps to 0.
				switch (data.length() > 0 ?  Integer.parseInt(data, 10) : -1) {
				case -1://disconnected
					sessionStatus = 2;
					onClientDisconnected();
					exit();
					break;
				case 0:
					sessionStatus = 4;
					break;
				case 1:
				case 2:
				case 5:
				case 11:
				case 12:
					sessionStatus = 3;
					break;
				default:
					sessionStatus = 0;
					break;
				}
				break;
			case 134:{
				if(shadowed){
					break;
				}
				// An optional "\t1" suffix asks for slow sending. Legacy mode or an unsupported
				// layout forces slow sending whatever the client asked.
				int index = data.indexOf('\t');
				boolean needSlowSend = false;
				if(index != -1){
					needSlowSend = data.substring(index+1).equals("1");
					data = data.substring(0, index);
				}
				if(rdpConfig.legacyMode || KeyboardLayouts2.isUnsupportedLayout(rdpConfig.keylayout)){
					needSlowSend = true;
				}
				final int len = data.length();
				final int pauseTime = Config.getInstance().getPauseTime();
				for (int i = 0; i < len; i++) {
					final char ch = data.charAt(i);
					final int codePoint = data.codePointAt(i);
					// A supplementary character takes two chars. It is sent as one code point, and
					// the loop skips its second half.
					if(Character.charCount(codePoint) == 2){// surrogate pair takes two chars
						i++;
						client.sendUnicode(codePoint);
						continue;
					}
					if(codePoint < 0x13){
						continue;//ignore control char
					}
					// True when the char repeats the one before it, or when the two chars before
					// it are equal. In "aab", the 'b' still pauses because the two 'a' chars
					// before it match.
					final boolean sameChar = ((i > 0 && ch == data.charAt(i-1)) || (i > 1 && data.charAt(i-2) == data.charAt(i-1)));
					boolean hasKeyEntry = false;
					// In slow mode, a char that has a key mapping is sent as scancodes: shift and
					// ctrl are sent with flag 0 before the key, alt with 0 and then 0xC000, the
					// key with 0 and then 0xC000, and shift and ctrl afterwards with 0xC000. Such
					// chars skip the unicode path.
					if(needSlowSend){
						final InputInterface keyInput = client;
						final KeyMapping km = KeyboardLayouts2.getKeyEntry(ch, rdpConfig.keylayout);
						if(km == null){
							hasKeyEntry = false;
						}else{
							hasKeyEntry = true;
							if(km.shift){
								keyInput.sendScancode(0, 42);// shift
							}
							if(km.ctrl){
								keyInput.sendScancode(0, 184);
							}
							if(km.alt){
								keyInput.sendScancode(0, 41);
								keyInput.sendScancode(0xC000, 41);
							}
							keyInput.sendScancode(0, km.keyCode);
							keyInput.sendScancode(0xC000, km.keyCode);
							if(km.shift){
								keyInput.sendScancode(0xC000, 42);// shift
							}
							if(km.ctrl){
								keyInput.sendScancode(0xC000, 184);
							}
						}
					}
					if(hasKeyEntry){
						continue;
					}
					if(sameChar){
						try {
							Thread.sleep(pauseTime);
						} catch (final InterruptedException e) {}
					}
					client.sendUnicode(codePoint);
				}
			}
			break;
			case 135:{
				// Check client info: the first one is kept as the user agent
				if(userAgent == null){
					userAgent = data;
					logger2.info("Session:"+ getSessionId() +" user agent:"+data);
				}else{
					// A later agent that differs from the first one ends the whole connection.
					if(!userAgent.equals(data)){//New information is inconsistent with last one , close connection.
						logger2.severe("Session terminated:"+ getSessionId() +", unmatched user agents, expected:"+ userAgent + " actual:" +data+", client connection is terminated");
						exit();
						return;
					}
				}
			}
				break;
			case 136:
				if(shadowed){
					break;
				}
				client.handleClipboardMessage(data);
				break;
			case 137:{
				final int mode = Integer.parseInt(data);
				// The mode changes only once the runner is ready and has a clipboard channel: 1
				// enables, 2 disables, and other values do nothing.
				if(client.ready && client.clipboardChannel != null){
					switch (mode) {
					case 1:
						ClipboardMode.enable();
						break;
					case 2:
						ClipboardMode.disable();
						break;
					default:
						break;
					}
				}
			}
			break;
			case 139:{
				if(shadowed){
					break;
				}
				final String[] ab = data.split("\t");
				final int param = Integer.parseInt(ab[1]);
				// The keyboard layout falls back to subKeylayout when the main layout is 0. A key
				// with no virtual-key mapping is logged and dropped.
				long layout = rdpConfig.keylayout;
				if(layout == 0l){
					layout= rdpConfig.subKeylayout;
				}
				final int virtual = KeyboardLayouts.toVirtualKey(param, layout );
				if(virtual == 0){
					logger2.warning("No scancode for " + ab[1]);
					break;
				}
				client.sendScancode(Integer.parseInt(ab[0]), virtual);
			}
			break;
			case 140:{
				final String cbdMessage = data;
				final RdpRunner finalClient = client;
				// RemoteApp commands are ignored until the runner is ready with a RemoteApp
				// channel. The first char selects the command, and the rest is fields separated by
				// tabs.
				if(!(client.ready && client.railChannel != null)){
					break;
				}
				try{
					final RemoteAppSession ra = client.railChannel;
					final char p = cbdMessage.charAt(0);
					final String fromMessage = cbdMessage.substring(1);
					switch (p) {
					case '0':{
						final int id = Integer.parseInt(fromMessage);
						final DataView packet = RailChannelBase.createPacket(14, 8);
						packet.setLittleEndian32(id);
						packet.markEnd();
						ra.sendData(packet);
					}
					break;
					case '1':{
						// Fields are id, left, top, width and height. The id is written as 32 bits
						// and the other four as 16 bits, into a packet of length 16.
						final String[] ab = fromMessage.split("\t");
						final int id = Integer.parseInt(ab[0]);
						final int left = Integer.parseInt(ab[1]);
						final int top = Integer.parseInt(ab[2]);
						final int width = Integer.parseInt(ab[3]);
						final int height = Integer.parseInt(ab[4]);
						final DataView packet = RailChannelBase.createPacket(8, 16);
						packet.setLittleEndian32(id);
						packet.setLittleEndian16(left);
						packet.setLittleEndian16(top);
						packet.setLittleEndian16(width);
						packet.setLittleEndian16(height);
						packet.markEnd();
						ra.sendData(packet);
					}
					break;
					case '2':{
						final String[] ab = fromMessage.split("\t");
						final String exe = ab[0];
						final String args = ab.length > 1 ? ab[1] : null;
						final String working = ab.length > 2 ? ab[2] : null;
						final String[] parms = ra.prepareArgs(exe, args, working);
						ra.sendExec(parms[0], parms[1], parms[2]);
						RemoteAppSession.logger.info("Execute RemoteApp, exe:" + parms[0] + " args:" + parms[1]);
					}
					break;
					case '3':{
						final String[] ab = fromMessage.split("\t");
						// Only the id is required. A second field of "0" sends 0, and anything
						// else, or no second field, sends 1.
						boolean maximum = true;
						if(ab.length != 1 && "0".equals(ab[1])){
							maximum = false;
						}
						final int id = Integer.parseInt(ab[0]);
						final DataView packet = RailChannelBase.createPacket(2, 9);
						packet.setLittleEndian32(id);
						packet.setByte(maximum ? 1 : 0);
						packet.markEnd();
						ra.sendData(packet);
					}
					break;
					case '4':{
						final String[] ab = fromMessage.split("\t");
						final int id = Integer.parseInt(ab[0]);
						final int command = Integer.parseInt(ab[1]);
						final DataView packet = RailChannelBase.createPacket(4, 10);
						packet.setLittleEndian32(id);
						packet.setLittleEndian16(command);
						packet.markEnd();
						ra.sendData(packet);
					}
					break;
					case '5':{
						// The close is reported to the RemoteApp plugin only when a plugin exists
						// and the session has a RemoteApp argument.
						final RemoteAppInterface ai = Config.getInstance().getRemoteAppPlugin();
						RemoteAppSession.logger.info("Close RemoteApp:" + fromMessage);
						if(ai != null){//Close applet
							if(ra.remoteAppArg != null){
								final String[] ab = fromMessage.split("\t");
								final String exeArg = ab.length > 1 ? ab[1] : null;
								ai.onClose(ab[0], exeArg, ra.remoteAppArg);
							}
						}
					}
					break;
					case '6':{
						final String[] ab = fromMessage.split("\t");
						final int code = Integer.parseInt(ab[0],10);
						switch (code){
						case 47:{
							// Stores the offset sent by the client, sends the desktop size, and
							// then sends the window info and the handshake, in that order.
							ra.setOffset(Integer.parseInt(ab[1]), Integer.parseInt(ab[2]));
							final DataView packet = RailChannelBase.createPacket(3, 16);
							packet.setLittleEndian32(61441);
							packet.setLittleEndian16(0);
							packet.setLittleEndian16(0);
							packet.setLittleEndian16(ra.desktopWidth);
							packet.setLittleEndian16(ra.desktopHeight);
							packet.markEnd();
							ra.sendData(packet);
							ra.sendWindowInfo();
							ra.sendHandshake();
						}
						break;
						}
					}
					break;
					}

				}catch(final Exception e){
					RdpRunner.logger.log(Level.SEVERE, e.getMessage(), e);
					try {
						finalClient.processor.showMessge(Information.ERROR_GENERAL, e.getMessage());
					} catch (final IOException e1) {}
				}
			}
			break;
			case 141:
				handleSessionInfo(data);
				break;
			case 142:{
				final String parms = data;
				// The first char of the data selects a session command. The rest of the string is
				// that command's argument.
				switch (parms.charAt(0)) {
				case '0':{
					// The format is "0<width>\t<height>"; for example, "01024\t768" reconnects at
					// 1024 by 768. A missing tab is logged. Bad numbers are ignored without a
					// message.
					final int tab = parms.indexOf("\t", 1);
					if(tab <= 0){
						logger2.warning("Invalid client command:" + parms);
						break;
					}
					try {
						connectClient(Integer.parseInt(parms.substring(1, tab)), Integer.parseInt(parms.substring(tab + 1)));
					} catch (final NumberFormatException e) {}
				}
				break;
				case '5':
					if(rdpClient != null){
						rdpClient.syncKeyboard(Integer.parseInt(parms.substring(1)));
					}
					break;
				case '4':
					if(getActiveClient() != null){
						getActiveClient().giveControl(Integer.parseInt(parms.substring(1)), true);
					}
					break;
				case '8':{
					// The cursor is stored under the hashCode of its Base64 text. The first image
					// stored under a hash is kept.
					String jsondata = parms.substring(1);
					int key = jsondata.hashCode();
					if(!CursorImageCache.cache.containsKey(key)){
						CursorImageCache.cache.put(key, Base64.decode(jsondata));
					}
				}
				break;
				case '7':{
					String jsondata = parms.substring(1);
					ClientManager.getInstance().processTumbnail(getSessionId(), jsondata);
				}
				break;
				case '6':
					dispatchMessage(parms.substring(1));
					break;
				case '3':{
					int clientIndex = Integer.parseInt(parms.substring(1));
					refuseControlOf(clientIndex);
				}
				break;
				case '2':
					giveControlBack();
					break;
				case '1':{
					setJoinMode(Integer.parseInt(parms.substring(1)));
				}
				break;
				case 'A':{
					final String jsonData = parms.substring(1);
					handleJoinCommand(jsonData);
				}
					break;
				case '9':{
					// The format is "save\ttimeout\tid". Saving is switched off when the global
					// timeout is not positive. The timeout is clamped into the range from 1 to
					// that global timeout, and an id shorter than 2 chars is replaced by the
					// config hash. With a global timeout of 600, "1\t0\tx" saves under the hash
					// for 600.
					final String[] ab = parms.substring(1).split("\t");
					SessionSaveInfo info = new SessionSaveInfo();
					info.save = "1".equals(ab[0]);
					info.timeout = Integer.parseInt(ab[1]);
					info.id = ab[2];
					RdpWebSocketHandler sh = this;
					int timeout = Config.getInstance().getSavedSessionTimeout();
					if(info.save){
						if(timeout <= 0){
							info.save = false;
						}
						if(info.timeout <= 0 || info.timeout > timeout){
							info.timeout = timeout;
						}
						if(info.id.length() < 2){
							info.id = String.valueOf(sh.rdpConfig.getHashCode());
						}
					}
					sh.setSaveSession(info);
				}
				break;
				case 'B':{
					handleSessionCommand(parms.substring(1));
				}
				break;
				default:
					break;
				}
			}
				break;
			case 145:{
				// Display width changes apply only to the active runner, and only once it is ready
				// with an RDP session.
				if(!activeClient){
					break;
				}
				final RdpRunner finalClient = client;
				final int width = Integer.parseInt(data);
				if(!(client.ready && finalClient.rdpSession != null)){
					break;
				}
				try{
					finalClient.rdpSession.setDisplayWidth(width);
				}catch(final Exception e){
					e.printStackTrace();
				}
			}
				break;
			case 138:{
				if(!activeClient){
					break;
				}
				// Takes three comma-separated numbers. The reply frame is 8 bytes: 0x05, one
				// skipped byte, 16-bit 4, a 16-bit play time, the block number, and one skipped
				// byte. The play time is the stored timestamp plus the milliseconds since the
				// stored start; for example, 1000 plus 5000 elapsed gives 6000. Failures are
				// silently dropped.
				final String[] followers = data.split(",");
				final WaveInfo  entry = new WaveInfo(Integer.parseInt(followers[0]), Integer.parseInt(followers[1]), Long.parseLong(followers[2]));
				final RdpRunner runner = getActiveClient();
				if(!(runner.ready && runner.rdpSession != null && runner.audioChannel != null)){
					break;
				}
				try {
					final ChannelHandler rc = runner.audioChannel;
					final WaveInfo flag = entry;
					final ChannelHandler ar = rc;
					final DataView buf = new DataView(8);
					buf.setByte(0x05);
					buf.skipPosition(1);
					buf.setLittleEndian16(4);
					final long cur = System.currentTimeMillis();
					final int play = (int)(flag.timestamp + (cur - flag.startTime));
					buf.setLittleEndian16(play);
					buf.setByte(flag.blockNo);
					buf.skipPosition(1);
					buf.markEnd();
					ar.sendData(buf);
				} catch (final Throwable e) {}				
			}
				break;   
			case 144:
				if(shadowed){
					break;
				}
				handleChannelList(data, client);
				break;
			default:
				break;
			}
		}catch (final Throwable e) {
			logger2.severe("Invalid input:"+input);
			logger2.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	/**
	 * The data is a count followed by tab-separated "id;flags;x;y" entries, with numbers truncated
	 * from floats; for example, "1\t3;2;100.5;40" gives id 3, flags 2, x 100, y 40. A count of
	 * zero or less, or fewer entries than the count, sends nothing. The contacts are sent on the
	 * touch channel only when a dynamic channel table exists.
	 */
	private static void handleChannelList(String data, RdpRunner client){
		SimpleTokenizer scan = new SimpleTokenizer(data, '\t');
		String str = scan.next();
		int count = 0;
		try{
			count = Integer.parseInt(str);
		}catch(NumberFormatException e){
			logger2.log(Level.SEVERE, e.getMessage()+" input:"+data, e);
			return;
		}
		if(count <= 0){
			return;
		}
		ContactData[] data2 = new ContactData[count];
		SimpleTokenizer scan2 = new SimpleTokenizer();
		for(int i = 0; i < count; i++){
			str = scan.next();
			if(str == null){
				return;
			}
			scan2.reset(str, ';');
			ContactData cd = new ContactData();
			cd.id = (int)Float.parseFloat(scan2.next());
			cd.flags = (int)Float.parseFloat(scan2.next());
			cd.x = (int)Float.parseFloat(scan2.next());
			cd.y = (int)Float.parseFloat(scan2.next());
			data2[i] = cd;
		}
		ContactData[] finalData = data2;
		RdpRunner finalClient = client;
		if(client.echoChannelTable != null){
			try {
				ChannelTable channels = finalClient.echoChannelTable;
				DataView view = EncodedListBuilder.encode(finalData);
				channels.sendToChannel(view, channels.touchChannelId);
			} catch (Exception e) {
				RdpRunner.logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	/**
	 * Byte 0 is the type, and bytes 1 to 4 hold the little-endian channel id. The rest is the
	 * payload. An empty payload sends nothing, and a CryptoException is rethrown as an
	 * IOException.
	 */
	private void handleDynamicChannelBinary(byte[] msg) throws IOException{
		if(dynamicChannel != null){
			int channel = DataUtil.getLittleEndian32(msg, 1);//channel ID
			int bufLen = msg.length - 5;
			if(bufLen > 0){
				byte[] tmp = new byte[bufLen];
				System.arraycopy(msg, 5, tmp, 0, bufLen);
				DataView buf = new DataView(tmp);
				buf.markEnd(tmp.length);
				try {
					dynamicChannel.sendToChannel(buf, channel);
				} catch (CryptoException e) {
					throw new IOException(e);
				}
			}
		}else{
			logger2.severe("Dynamic Channel not inited");
		}
	}
	
	/**
	 * The format is "logId\trandom", optionally followed by a user name and a domain, where empty
	 * fields are skipped. The result becomes rdpConfig.session, which toJson reports and which a
	 * later rejoin can reuse, and the session plugin is then told of the login. Parse errors are
	 * only logged.
	 */
	protected void handleSessionInfo(String data){
		String[] list = data.split("\t");
		int len = list.length;
		if(len < 2){
			logger2.severe("Invalid session info:"+data);
			return;
		}
		String st = list[0];
		String st1 = list[1];
		SessionInfo session = new SessionInfo();
		try {
			session.logId = Integer.parseInt(st);
			session.random = Base64.decode(st1);
			session.time = System.currentTimeMillis();
			if(len > 2 && list[2].length() > 0){
				session.userName = list[2];
			}
			if(len > 3 && list[3].length() > 0){
				session.domain = list[3];
			}
			rdpConfig.session = session;
			logger2.info("User: " + session.userName + " domain: " + session.domain + " in session: " + getSessionId() + " successfully logged into RDP session: " + session.logId);
			ManagerInterface managerInstance = Config.getInstance().getPluginManager();
			if(managerInstance == null){
				return;
			}
			final SessionInterface sessionInterface =  managerInstance.getSessionPlugin();
			if(sessionInterface != null) {
				sessionInterface.onSessionLogin(getSessionId(), this);
			}
		} catch (final Throwable e) {
			logger2.log(Level.WARNING, e.getMessage(), e);
		}
	}

	/**
	 * Returns null when there is no runner or the runner has no clipboard channel.
	 */
	@Override
	public final ClipboardHolder getProtocolSession() {
		RdpRunner runner = getActiveClient();
		if(runner == null || runner.clipboardChannel == null){
			return null;
		}
		return runner.clipboardChannel.clipboardHolder;
	}
	/**
	 * Only ".ps" files are converted. The converter runs on a new thread named PSConvert, so the
	 * caller is not blocked. A missing converter program shows an error message instead.
	 */
	@Override
	public final void onDocumentReady(String pathToFile, String width, String height) {
		if(pathToFile.endsWith(".ps")){
			Thread th = new Thread(new Runnable() {
				@Override
				public final void run() {
					Config conf = Config.getInstance();
					String command = conf.getConverter();
					String absPath = conf.getArguments();
					boolean error = false;
					File exe = new File(command);
					if(!exe.exists()){
						error = true;
					}
					if(error){
						try {
							showMessage(new Message(2, Information.ERROR_PDF_CONVERTOR, null));
						} catch (IOException e) {
							getLogger2().log(Level.SEVERE, e.getMessage(), e);
						}
						return;
					}
					ArrayList<String> clist = new ArrayList<String>();
					clist.add(command);
					final int dot = pathToFile.lastIndexOf(".ps");
					String pdfFileName = pathToFile.substring(0, dot)+ ".pdf";
					// The argument setting is split on spaces, with %1 replaced by the PDF path
					// and %2 by the PS path. With "-o %1 %2" and "/tmp/a.ps", the command becomes
					// the converter, "-o", "/tmp/a.pdf" and "/tmp/a.ps".
					StringTokenizer scan = new StringTokenizer(absPath, " ");
					String param = null;
					while(scan.hasMoreTokens()){
						param = scan.nextToken().trim();
						if(param.length() > 0){
							param = param.replace("%1", pdfFileName);
							param = param.replace("%2", pathToFile);
							clist.add(param);
						}
					}
					File workingDir = null;
					// The working directory is the converter path up to and including its last
					// separator. A backslash is looked for first, then a forward slash. With no
					// separator, no directory is set.
					int index = command.lastIndexOf('\\');
					if(index == -1){
						index = command.lastIndexOf('/');
					}
					if(index != -1){
						workingDir = new File(command.substring(0, index + 1));
					}
					// run is called directly, so the conversion and its callback both happen on
					// the PSConvert thread.
					new ExeRunner(clist.toArray(new String[clist.size()]), null, workingDir, new PdfConvertCallback(pdfFileName, pathToFile, width, height)).run();
				};
			});
			th.setName("PSConvert");
			th.start();
		}
	}
	/**
	 * Carries the PDF and PS paths plus the two strings that onDocumentReady received, so the
	 * result can be reported to the browser.
	 */
	final class PdfConvertCallback implements ExeRunner.Callback {
		private String pdfPath;
		private String psPath;
		private String extra1;
		private String extra2;
		PdfConvertCallback(String pdfFile, String psFile, String path2, String size){
			pdfPath = pdfFile;
			psPath = psFile;
			extra1 = path2;
			extra2 = size;
		}
		@Override
		public final void onFailed(int errorCode) {
			try {
				showMessage(new Message(2, Information.ERROR_PDF_GENERATE, null));
			} catch (IOException e) {
				getLogger2().log(Level.SEVERE, e.getMessage(), e);
			}
		}
		@Override
		public final void onSucceeded() {
			File curFile = new File(pdfPath);
			String path = "/.disposable/" + curFile.getName();
			try {
				String ping = "36"+path+"\t"+extra1+"\t"+extra2;
				dataProcessor.send(ping);
				new File(psPath).delete();
			} catch (IOException e) {
				getLogger2().log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}
	@Override
	public void onBinaryReceived(byte [] data) throws Exception {
		handleBinaryMessage(rdpClient, data);
	}


	/**
	 * Byte 0 selects the frame type. Types 28 and 143 carry an 8-byte channel name in CP1252 with
	 * spaces trimmed, followed by the payload from byte 9 on. Unknown types are logged and
	 * dropped.
	 */
	protected final void handleBinaryMessage(RdpRunner client, byte[] data) throws IOException {
		//data: type+data
		int msgType = data[0] & 0xff;
		switch (msgType) {
		case 28://gateway channel
			// Gateway frames are handled only once a channel group exists. An unknown name is
			// logged.
			if(channelGroup != null){
				final RdpWebSocketHandler handler = this;
				final String name = new String(data, 1, 8, "CP1252").trim();
				final AbstractGatewayChannel channel = handler.channelGroup.channels.get(name);
				if(channel == null){
					logger2.severe("Gateway channel with name " + name + " not found");
					break;
				}
				final byte[] buf = new byte[data.length - 9];
				System.arraycopy(data, 9, buf, 0, buf.length);
				final DataView i = new DataView(buf);
				i.markEnd(buf.length);
				channel.process(i);
			}
			break;
		case 58: {
			RdpRunner rt = client;
			// Disk frames are queued only when the runner is ready, has a disk channel and that
			// channel is running. notifyAll under the channel's lock wakes whatever is waiting on
			// the queue.
			if(!(client.ready && rt.diskChannel != null)){
				break;
			}
			RemoteFileManager diskChannel = rt.diskChannel;
			if(diskChannel.running){
				synchronized(diskChannel.lock){
					diskChannel.messageQueue.addLast(data);
					diskChannel.lock.notifyAll();
				}
			}
			break;
		}
		case 64:
			handleDynamicChannelBinary(data);
			break;
		case 143: {
			final RdpWebSocketHandler handler = this;
			if(channelManager == null) {
				break;
			}
			// trim never returns null, so the name lookup is always used. A name with no matching
			// channel is logged.
			final String channelName = new String(data, 1, 8, "CP1252").trim();
			final byte[] buf = new byte[data.length - 9];
			System.arraycopy(data, 9, buf, 0, buf.length);
			final DataView i = new DataView(buf);
			i.markEnd(buf.length);
			try {
				final ChannelSet ti = handler.channelManager;
				final DataView cb = i;
				final String namespace = channelName;
				AbstractChannel ch;
				if(namespace == null){
					if(ti.channels.size() == 1){
						ch = (AbstractChannel) ti.channels.values().iterator().next();
					}else{
						ch = null;
					}
				}else{
					ch = ti.channels.get(namespace);
				}
				boolean ok = false;
				if(ch != null){
					ch.sendData(cb);
					ok = true;
				}
				if(!ok){
					logger2.severe("Can not send message to channel:" + channelName);
				}
			} catch (CryptoException e) {
				logger2.log(Level.SEVERE, e.getMessage());
			}
			break;
		}
		case 142:
			int subBinaryType = data[1] & 0xff;
			switch(subBinaryType){
			case 56:
				
				// Bytes 2 to 5 are the little-endian cursor id, and the image bytes start at byte
				// 6. The first image stored for an id is kept.
				int cursorId = DataUtil.getLittleEndian32(data, 2);
				if(!CursorImageCache.cache.containsKey(cursorId)){
					byte[] dt = new byte[data.length - 4 - 2];
					System.arraycopy(data, 6, dt, 0, dt.length);
					CursorImageCache.cache.put(cursorId, dt);
				}
				break;
				default:
					logger2.warning("invalid binary command:" +subBinaryType);
					break;
			}
			break;
		case 146: {
			final RdpWebSocketHandler handler2 =  this;
			final byte flag = data[1];
			// Flag 0 echoes the payload back behind a 3-byte header of 146, 0, 1; for example,
			// [146,0,a,b] goes back as [146,0,1,a,b]. Other flags are ignored.
			switch (flag) {
			case 0x00:
				byte[] buf2 = new byte[data.length - 2 +3];
				buf2[0] = (byte)146;
				buf2[2] = 1;
				System.arraycopy(data, 2, buf2, 3, buf2.length-3);
				handler2.out.send(buf2, 0, buf2.length);
				break;
			}
			break;
		}
		default:
			logger2.warning("invalid binary type:" + msgType);
			break;
		}
	}

	/**
	 * Synchronized and runs once. When a save was requested, the runner is detached from this
	 * socket, given a DetachedProcessor, and pushed into the pool under the save id and timeout
	 * instead of being ended. The processor is closed before the superclass exit, and an unsaved
	 * runner is ended after it.
	 */
	@Override
	public synchronized void exit() {
		if(exited){
			return;
		}
		exited = true;
		final SessionSaveInfo info = getSaveSession();
		boolean hasSaved = info != null && info.save;
		if(hasSaved){
			rdpClient.setClientInterface(null);
			DetachedProcessor dp = new DetachedProcessor(rdpConfig);
			rdpClient.setDataProcessor(dp);
			RunnerPool.getInstance().push(info.id, rdpClient, info.timeout, 0);
		}
		if(dataProcessor != null){
			dataProcessor.close();
			dataProcessor = null;
		}
		super.exit();
		if(!hasSaved && rdpClient != null){
			rdpClient.exit();
			rdpClient = null;
		}
		if(channelManager != null){
			channelManager.channels.clear();
		}
	}
	
	/**
	 * Resolves a path against the disk channel's root. Returns null when there is no disk channel,
	 * or when the target falls outside the root, so "../x" is refused.
	 */
	public final File resolveDisposableFile(String relativePath){
		RdpRunner runner = getActiveClient();
		File base = runner.diskChannel == null ? null : runner.diskChannel.rootDir;
		if(base == null){
			return null;
		}
		File target = new File(base, relativePath);
		if(FileTool.isSubDirectory(base, target)){
			return target;
		}
		return null;
	}

	/**
	 * Builds a JSON object with the id, server, client IP, agent, start time, numeric id, RDP
	 * user, domain and RDP login id. Before any login, the server, user and domain are empty
	 * strings and rdpId is 0.
	 */
	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		json.append("{\"id\":\"")
		.append(getSessionId());
		final String server = (rdpConfig != null && rdpConfig.server != null) ? rdpConfig.server : "";
		json.append("\",\"server\":\"")
		.append(JSON.escape(server))
		.append("\",\"clientIp\":\"")
		.append(userIp)
		.append("\",\"clientAgent\":\"")
		.append(JSON.escape(userAgent))
		.append("\",\"startTime\":\"")
		.append(new Date(startTime).toString())
		.append("\",\"numericId\":")
		.append(getNumericId());
		final SessionInfo user = rdpConfig == null ? null : rdpConfig.session;
		final SessionInfo si2 = user == null ? null : user;
		String username = si2 == null ? "" : JSON.escape(user.userName);
		final String domain = user == null ? "" : JSON.escape(user.domain);
		final int logId = user == null ? 0 : user.logId;
		json.append(",\"user\":\"").append(username).append("\",\"domain\":\"")
		.append(domain)
		.append("\",\"rdpId\":")
		.append(logId)
		.append(",\"startTime2\":")
		.append(startTime);
		// A subclass may add extra fields. They are added after a comma, without braces.
		String str = getExtraJson();
		if(str != null && str.length() > 0){
			json.append(',');
			json.append(str);
		}
		json.append("}");
		return json.toString();
	}
	
	/**
	 * Holds the same values as toJson in a JSON array. The array ends with the parent session id
	 * (empty when there is none) and the type "RDP".
	 */
	@Override
	public final String getSessionTypeName(){
		StringBuilder json = new StringBuilder();
		json.append("[\"")
		.append(getSessionId());
		final String server = (rdpConfig != null && rdpConfig.server != null) ? rdpConfig.server : "";
		json.append("\",\"")
		.append(JSON.escape(server))
		.append("\",\"")
		.append(userIp)
		.append("\",\"")
		.append(JSON.escape(userAgent))
		.append("\",\"")
		.append(new Date(startTime).toString())
		.append("\",")
		.append(getNumericId());
		final SessionInfo user = rdpConfig == null ? null : rdpConfig.session;
		final SessionInfo si2 = user == null ? null : user;
		final String username = si2 == null ? "" : JSON.escape(user.userName);
		final String domain = user == null ? "" : JSON.escape(user.domain);
		json.append(",\"").append(username).append("\",\"")
		.append(domain);
		final SessionInformation parent = getParent();
		final String pid = parent == null ? "" : parent.getSessionId();
		json.append("\",\"").append(pid).append("\",\"").append("RDP").append("\"]");
		return json.toString();
	}
	
	/**
	 * Returning null or an empty string adds nothing to toJson.
	 */
	protected String getExtraJson(){
		return null;
	}

	/**
	 * Returns a copy of the logged-in user, or a new User holding the client IP and agent. The
	 * password and cookie are cleared on the returned object only.
	 */
	@Override
	public User getUser() {
		User u = null;
		if(this.user != null){
			try {
				u = (User)this.user.clone();
			} catch (CloneNotSupportedException e) {
				logger2.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		if(u == null){
			u = new User();
			u.ip = userIp;
			u.agent = userAgent;
		}
		u.password = null;
		u.cookie = null;
		return u;
	}

	public final RdpConfig getRdpConfig() {
		return rdpConfig;
	}

	@Override
	public String getRecordingFile() {
		if(dataProcessor == null){
			logger2.warning("Can not get recording file: DataProcessor is not initiated");
			return null;
		}
		return dataProcessor.getRecordingFile();
	}

	@Override
	public int getSessioinType() {
		return 0;
	}
	
	/**
	 * Without an assistance ticket, the superclass handles the request. With one, a ready settings
	 * channel gets a 10-byte packet holding 9, 10 and 3 as 16-bit values followed by the 32-bit
	 * client id. Otherwise the command channel gets "REMOTECTRLSTART".
	 */
	@Override
	public void giveControlBack() throws IOException{
		if(rdpConfig.assistance == null){
			super.giveControlBack();
			return;
		}
		RdpRunner rt = rdpClient;
		RemdeskChannel ra = rt.assistanceChannel;
		if(ra.settings.ready){
			try {
				EncomspChannel ec = ra.settings;
				final int clientId = ec.clientId;
				EncomspChannel ec2 = ec;
				final DataView packet = new DataView(10);
				packet.setLittleEndian16(0x0009);
				packet.setLittleEndian16(0x000a);
				packet.setLittleEndian16(0x0003);
				packet.setLittleEndian32(clientId);
				packet.markEnd();
				ec2.sendData(packet);
			} catch (CryptoException e) {
			}
		}else{
			try {
				ra.commandChannel.sendMessage(new TextMessage("REMOTECTRLSTART"));
			} catch (CryptoException e) {
				throw new IOException(e);
			}
		}
	}
	
	@Override
	public SessionConfig getConfig() {
		return rdpConfig;
	}
	
	public static Logger getLogger2() {
		return logger2;
	}

	/**
	 * Returns null unless the handshake followed the invitation path.
	 */
	public static ChatChannel getChatChannel(final RdpWebSocketHandler handler){
		return handler.chatChannel;
	}
	/**
	 * A gateway channel named "C_H_A_T" that passes browser data to the runner's assistance data
	 * channel. Data is dropped when there is no runner or no assistance channel. open and close do
	 * nothing, and the flags are always 0.
	 */
	public final class ChatChannel extends AbstractGatewayChannel {
		private RdpWebSocketHandler owner;
		public ChatChannel(){
			owner = RdpWebSocketHandler.this;
		}
		@Override
		public final String getName(){
			return "C_H_A_T";
		}
		@Override
		public final void process(DataView data){
			if(owner.rdpClient != null && owner.rdpClient.assistanceChannel != null){	
				try{
					final DataView data2 = data;
					RemdeskChannel channel = owner.rdpClient.assistanceChannel;
					try {
						channel.dataChannel.forward(data2);
					} catch (CryptoException e) {
						RemdeskChannel.logger.log(Level.SEVERE, e.getMessage(), e);
					}
				}catch (IOException e) {
				}
			}
		}
		@Override
		public final int getFlags(){
			return 0;
		}
		@Override
		public final void open() {
			
		}
		@Override
		public final void close() {
			
		}
	}
}
