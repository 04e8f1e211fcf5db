/*
 * Runs the gateway side of one browser VNC (RFB) session. processHandShake checks that VNC is
 * enabled and licensed, builds a VncConfig from the request properties, a symlink or the server
 * list, and license feature bits, then creates a DataProcessor and a VncRunner and starts the
 * runner. After that, text frames (two hex digits of command code plus payload) and binary frames
 * (first byte is the command) from the browser are decoded here and passed to the runner or to
 * session-control methods. The remaining overrides report the session as JSON and set up recording
 * once the handshake has created cfg and dataProcess.
 */
package com.privitra.websocket.handler;

import com.privitra.CopyToText;
import com.privitra.DataProcessor;
import com.privitra.FileStreamType;
import com.privitra.VncRunner;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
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
import com.privitra.recording.RecordingManager;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.tools.DateUtil;
import com.privitra.tools.JSON;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.StringUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.vnc.VncConfig;
import com.privitra.websocket.vnc.VncParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VncHandler extends AbstractSessionHandler {

	/**
	 * Compared against a char in processCommand, so it matches the command character '8'.
	 */
	private static final int COMMAND_HISTORY = 0x38;
	private static final Logger logger = Logger.getLogger(VncHandler.class.getName());
	boolean mouseDown;
	/**
	 * Set on the first exit() call so that later calls return at once and super.exit() runs only
	 * one time.
	 */
	private boolean existed;
	protected VncConfig cfg;
	private VncRunner runner;	
	protected DataProcessor dataProcess;

	public VncHandler() {
		mouseDown = false;
		existed = false;
	}

	/**
	 * Clears config options whose license bit is missing, adjusts the mask, and sends it to the
	 * client; it must run after cfg is built. A zero arg2 falls back to a fixed default mask. Bit
	 * 0x40 stays set only when recording is on and the config's recording warning is enabled, so
	 * with sessionRecord 0 a mask of 0x8042 becomes 0x8002. Without bit 0x8000 it throws before
	 * anything is sent.
	 */
	protected void overrideConfigByLicense(License license) throws IOException, ClientException {
		int features = license.arg2;
		if (features == 0) {
			features = 0xEDFF7F;
		}
		if ((features & 0x2) == 0) {
			cfg.mapClipboard = false;
		}
		Config config = Config.getInstance();
		if ((features & 0x40) == 0) {
			cfg.sessionRecord = 0;
		}
		if ((features & 0x100) == 0) {
			cfg.shadowing = false;
		}
		if ((features & 0x40) != 0 && (cfg.sessionRecord == 0 || !config.getRecWarning())) {
			features ^= 0x40;
		}
		// With no saved-session timeout configured, bit 0x400 is cleared so the client is not told
		// the feature exists.
		if (Config.getInstance().getSavedSessionTimeout() <= 0) {
			if ((features & 0x400) != 0)
				features ^= 0x400;
		}
		if ((features & 0x8000) == 0) {
			logger.severe("VNC feature is not supported by the license");
			throw new ClientException("VNC is not supported.");
		}
		sendFeatuerInfo(features);
	}

	private final static int CLIENT_VNC_AUTH = 0x20;
	private final static int CLIENT_NTLM_AUTH = 0x21;
	private final static int CLIENT_APPLE_AUTH = 0x22;
	private final static int CLIENT_SET_PIXEL_FMT = 0x23;
	
	/**
	 * Packs the mask as four little-endian bytes, Base64-encoded after the "3B" prefix; 0x8042
	 * becomes bytes 42 80 00 00.
	 */
	private final void sendFeatuerInfo(int features) throws IOException {
		byte[] bb = new byte[4];
		DataUtil.setLittleEndian32(bb, 0, features);
		out.send("3B" + Base64.encode(bb, 0, bb.length));
	}

	@Override
	public void processHandShake(String data, Map<String, String> properties) throws Exception {
		Config config = Config.getInstance();
		if (!config.isVNC()) {
			logger.warning("VNC is disabled");
			throw new ClientException("VNC is disabled by Administrator");
		}
		// A null license ends the handshake quietly, with no runner created.
		License license = checkLicense();
		if (license == null) {
			return;
		}
		// A client-supplied recording request is dropped unless the config allows it as a
		// parameter.
		if (properties.get("sessionRecord") != null && !config.hasSessionRecordParam()) {
			properties.remove("sessionRecord");
		}
		properties.put("_PARAM_SESSION_ID", getSessionId());
		properties.put("_PARAM_NUMERIC_ID", String.valueOf(numericId));
		ManagerInterface manager = config.getPluginManager();
		properties.get("pwd");
		isTrue(properties.get("share"));
		HandshakeInterface plugin;
		// A handshake plugin may return a different map, and every later lookup uses that map.
		if (manager != null && (plugin = manager.getHandshakePlugin()) != null) {
			properties = plugin.onHandshake(properties);
		}
		cfg = new VncConfig();
		cfg.localBindAddr = header.getLocalBindAddr();
		VncParameter.toConfig(properties, cfg, config);
		String linkName = properties.get("symlink");
		// Without a symlink the user account must be verified against the requested server, unless
		// the gateway only accepts symlink connections.
		if (linkName == null) {
			if (config.isSymlinkOnly()) {
				throw new ClientException("Symlink connection only");
			} else {
				verifyUserAccount(properties, properties.get("server"));
			}
		}
		if (linkName != null) {
			SymLink symLink = UserDataManager.getSymLinkList().getSymLink(linkName);
			int err = 0;
			if (symLink == null || !symLink.isValid()) {
				err = Information.ERROR_INVALID_SYMLINK;
			} else if (symLink.getPassword() != null && !symLink.getPassword().equals(properties.get("pwd"))) {
				err = Information.ERROR_WRONG_SYMLINK_PWD;
			}
			if (err > 0) {
				Message message = new Message(2, err, null);
				showMessage(message);
				throw new Exception("code:" + String.valueOf(err));
			}
			cfg.server = symLink.getResourceId();
		}
		// Computed before overrideConfig so that the user's own credentials, copied below, win
		// over any password the server list assigns.
		boolean singlePwd = (usr != null && usr.isTransferCredential()) && config.isVncTransferCredential();
		connectTo = overrideConfig(cfg);
		if (singlePwd) {
			cfg.username = usr.name;
			cfg.pwd = usr.getPassword();
		}
		overrideConfigByLicense(license);
		sendSessionInfo(false);
		// Binary frames are required: the session goes ahead if the client asked for binary or the
		// socket supports it, otherwise it throws.
		boolean textOnly = !isTrue(properties.get("binary"));
		if (textOnly && out.supportBinary()) {
			textOnly = false;
		}
		if (textOnly) {
			throw new ClientException("WebSocekt doesn't support binary data, please update your browser or use another one.");
		}
		dataProcess = new DataProcessor(this);
		// A password longer than three characters also counts as supplied by the gateway, which is
		// passed to resetParameters.
		singlePwd = singlePwd || (cfg.pwd != null && (cfg.pwd.length() > 3));
		runner = new VncRunner(dataProcess, cfg);
		setSessionId(getSessionId());
		runner.resetParameters(singlePwd);
		runner.setSessionId(getSessionId());
		runner.setTag(properties.get("__tag"));
		runner.start();
	}

	/**
	 * Returns null when there is no server list or no entry for cfg.server, leaving cfg as it is.
	 * A blocked server makes the client see an access-right message, closes the socket and throws.
	 * Otherwise the entry's server name and VNC options are written into cfg.
	 */
	private Connection overrideConfig(VncConfig cfg) throws Exception {
		ServerListInterface serverList = UserDataManager.getServerList();
		if (serverList == null) {
			return null;
		}
		if (!serverList.isAllowed(cfg.server)) {
			logger.warning("Access to " + cfg.server + " is blocked. @" + getSessionId());
			Message message = new Message(2, Information.ERROR_ACCESS_RIGHT, null);
			showMessage(message);
			out.close(1, null);
			throw new Exception("code:" + Information.ERROR_ACCESS_RIGHT);
		}
		Connection connection = serverList.getConnectionByIdOrServer(cfg.server);
		if (connection == null) {
			return null;
		}
		if (connection.server != null) {
			cfg.server = connection.server;
		}
		VncOption vncOption = connection.vnc;
		if (vncOption == null) {
			return connection;
		}
		StringUtil.equals(vncOption.password, cfg.pwd, true);
		vncOption.assignConfig(cfg);
		return connection;
	}

	@Override
	public void onText(String text) throws Exception {
		processClientTextInput(runner, text);
	}

	@Override
	public void onBinaryReceived(byte[] data) throws Exception {
		processClientBinaryInput(runner, data);
	}

	/**
	 * Byte 0 selects the action and the rest is usually the raw payload for the runner; when the
	 * runner has no client yet, auth and pixel-format frames are silently dropped.
	 */
	protected void processClientBinaryInput(VncRunner runner, byte[] input) throws IOException {
		int cmd = input[0] & 0xff;
		switch (cmd) {
			case CLIENT_VNC_AUTH:
				if (runner.client != null) {
					// When the gateway supplied the password, the runner answers the challenge
					// itself and the client's bytes are ignored.
					if (runner.overridePassword) {
						runner.resPassword();
					} else {
						runner.client.send(input, 1, input.length - 1);
					}
					if (VncRunner.logger.isLoggable(Level.FINE)) {
						VncRunner.logger.fine("* sendPassword ");
					}
				}
				break;
			case CLIENT_NTLM_AUTH:
				runner.forward(input);
				break;
			case CLIENT_APPLE_AUTH:
				if (runner.client != null || runner.appleAuth != null) {
					String username;
					String password;
					if (runner.overridePassword) {
						username = runner.cfg.username;
						password = runner.cfg.pwd;
					} else {
						// Fixed layout: 256 bytes of UTF-16LE username from offset 1 and 64 bytes
						// of password from offset 257, so the frame must be at least 321 bytes.
						username = new String(input, 1, 256, "UTF-16LE");
						password = new String(input, 257, 64, "UTF-16LE");
					}
					runner.sendAppletAuth(username, password);
				}
				break;
			case 0x23:
				if (runner.client != null) {
					// input[5] is byte 4 of the RFB SetPixelFormat message, its bits-per-pixel
					// field, recorded before the message is forwarded.
					runner.cfg.server_bpp = input[5];
					runner.client.setBpp(runner.cfg.server_bpp);
					runner.client.send(input, 1, input.length - 1);
					if (VncRunner.logger.isLoggable(Level.FINE)) {
						VncRunner.logger.fine("* setpixelfoformat: " + runner.cfg.server_bpp);
					}
				}
				break;
			case 0x92:
				processClientControl(input, 1);
				break;
			case 0x93:
				// Byte 1 is the RFB message type: 5 (PointerEvent) goes through mouse handling,
				// and 4 (KeyEvent) is dropped for read-only sessions.
				if (input[1] == 5) {
					processClientMouseEvent(input, 1, runner);
					return;
				}
				if (readOnly && input[1] == 4) {
					return;
				}
				runner.forward(input, 1);
				break;
			default:
				logger.warning("Invalid binary type:" + cmd);
				break;
		}
	}

	/**
	 * Pointer events with button mask 0 are moves and are dropped when noMouseMove is set; clicks
	 * are dropped when read-only. The event is forwarded first, then passed to the DataProcessor
	 * with big-endian x and y. Flags are 0x800 for a move, otherwise 0x8000 combined with the mask
	 * shifted left 12, so mask 1 gives 0x9000.
	 */
	private void processClientMouseEvent(byte[] data, int offset, VncRunner runner) throws IOException {
		boolean mouseMove = (data[offset + 1] == 0);
		if (mouseMove) {
			if (noMouseMove) {
				return;
			}
		} else if (readOnly) {
			return;
		}
		runner.forward(data, offset);
		int x = DataUtil.getBigEndian16(data, offset + 2);
		int y = DataUtil.getBigEndian16(data, offset + 4);
		int flags = mouseMove ? 0x800 : 0x8000 | (data[offset + 1] << 12);
		dataProcess.processMouseInput(flags, x, y, this);
	}

	protected void processClientTextInput(VncRunner runner, String text) throws IOException, AccessException {
		if (runner == null) {
			logger.warning("VncRunner is null");
			return;
		}
		if (text == null || text.length() < 2) {
			logger.warning("invalid cmd:" + text);
			return;
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Client input:" + text);
		}
		// The first two characters are a hex command code, so "8E2" gives 0x8E with payload "2".
		int cc = NumberUtil.parseHexInt(text.substring(0, 2));
		// Read-only sessions may only send session commands (0x8E).
		if (runner == null || (readOnly && cc != 0x8E)) {
			return;
		}
		text = text.substring(2);
		switch (cc) {
			case 0x85:
				onClientDisconnected();
				exit();
				break;
			case 0x87:
				// The first agent string is stored; a later different one ends the session.
				if (userAgent == null) {
					userAgent = text;
					logger.info("Session agent:" + getSessionId() + " user agent:" + userAgent);
				} else if (!userAgent.equals(text)) {
					logger.severe("Session terminated:" + getSessionId() + ", unmatched user agents, expected:" + userAgent + " actual:" + text + ", client connection is terminated");
					exit();
				}
				break;
			case 0x88:
				// Ignored until the runner is ready; tag '3' detaches the clipboard copy handler.
				if (!runner.ready || runner.client == null) {
					return;
				}
				char tag = text.charAt(0);
				switch (tag) {
					case '3':
						runner.client.copyText.handler = null;
						break;
					case '0':
					default:
						break;
				}
				break;
			case 0x8E:
				processCommand(text, runner);
				break;
			case 0x8D:
				processSessionInfo(text);
				break;
		}
	}

	@Override
	protected String getLoggedinUserName() {
		if (cfg == null) {
			return null;
		}
		return cfg.username;
	}

	private void processSessionInfo(String text) {
		onLoggedin();
	}

	/**
	 * The first character picks the command and the rest is its argument, parsed as an integer for
	 * join mode, refuse and give control.
	 */
	private void processCommand(String command, VncRunner runner) throws IOException, AccessException {
		char cmd = command.charAt(0);
		int param;
		switch (cmd) {
			case 'A':
				processAllowJoin(command.substring(1));
				break;
			case COMMAND_HISTORY:
				processHistory(command.substring(1), runner);
				break;
			case '7':
				String thumbnail = command.substring(1);
				processThumbnail(thumbnail);
				break;
			case '6':
				processNotify(command.substring(1));
				break;
			case '1':
				param = NumberUtil.parseInt(command.substring(1));
				setJoinMode(param);
				break;
			case '3':
				param = NumberUtil.parseInt(command.substring(1));
				refuseControl(param);
				break;
			case '4':
				if (this.runner != null) {
					// Only a session that holds control may hand it on; otherwise the session is
					// ended.
					if (!hasControl()) {
						logger.severe("giveConotrl is denied. Session " + getNumericId() + " doesn't have control");
						exit();
						return;
					}
					param = NumberUtil.parseInt(command.substring(1));
					this.runner.giveControl(param, true);
				}
				break;
			case '2':
				requestControl();
				break;
			default:
				break;
		}
	}

	private void processHistory(String history, VncRunner vnc) {
		vnc.addHistory(history);
	}

	@Override
	public void exit() {
		if (existed) {
			return;
		}
		existed = true;
		super.exit();
	}

	@Override
	public User getUser() {
		return null;
	}

	@Override
	public VncConfig getConfig() {
		return cfg;
	}

	@Override
	public String getRecordingFile() {
		// Returns null when recording is off or before the handshake created the DataProcessor. If
		// no file is open yet, a new name under the server with the ".vncv" suffix is generated; a
		// failure there is logged and null is returned.
		if (cfg.sessionRecord == 0) {
			return null;
		}
		if (dataProcess == null) {
			logger.warning("Can not get recording file: DataProcessor is not initiated");
			return null;
		}
		String name = dataProcess.getRecordingFile();
		if (name == null) {
			try {
				Path file = RecordingManager.getFileName(cfg.server, ".vncv");
				name = file.toString();
			} catch (IllegalArgumentException | IOException e) {
				logger.log(Level.SEVERE, "getRecordingFile", e);
			}
		}
		return name;
	}

	@Override
	public Runner getRunner() {
		return runner;
	}

	@Override
	public int getSessioinType() {
		return 1;
	}

	/**
	 * Builds the admin JSON object by hand; the server, agent and thumbnail are escaped, while the
	 * session id and client IP are written as they are. startTime is given both as a Date string
	 * and as raw milliseconds.
	 */
	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"id\":\"");
		sb.append(getSessionId());
		String server = (cfg != null && cfg.server != null) ? cfg.server : "";
		sb.append("\",\"server\":\"");
		sb.append(JSON.escape(server));
		sb.append("\",\"clientIp\":\"");
		sb.append(userIp);
		sb.append("\",\"clientAgent\":\"");
		sb.append(JSON.escape(userAgent));
		sb.append("\",\"thumbnail\":\"");
		sb.append(JSON.escape(getThumbnail()));
		sb.append("\",\"startTime\":\"");
		sb.append(new Date(startTime).toString());
		sb.append("\",\"numericId\":");
		sb.append(getNumericId());
		// User and domain are not reported for VNC sessions
		String user = "";
		String domain = "";
		sb.append(",\"user\":\"");
		sb.append(user);
		sb.append("\",\"domain\":\"");
		sb.append(domain);
		sb.append("\",\"hostId\":");
		int hostId = 0;
		sb.append(hostId);
		sb.append(",\"startTime2\":");
		sb.append(startTime);
		sb.append(",\"port\":");
		sb.append(cfg != null ? cfg.port : 0);
		String extra = getExtraJson();
		if (extra != null && extra.length() > 0) {
			sb.append(',');
			sb.append(extra);
		}
		sb.append("}");
		return sb.toString();
	}

	@Override
	public String toJsonTableRow() {
		StringBuilder sb = new StringBuilder();
		sb.append("[\"");
		sb.append(getSessionId());
		String server = (cfg != null && cfg.server != null) ? cfg.server : "";
		sb.append("\",\"");
		sb.append(JSON.escape(server));
		sb.append("\",\"");
		sb.append(userIp);
		sb.append("\",\"");
		sb.append(JSON.escape(userAgent));
		sb.append("\",\"");
		sb.append(new Date(startTime).toString());
		sb.append("\",");
		sb.append(getNumericId());
		// User and domain are not reported for VNC sessions
		String user = "";
		String domain = "";
		sb.append(",\"");
		sb.append(user);
		sb.append("\",\"");
		sb.append(domain);
		SessionInformation parent = getParent();
		String parentId = parent == null ? "" : parent.getSessionId();
		sb.append("\",\"");
		sb.append(parentId);
		sb.append("\",\"");
		sb.append("RFB");
		String linkName = properties.get("symlink");
		if (linkName == null) {
			linkName = "";
		}
		sb.append("\",\"");
		sb.append(linkName);
		sb.append("\",\"");
		sb.append(JSON.escape(getThumbnail()));
		sb.append("\",");
		sb.append(cfg != null ? cfg.port : 0);
		sb.append(",\"");
		String validity = "";
		if (linkName != null) {
			SymLink symLink = UserDataManager.getSymLinkList().getSymLink(linkName);
			if (symLink != null) {
				Date validTo = symLink.getValidTo();
				// Remaining time until the symlink expires, in milliseconds, formatted as hours
				// and minutes; it stays empty when no symlink of that name is found.
				long time = validTo.getTime() - System.currentTimeMillis();
				validity = DateUtil.formatHourMinute(time);
			}
		}
		sb.append(validity);

		sb.append("\"");
		sb.append("]");
		return sb.toString();
	}

	@Override
	public CopyToText getCopyToText(String id, int type) {
		// Ignores id and type and returns the copy-text object of the runner's client connection.
		return runner.client.copyText;
	}

	@Override
	public String getProtocol() {
		return "RFB";
	}

	@Override
	public void disableClipboard() {
	}
	
	/**
	 * Does nothing before the handshake has created the DataProcessor; otherwise recording
	 * metadata is taken from the current cfg.
	 */
	@Override
	public void startRecording(String path, int mode, long period) {
		if (dataProcess != null) {
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("name", path);
			properties.put("width", String.valueOf(cfg.width));
			properties.put("height", String.valueOf(cfg.height));
			properties.put("color", String.valueOf(cfg.server_bpp));
			properties.put("layout", String.valueOf(cfg.keylayout));
			properties.put("namesuffix", ".vncv");
			properties.put("filetag", "VNCV");
			properties.put("server", cfg.server);
			properties.put("user", cfg.username);
			properties.put("session", getSessionId());			
			dataProcess.startSessionRecording(properties, mode);
		}
	}

	@Override
	public Path getFile(String linkOrPath) {
		return null;
	}

	@Override
	public boolean getFileStream(OutputStream out, String uid) {
		return false;
	}

	@Override
	public FileStreamType getFileStreamType(String uid) {
		return null;
	}

	@Override
	public boolean isJoinedSession() {
		return false;
	}
}
