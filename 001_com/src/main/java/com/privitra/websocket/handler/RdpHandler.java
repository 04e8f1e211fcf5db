package com.privitra.websocket.handler;

import com.privitra.ChannelProcessor;
import com.privitra.CursorCache;
import com.privitra.MessageChannelHandler;
import com.privitra.PrintCallback;
import com.privitra.RdpRunner;
import com.privitra.ResultHolder;
import com.privitra.SmartCardChannelHandler;
import com.privitra.FileStreamType;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.RdpOption;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.plugin.AbstractGatewayChannel;
import com.privitra.gateway.plugin.HandshakeInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.license.License;
import com.privitra.recording.RecordingManager;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.tools.DateUtil;
import com.privitra.tools.JSON;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.SessionCommand;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.DeviceInfo;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

/**
 * WebSocket handler of remote desktop sessions: turns the handshake parameters into an RdpConfig,
 * runs the RDP connection in an RdpRunner and passes the browser's input to it.
 */
public class RdpHandler extends AbstractSessionHandler implements PrintCallback {
	private static final Logger logger = Logger.getLogger(RdpHandler.class.getName());

	protected RdpRunner runner;
	protected RdpConfig cfg;
	protected ChannelProcessor dataProcess;
	private boolean exited;

	@Override
	public RdpConfig getConfig() {
		return cfg;
	}

	@Override
	public RdpRunner getRunner() {
		return runner;
	}

	/**
	 * Switches off what the license does not cover and tells the client which features it has.
	 */
	protected void overrideConfigByLicense(License license, RdpConfig config) throws IOException {
		int code = license.arg2;
		if (code == 0) {
			code = FEATURE_ALL;
		}
		if (code == 1) {
			config.useCredSSP = 0;
		}
		if ((code & FEATURE_CLIPBOARD) == 0) {
			config.mapClipboard = false;
		}
		if ((code & FEATURE_AUDIO_PLAYBACK) == 0 && config.playSound == 0) {
			config.playSound = 1;
		}
		if ((code & FEATURE_PRINT) == 0) {
			config.mapPrinter = false;
		}
		if ((code & FEATURE_FILE) == 0) {
			config.mapDisk = false;
		} else {
			boolean noDevice = config.devices == null || config.devices.length == 0;
			if (noDevice && Config.getInstance().getTmpDir() == null
					|| !noDevice && (((DeviceInfo) config.devices[0]).getActions() & DeviceInfo.ACTION_DOWNLOAD) == 0) {
				code &= ~FEATURE_FILE;
				config.mapDisk = false;
			} else if (!noDevice && (((DeviceInfo) config.devices[0]).getActions() & DeviceInfo.ACTION_UPLOAD) == 0) {
				code |= FEATURE_NO_UPLOAD;
			} else {
				code &= ~FEATURE_NO_UPLOAD;
			}
		}
		if ((code & FEATURE_REMOTEAPP) == 0) {
			config.isRail = false;
		}
		if ((code & FEATURE_SESSION_REC) == 0) {
			config.sessionRecord = 0;
		}
		if ((code & FEATURE_SHADOWING) == 0) {
			config.shadowing = false;
		}
		// the recording flag tells the client to warn; without recording or warning it is cleared
		if ((code & FEATURE_SESSION_REC) != 0 && (config.sessionRecord == 0 || !Config.getInstance().getRecWarning())) {
			code &= ~FEATURE_SESSION_REC;
		}
		if ((code & FEATURE_REMOTEFX) == 0) {
			config.bitmapCodecs = 0;
		}
		if (Config.getInstance().getSavedSessionTimeout() <= 0) {
			code &= ~FEATURE_SAVE_SESSION;
		}
		if ((code & FEATURE_REMOTE_ASSISTANCE) == 0) {
			config.assistance = null;
		}
		if ((code & FEATURE_AUDIO_RECORD) == 0) {
			config.audioRecord = false;
		}
		if ((code & FEATURE_SMART_CARD) == 0) {
			config.mapSmartCard = false;
		}
		byte[] buf = new byte[4];
		DataUtil.setLittleEndian32(buf, 0, code);
		out.send("3B" + Base64.encode(buf, 0, 4));
	}

	@Override
	public void processHandShake(String hostDomain, Map<String, String> prop) throws Exception {
		Config c = Config.getInstance();
		License license = checkLicense();
		if (license == null) {
			return;
		}

		if (prop.get("sessionRecord") != null && !c.hasSessionRecordParam()) {
			prop.remove("sessionRecord");
		}
		prop.put("_PARAM_SESSION_ID", getSessionId());
		prop.put("_PARAM_NUMERIC_ID", String.valueOf(numericId));

		ManagerInterface pm = c.getPluginManager();
		HandshakeInterface hs;
		if (pm != null && (hs = pm.getHandshakePlugin()) != null) {
			prop = hs.onHandshake(prop);
		}
		properties = prop;

		cfg = new RdpConfig();
		RdpParameter.toConfig(prop, cfg, c);
		String symlinkId = prop.get("symlink");
		if (symlinkId == null) {
			if (c.isSymlinkOnly()) {
				throw new ClientException("Symlink connection only");
			}
			verifyUserAccount(prop, prop.get("server"));
		} else {
			SymLink symlink = UserDataManager.getSymLinkList().getSymLink(symlinkId);
			int code = 0;
			if (symlink == null || !symlink.isValid()) {
				code = Information.ERROR_INVALID_SYMLINK;
			} else if (symlink.getPassword() != null && !symlink.getPassword().equals(prop.get("pwd"))) {
				code = Information.ERROR_WRONG_SYMLINK_PWD;
			}
			if (code > 0) {
				showMessage(new Message(Message.TYPE_ERROR, code, null));
				throw new Exception("code:" + code);
			}
			cfg.server = symlink.getResourceId();
		}
		String groupServers = getSelectedServerIDsFromGroup(cfg);
		if (groupServers != null) {
			cfg.server = groupServers.split(",")[0];
		}

		boolean transfer = usr != null && usr.isTransferCredential();
		connectTo = overrideConfig(cfg, transfer);
		if (transfer) {
			if (cfg.username == null || cfg.username.length() == 0) {
				cfg.username = usr.name;
				cfg.parseDomain();
			}
			if (cfg.password == null || cfg.password.length() == 0 || "***".equals(cfg.password)) {
				cfg.password = usr.getPassword();
			}
		}

		overrideConfigByLicense(license, cfg);
		sendSessionInfo(false);

		dataProcess = new ChannelProcessor(this);
		cfg.dataProcessor = dataProcess;
		runner = new RdpRunner(cfg);
		runner.setSessionId(getSessionId());
		initGatewayChannel(prop.get("gwChannelName"));
		if (gatewayChannel != null) {
			if (cfg.mapSmartCard) {
				runner.smartCardHandler = (SmartCardChannelHandler) gatewayChannel.findChannel("SCARDSTB");
			}
			runner.messageHandler = (MessageChannelHandler) gatewayChannel.findChannel("MESSGSTB");
		}

		logger.info("Session:" + getSessionId() + ", connecting to " + cfg.server + ", port:" + cfg.port + " user:"
				+ cfg.username + " domain:" + cfg.domain + " from:" + userIp);
		runner.start();
	}

	/**
	 * Applies the server list: a blocked server ends the handshake, a known one contributes its RDP
	 * options (the client's keyboard layout stays).
	 */
	private Connection overrideConfig(RdpConfig config, boolean allowReset) throws Exception {
		ServerListInterface sl = UserDataManager.getServerList();
		if (sl == null) {
			return null;
		}
		if (!sl.isAllowed(config.server)) {
			logger.warning("Access to " + config.server + " is blocked. @" + getSessionId());
			showMessage(new Message(Message.TYPE_ERROR, Information.ERROR_ACCESS_RIGHT, null));
			out.close(1, null);
			throw new Exception("code:" + Information.ERROR_ACCESS_RIGHT);
		}
		Connection conn = sl.getConnectionByIdOrServer(config.server);
		if (conn == null) {
			return null;
		}
		if (conn.server != null) {
			config.server = conn.server;
		}
		RdpOption rdp = conn.rdp;
		if (rdp != null) {
			long keylayout = config.keylayout;
			rdp.assignConfig(config, allowReset);
			config.keylayout = keylayout;
		}
		return conn;
	}

	@Override
	public void onText(String msg) throws Exception {
		processClientTextInput(runner, msg);
	}

	@Override
	public void onBinaryReceived(byte[] msg) throws Exception {
		processClientBinaryInput(runner, msg);
	}

	/**
	 * Binary input: 28 is data for a gateway channel (its name in 8 bytes, then the data), 29 the main
	 * session's history for joining viewers, 142 a command (a cursor image: id in 4 bytes, then the image),
	 * 146 a client control message, 147 data for a channel of the runner.
	 */
	protected void processClientBinaryInput(RdpRunner rdp, byte[] data) throws IOException {
		if (rdp == null || data.length < 2) {
			return;
		}
		switch (data[0] & 0xff) {
		case 28: {
			AbstractGatewayChannel channel = gatewayChannel == null ? null
					: gatewayChannel.findChannel(new String(data, 1, 8, "CP1252").trim());
			if (channel != null) {
				DataView view = new DataView(Arrays.copyOfRange(data, 9, data.length));
				view.markEnd(data.length - 9);
				channel.process(view);
			}
			break;
		}
		case 29:
			rdp.processHistory(data);
			break;
		case CLIENT_COMMAND:
			if ((data[1] & 0xff) == COMMAND_CURSOR) {
				int cursorId = (int) DataUtil.getLittleEndian32(data, 2);
				if (!CursorCache.has(cursorId)) {
					CursorCache.put(cursorId, Arrays.copyOfRange(data, 6, data.length));
				}
			}
			break;
		case CLIENT_CONTROL:
			processClientControl(data, 1);
			break;
		case CLIENT_FORWARD:
			if (!readOnly) {
				byte[] payload = new byte[data.length - 1];
				System.arraycopy(data, 1, payload, 0, payload.length);
				rdp.handleChannelData(payload, payload.length);
			}
			break;
		default:
			logger.warning("Invalid binary type:" + (data[0] & 0xff));
		}
	}

	/**
	 * Text input: two hex digits of message type followed by its data, fields split by tabs.
	 */
	protected void processClientTextInput(RdpRunner rdp, String txt) throws IOException, AccessException {
		if (rdp == null || txt == null || txt.length() < 2) {
			return;
		}
		int type = NumberUtil.parseHexInt(txt.substring(0, 2));
		String data = txt.substring(2);
		if (readOnly && type != CLIENT_COMMAND && type != CLIENT_SESSION && type != CLIENT_AGENT && type != 133
				&& !(type == 130 && !noMouseMove)) {
			return;
		}
		try {
			switch (type) {
			case 128: // button down
			case 129: // button up
			case 130: // move
			case 131: // wheel
				processMouse(rdp, type, data.split("\t"));
				break;
			case 132: {
				String[] ab = data.split("\t");
				int scancode = Integer.parseInt(ab[1]);
				if (isDisabledKey(scancode)) {
					break;
				}
				rdp.sendScancode(Integer.parseInt(ab[0]), scancode, ab.length > 2 ? Integer.parseInt(ab[2]) : 0);
				break;
			}
			case 133:
				onClientDisconnected();
				exit();
				break;
			case 134: {
				int tab = data.indexOf('\t');
				String text = tab == -1 ? data : data.substring(0, tab);
				for (int i = 0; i < text.length();) {
					int codePoint = text.codePointAt(i);
					i += Character.charCount(codePoint);
					if (codePoint >= 0x13) {
						rdp.sendUnicode(codePoint);
					}
				}
				break;
			}
			case CLIENT_AGENT:
				if (userAgent == null) {
					userAgent = data;
					logger.info("Session agent:" + getSessionId() + " user agent:" + data);
				} else if (!userAgent.equals(data)) {
					logger.severe("Session terminated:" + getSessionId() + ", unmatched user agents, expected:" + userAgent
							+ " actual:" + data + ", client connection is terminated");
					exit();
				}
				break;
			case CLIENT_CLIPBOARD:
				rdp.handleClipboardData(data, numericId);
				break;
			case 140:
				rdp.handleRemoteAppCommand(data);
				break;
			case CLIENT_SESSION:
				if (!loggedin && connectTo != null) {
					updateUsageInfo(cfg.userEmailAddress, connectTo.getServerID(), cfg.releaseDelay, true);
				}
				onLoggedin();
				break;
			case CLIENT_COMMAND:
				processCommand(rdp, data);
				break;
			default:
				break;
			}
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException e) {
			logger.log(Level.WARNING, "Invalid input:" + txt, e);
		}
	}

	/**
	 * Mouse: "x\ty\tbutton"; button 0 is the left one, any other the right one.
	 */
	private void processMouse(RdpRunner rdp, int type, String[] ab) {
		int x = (int) Float.parseFloat(ab[0]);
		int y = (int) Float.parseFloat(ab[1]);
		int flags;
		switch (type) {
		case 128:
			flags = 0x8000 | ("0".equals(ab[2]) ? 0x1000 : 0x2000);
			break;
		case 129:
			flags = "0".equals(ab[2]) ? 0x1000 : 0x2000;
			break;
		case 131:
			flags = "0".equals(ab[2]) ? 0x0280 : 0x0380;
			break;
		default:
			if (noMouseMove) {
				return;
			}
			flags = 0x0800;
			break;
		}
		rdp.sendMouse(flags, x, y);
	}

	private void processCommand(RdpRunner rdp, String command) throws IOException, AccessException {
		if (command.length() == 0) {
			return;
		}
		String args = command.substring(1);
		switch (command.charAt(0)) {
		case COMMAND_RESET: {
			int tab = args.indexOf('\t');
			if (tab > 0) {
				rdp.reconnect(Integer.parseInt(args.substring(0, tab)), Integer.parseInt(args.substring(tab + 1)));
			}
			break;
		}
		case COMMAND_JOIN_MODE:
			setJoinMode(NumberUtil.parseInt(args));
			break;
		case COMMAND_REQ_CONTROL:
			requestControl();
			break;
		case COMMAND_REFUSE_CONTROL:
			refuseControl(NumberUtil.parseInt(args));
			break;
		case COMMAND_GIVE_CONTROL:
			if (!hasControl()) {
				logger.severe("giveControl is denied. Session " + getNumericId() + " doesn't have control");
				exit();
				break;
			}
			rdp.giveControl(NumberUtil.parseInt(args), true);
			break;
		case COMMAND_KBD_SYNC:
			rdp.syncKeyboard(NumberUtil.parseInt(args), 0);
			break;
		case COMMAND_NOTIFY:
			processNotify(args);
			break;
		case COMMAND_THUMBNAIL:
			processThumbnail(args);
			break;
		case COMMAND_ALLOW_JOIN:
			processAllowJoin(args);
			break;
		case COMMAND_SESSION_CTRL:
			processSessionCtrl(args);
			break;
		default:
			break;
		}
	}

	/**
	 * Asks the browser client to start the monitor agent of the recorded session again.
	 */
	public void runMonitorAgent() {
		if (dataProcess == null) {
			return;
		}
		try {
			dataProcess.sendCommandExt("runMonitorAgent", null);
		} catch (IOException e) {
			logger.log(Level.WARNING, "runMonitorAgent", e);
		}
	}

	public void stopMonitorAgentTimer() {
		if (runner != null) {
			runner.stopMonitorTimer();
		}
	}

	@Override
	public void exit() {
		if (exited) {
			return;
		}
		exited = true;
		if (loggedin && connectTo != null) {
			updateUsageInfo(cfg.userEmailAddress, connectTo.getServerID(), cfg.releaseDelay, false);
		}
		if (runner != null) {
			runner.exit();
		}
		super.exit();
	}

	@Override
	public User getUser() {
		return usr;
	}

	@Override
	public String getRecordingFile() {
		if (cfg == null || cfg.sessionRecord == 0 || dataProcess == null) {
			return null;
		}
		String file = dataProcess.getRecordingFile();
		if (file != null) {
			return file;
		}
		try {
			return RecordingManager.getFileName(cfg.server, ".rdpv").toString();
		} catch (IllegalArgumentException | IOException e) {
			logger.log(Level.SEVERE, "getRecordingFile", e);
		}
		return null;
	}

	@Override
	public void disableClipboard() {
		if (runner != null) {
			runner.disableClipboard();
		}
	}

	@Override
	public boolean isJoinedSession() {
		return false;
	}

	@Override
	public int getSessioinType() {
		return 0;
	}

	@Override
	protected String getLoggedinUserName() {
		return cfg == null ? null : cfg.username;
	}

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"id\":\"").append(getSessionId());
		sb.append("\",\"server\":\"").append(JSON.escape(cfg != null ? cfg.server : ""));
		sb.append("\",\"clientIp\":\"").append(userIp);
		sb.append("\",\"clientAgent\":\"").append(JSON.escape(userAgent));
		sb.append("\",\"thumbnail\":\"").append(JSON.escape(getThumbnail()));
		sb.append("\",\"startTime\":\"").append(new Date(startTime).toString());
		sb.append("\",\"numericId\":").append(getNumericId());
		sb.append(",\"user\":\"").append(JSON.escape(cfg != null ? cfg.username : ""));
		sb.append("\",\"domain\":\"").append(JSON.escape(cfg != null ? cfg.domain : ""));
		sb.append("\",\"startTime2\":").append(startTime);
		sb.append(",\"port\":").append(cfg != null ? cfg.port : 0);
		String extraJson = getExtraJson();
		if (extraJson != null && extraJson.length() > 0) {
			sb.append(',').append(extraJson);
		}
		sb.append("}");
		return sb.toString();
	}

	@Override
	public String toJsonTableRow() {
		StringBuilder sb = new StringBuilder();
		sb.append("[\"").append(getSessionId());
		sb.append("\",\"").append(JSON.escape(cfg != null ? cfg.server : ""));
		sb.append("\",\"").append(userIp);
		sb.append("\",\"").append(JSON.escape(userAgent));
		sb.append("\",\"").append(new Date(startTime).toString());
		sb.append("\",").append(getNumericId());
		sb.append(",\"").append(JSON.escape(cfg != null ? cfg.username : ""));
		sb.append("\",\"").append(JSON.escape(cfg != null ? cfg.domain : ""));
		SessionInformation parent = getParent();
		sb.append("\",\"").append(parent == null ? "" : parent.getSessionId());
		sb.append("\",\"").append("RDP");
		String link = properties == null ? null : properties.get("symlink");
		sb.append("\",\"").append(link == null ? "" : link);
		sb.append("\",\"").append(JSON.escape(getThumbnail()));
		sb.append("\",").append(cfg != null ? cfg.port : 0);
		String validity = "";
		if (link != null) {
			SymLink symLink = UserDataManager.getSymLinkList().getSymLink(link);
			if (symLink != null) {
				validity = DateUtil.formatHourMinute(symLink.getValidTo().getTime() - System.currentTimeMillis());
			}
		}
		sb.append(",\"").append(validity).append("\"]");
		return sb.toString();
	}

	@Override
	public ResultHolder getCopyToText(String command, int sequence) {
		return runner == null ? null : runner.sendCutOrCopy(command, sequence);
	}

	@Override
	public String getProtocol() {
		return "RDP";
	}

	@Override
	public void startRecording(String name, int level, long subSessionId) {
		if (dataProcess == null) {
			return;
		}
		Map<String, String> map = new HashMap<>();
		map.put("name", name);
		map.put("width", String.valueOf(cfg.width));
		map.put("height", String.valueOf(cfg.height));
		map.put("color", String.valueOf(cfg.server_bpp));
		map.put("layout", String.valueOf(cfg.keylayout));
		map.put("namesuffix", ".rdpv");
		map.put("filetag", "RDPV");
		map.put("server", cfg.server);
		map.put("user", cfg.username);
		map.put("session", getSessionId());
		dataProcess.startSessionRecording(map, level);
	}

	/**
	 * A file of the session's redirected drive, by its path relative to the drive.
	 */
	@Override
	public Path getFile(String path) {
		if (runner == null || runner.driveDirectory == null || path == null) {
			return null;
		}
		Path file = runner.driveDirectory.resolve(path.replace('\\', '/')).normalize();
		return file.startsWith(runner.driveDirectory) && Files.isRegularFile(file) ? file : null;
	}

	@Override
	public boolean getFileStream(OutputStream os, String path) {
		Path file = getFile(path);
		if (file == null) {
			return false;
		}
		try {
			Files.copy(file, os);
			return true;
		} catch (IOException e) {
			logger.log(Level.WARNING, "getFileStream " + path, e);
			return false;
		}
	}

	@Override
	public FileStreamType getFileStreamType(String path) {
		Path file = getFile(path);
		if (file == null) {
			return null;
		}
		try {
			return new FileStreamType(path, Files.size(file));
		} catch (IOException e) {
			return null;
		}
	}

	/** A print job was converted to PDF: the browser is told the path to fetch it from. */
	@Override
	public void printSucceeded(String diskPdfPath, String userId, String sessionId, String pdfPath) {
		try {
			out.send(SessionCommand.ACTION_DOWNLOAD + diskPdfPath);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	@Override
	public void printFailed(String userId, String sessionId, String pdfPath, String errorMessage) {
		logger.warning("Converting " + pdfPath + " failed, exit code " + errorMessage);
		try {
			showMessage(new Message(Message.TYPE_ERROR, Information.ERROR_PDF_GENERATE, null));
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/** A line the converter printed. */
	@Override
	public void printMessage(String userId, String sessionId, String pdfPath, String message) {
		logger.fine(pdfPath + ": " + message);
	}
}
