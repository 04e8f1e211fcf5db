/*
 * Connects one websocket client to a Runner that a main session and its joined shadow sessions
 * share. The handshake first rejects requests that carry an error code and checks an optional auth
 * token. It then merges credentials from headers, a cookie or the URL into the parameter map and
 * calls the base handler. After that, control passing, join modes, pausing, pings and two-factor
 * login travel as prefixed text frames or as binary frames with CLIENT_CONTROL at byte 0 and a
 * subtype at byte 2. State changes are reported to registered SessionListeners, walked from last
 * to first with their exceptions dropped. exit() sends onClose, clears the listeners and hands
 * over or shuts down the shared Runner.
 */
package com.privitra.websocket.handler;

import com.google.zxing.WriterException;
import com.privitra.AbstractProtocol;
import com.privitra.GatewayChannelList;
import com.privitra.HtmlToRtf;
import com.privitra.ImageException;
import com.privitra.LicenseManager;
import com.privitra.ResultHolder;
import com.privitra.FileStreamType;
import com.privitra.TokenVerifier;
import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.InputInterface;
import com.privitra.gateway.client.OutputSource;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.client.SessionListener;
import com.privitra.gateway.client.SessionListenerExt;
import com.privitra.gateway.client.SessionSaveInfo;
import com.privitra.gateway.client.TwoFactorAuth;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.ServerGroup;
import com.privitra.gateway.connection.ServerGroupList;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.gateway.plugin.AbstractGatewayChannel;
import com.privitra.http.HttpTool;
import com.privitra.http.RequestHeader;
import com.privitra.license.License;
import com.privitra.recording.RecordingCallbackInterface;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.tools.JSON;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.rdp.interfaces.SessionInfo;

/**
 * Subclasses supply the Runner, the protocol name, file access and the logged-in user name through
 * the abstract methods declared below.
 */
public abstract class AbstractSessionHandler extends AbstractHandler
		implements OutputSource, SessionInformation, RecordingCallbackInterface {
	/**
	 * Set by verifyUserAccount from the user list once the account name resolves; it stays null
	 * when no user list is configured.
	 */
	public User usr;

	/**
	 * Comes from ClientManager in the constructor; handshake replaces it only when a numericId
	 * parameter verifies to a positive value.
	 */
	protected int numericId;
    protected boolean readOnly;
    protected boolean noMouseMove;
    /**
     * Snapshot of readOnly and noMouseMove taken by setReadOnly just before it overwrites them, so
     * loginWithTotpCode can restore the state that existed before the two-factor pause.
     */
    protected boolean oldReadOnly;
    protected boolean oldNoMouseMove;
	/**
	 * True until takeBackControl runs; giveControl sets it back, and hasControl and exit read it.
	 */
	protected boolean control = true;
	/**
	 * Single-bit feature masks, one bit each from bit 0 to bit 20, meant to be combined with OR
	 * and tested with AND.
	 */
	protected static final int FEATURE_BASIC = 1;
	protected static final int FEATURE_CLIPBOARD = 1 << 1;
	protected static final int FEATURE_AUDIO_PLAYBACK = 1 << 2;
	protected static final int FEATURE_PRINT = 1 << 3;
	protected static final int FEATURE_FILE = 1 << 4;
	protected static final int FEATURE_REMOTEAPP = 1 << 5;
	protected static final int FEATURE_SESSION_REC = 1 << 6;
	protected static final int FEATURE_NO_UPLOAD = 1 << 7;
	protected static final int FEATURE_SHADOWING = 1 << 8;
	protected static final int FEATURE_REMOTEFX = 1 << 9;
	protected static final int FEATURE_SAVE_SESSION = 1 << 10;
	protected static final int FEATURE_REMOTE_ASSISTANCE = 1 << 11;
	protected static final int FEATURE_SSH = 1 << 12;
	protected static final int FEATURE_TELNET = 1 << 13;
	protected static final int FEATURE_AUDIO_RECORD = 1 << 14;
	protected static final int FEATURE_VNC = 1 << 15;
	protected static final int FEATURE_FILE_CLIP = 1 << 16;
	protected static final int FEATURE_NO_DOWNLOAD = 1 << 17;
	protected static final int FEATURE_SFTP = 1 << 18;
	protected static final int FEATURE_SMART_CARD = 1 << 19;
	protected static final int FEATURE_FILE_NO_VIEW = 1 << 20;

	/**
	 * Union of twelve of the flags above; it leaves out BASIC, SESSION_REC, SAVE_SESSION,
	 * REMOTE_ASSISTANCE, the NO_UPLOAD and NO_DOWNLOAD restrictions, FILE_CLIP, SFTP and
	 * FILE_NO_VIEW.
	 */
	protected static final int FEATURE_PROFESSIONAL = FEATURE_CLIPBOARD | FEATURE_AUDIO_PLAYBACK | FEATURE_PRINT | FEATURE_FILE | FEATURE_REMOTEAPP | FEATURE_SHADOWING //
			| FEATURE_REMOTEFX | FEATURE_SSH | FEATURE_TELNET | FEATURE_AUDIO_RECORD | FEATURE_VNC | FEATURE_SMART_CARD;

	public static final int FEATURE_ALL = 15597439;
	protected static final int FEATURE_ALL_SSH = 15514963;
	// command
	protected static final int COMMAND_RESET = 0x30; // 48;
	protected static final int COMMAND_JOIN_MODE = 0x31; // 49;
	protected static final int COMMAND_REQ_CONTROL = 0x32;// 50;
	protected static final int COMMAND_REFUSE_CONTROL = 0x33; // 51;
	protected static final int COMMAND_GIVE_CONTROL = 0x34; // 52;
	protected static final int COMMAND_KBD_SYNC = 0x35;// 53;
	protected static final int COMMAND_NOTIFY = 0x36;// 54;
	protected static final int COMMAND_THUMBNAIL = 0x37; // 55
	protected static final int COMMAND_CURSOR = 0x38; // 56
	protected static final int COMMAND_SAVE_SESSION = 0x39; // 57
	protected static final int COMMAND_ALLOW_JOIN = 0x41; // 65
	protected static final int COMMAND_SESSION_CTRL = 0x42; // 66

	/**
	 * processSessionCtrl compares these with the first character of the session-control message,
	 * so 0x30 matches '0', 0x31 matches '1' and so on up to '3'.
	 */
	private static final int SESSION_RESUME = 0x30; // 48;
	private static final int SESSION_PAUSE = 0x31; // 49;
	private static final int SESSION_CLOSE = 0x32; // 50;
	private static final int SESSION_JOIN_CLOSE_MODE = 0x33; // 51;

	/**
	 * Frame type codes; CLIENT_CONTROL is written at byte 0 of every binary control frame built in
	 * this class (pong, ping, auth result and two-factor info).
	 */
	protected static final int CLIENT_AGENT = 0x87; // 135
	protected static final int CLIENT_CLIPBOARD = 0x88; // 136
	protected static final int CLIENT_SESSION = 0x8d; // 141
	protected static final int CLIENT_COMMAND = 0x8e; // 142
	public static final int CLIENT_CONTROL = 0x92; // 146
	public static final int CLIENT_FORWARD = 0x93;

	protected static final int CLIENT_FILE = 0x3a; // 58
	/**
	 * Subtype codes of a control frame, read by processClientControl at the offset it is given and
	 * written at byte 2 of outgoing frames.
	 */
	private static final int CLIENT_CONTROL_PING = 0x0;
	private static final int CLIENT_CONTROL_PONG = 0x1;
	private static final int CLIENT_CONTROL_PING_INFO = 0x2;
	private static final int CLIENT_CONTROL_DISPLAY = 0x3;
	private static final int CLIENT_CONTROL_DISPLAY_CAP = 0x4;
	public static final int CLIENT_CONTROL_SERVR_CAP = 0x5;
	public static final int CLIENT_CONTROL_KBD_SYNC = 0x6;
	public static final int CLIENT_CONTROL_AUTH = 0x7;

	/**
	 * Mode byte that follows CLIENT_CONTROL_AUTH; the same value is echoed as the type byte of the
	 * result frame.
	 */
	private static final byte CLIENT_CONTROL_AUTH_DISABLE = 0x0;
	private static final byte CLIENT_CONTROL_AUTH_ENABLE = 0x1;
	private static final byte CLIENT_CONTROL_AUTH_LOGIN = 0x2;

	public static final byte SERVR_CAP_CLIP = 0x0;

	private SessionSaveInfo saveSession;
	/**
	 * Volatile, so a status written on one thread is seen by getSessionStatus on another;
	 * handshake sets it to 1.
	 */
	private volatile int sessionStatus = 1;
	/**
	 * Changed only inside pauseSession(boolean), and only when the requested state differs.
	 */
	private boolean paused;
	/**
	 * Each row is one key sequence; isDisabledKey matches it against the newest entries of
	 * keyHistory.
	 */
	protected static int[][] disabledKeys;
	protected GatewayChannelList gatewayChannel;
	/**
	 * Guard that makes onClientDisconnected act only on its first call.
	 */
	protected boolean clientDisconnected;
	/**
	 * Guarded by its own monitor on every add, walk and clear.
	 */
	private List<SessionListener> listeners = new ArrayList<SessionListener>();

	private static final Logger logger = Logger.getLogger(AbstractSessionHandler.class.getName());
	/**
	 * Milliseconds, taken from a ping-info frame as seconds times 1000; getAliveStatus uses it
	 * only when it is at least 1000.
	 */
	protected int pingInterval;
	static {
		// Runs once when the class loads, so every handler shares one table and later
		// configuration changes are not picked up.
		disabledKeys = Config.getInstance().getDisableKeys();
	}

	protected AbstractSessionHandler() {
		numericId = ClientManager.getInstance().getId();
	}

	/**
	 * May return null, for example before a connection exists; most methods below check for that
	 * and fall back to a default.
	 */
	public abstract Runner getRunner();

	public abstract ResultHolder getCopyToText(String name, int type);

	/**
	 * Set once by onLoggedin; exit logs a failed login when a main session ends while this is
	 * still false.
	 */
	protected boolean loggedin;

	/**
	 * The last LEN_KEY_HISTORY key codes, oldest first; a key equal to the newest entry is not
	 * added again.
	 */
	int[] keyHistory = new int[LEN_KEY_HISTORY];
	private final static int LEN_KEY_HISTORY = 4;

	/**
	 * Returns true when the newest key codes end with any configured disabled sequence. Example:
	 * after pressing 17 and then 18 the history is [0, 0, 17, 18]; for the row {17, 18}, k starts
	 * at 2, both entries match and the method returns true.
	 */
	protected boolean isDisabledKey(final int keyCode) {
		// A held key that repeats its code leaves the history unchanged, so auto-repeat cannot
		// push older keys out of a sequence.
		if (keyCode != keyHistory[keyHistory.length - 1]) {
			for (int i = 0, len = keyHistory.length - 1; i < len; i++) {
				keyHistory[i] = keyHistory[i + 1];
			}
			keyHistory[keyHistory.length - 1] = keyCode;
		}
		final int len = disabledKeys.length;
		boolean found = false;
		for (int i = 0; i < len; i++) {
			final int keyLen = disabledKeys[i].length;
			int j = 0, k = keyHistory.length - keyLen;
			for (; j < keyLen; j++) {
				// The assignment inside the condition records each comparison; the first mismatch
				// leaves found false and breaks, so found is true only when the whole row matched.
				if (found = disabledKeys[i][j] == keyHistory[k++]) {
					continue;
				}
				break;
			}
			if (found) {
				break;
			}
		}
		return found;
	}

	protected Connection connectTo;

	/**
	 * Returns the connection that subclasses store in connectTo; it may still be null.
	 */
	public Connection connectingTo() {
		return connectTo;
	}

	/**
	 * Returns null when there is no group list, the config names no server, or that server id does
	 * not name a group; otherwise the group chooses server IDs for the config's user email.
	 */
	protected String getSelectedServerIDsFromGroup(RdpConfig config) {
		final String serverID;
		final String prefessionClientEmail;
		ServerGroup sg;
		ServerGroupList serverGroupList;

		if ((serverGroupList = UserDataManager.getServerGroupList()) == null) {
			return null;
		}

		if ((serverID = config.server) == null) {
			return null;
		}

		if ((sg = serverGroupList.getGroupByID(serverID)) == null) {
			return null;
		}

		prefessionClientEmail = config.userEmailAddress;
		return sg.getServerIDsFromGroup(prefessionClientEmail);
	}

	/**
	 * Converts the release option into a hold time in milliseconds before updating usage. Example:
	 * "Release after 2 hours" gives 120 * 60 * 1000 = 7,200,000. Blank, null, unrecognized options
	 * and every disconnect use 0. Without a server list the method does nothing.
	 */
	protected void updateUsageInfo(String emailAddr, String serverID, String selReleaseOption, final boolean isConnected) {
		// Update server usage info
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("AbstractSessionHandler updateUsageInfo(): userEmail=" + emailAddr + ", serverID=" + serverID + ", isConnection=" + isConnected);
		}

		final ServerListInterface serverList;
		if ((serverList = UserDataManager.getServerList()) != null) {
			long releaseTimer = 0;
			if (isConnected) {
				if (selReleaseOption == null || selReleaseOption.trim().isEmpty() || "Release right away".equalsIgnoreCase(selReleaseOption)) {
					releaseTimer = 0L;
				} else if ("Release after 1 hour".equalsIgnoreCase(selReleaseOption)) {
					releaseTimer = 60 * 60 * 1000L;
				} else if ("Release after 2 hours".equalsIgnoreCase(selReleaseOption)) {
					releaseTimer = 120 * 60 * 1000L;
				}
			}
			serverList.updateServerUsageInfo(emailAddr, serverID, releaseTimer, isConnected);
		}
	}

	@Override
	public List<SessionInformation> getJoinedSessionsWithParent() {
		// A session without a Runner reports a new empty list rather than null.
		if (getRunner() != null) {
			return getRunner().getAllSessions();
		}
		return new ArrayList<SessionInformation>();
	}

	/**
	 * Refuses the control request of another session in the group. Listeners get that session's
	 * information before the Runner acts. Without a Runner the method does nothing.
	 */
	public void refuseControl(int sessionId) throws IOException {
		final Runner runner;
		if ((runner = getRunner()) != null) {
			logger.info("Refused control request from " + sessionId);
			final SessionInformation info = runner.getSessionById(sessionId);
			synchronized (listeners) {
				// Walks the listeners from last to first; only SessionListenerExt instances are
				// called, and any Throwable is dropped so that one listener cannot stop the others
				// or the caller.
				for (int i = listeners.size(); i-- > 0;) {
					SessionListener listener;
					if ((listener = listeners.get(i)) != null && listener instanceof SessionListenerExt) {
						try {
							((SessionListenerExt) listener).onRefuseControl(info);
						} catch (Throwable e) {
						}
					}
				}
			}
			getRunner().refuseControl(sessionId);
		}
	}

	@Override
	public void refuseControl() throws IOException {
		// Called on the session whose own request was refused; its client gets an info message
		// before the listeners run.
		showMessage(new Message(Message.TYPE_INFO, Information.INFO_CONTRL_REFUSED, null));
		logger.info("Session " + numericId + " requesting control was refused");
		synchronized (listeners) {
			for (int i = listeners.size(); i-- > 0;) {
				SessionListener listener;
				if ((listener = listeners.get(i)) != null && listener instanceof SessionListenerExt) {
					try {
						((SessionListenerExt) listener).onRefuseControl(this);
					} catch (Throwable e) {
					}
				}
			}
		}
	}

	/**
	 * Asks the Runner to hand control straight to this session's numeric id; without a Runner the
	 * method does nothing.
	 */
	public void requestControl() throws IOException {
		if (getRunner() == null) {
			return;
		}
		getRunner().giveControl(numericId, true);
	}

	@Override
	public void setJoinMode(int joinMode) throws IOException, AccessException {
		if (getRunner() == null) {
			throw new AccessException("Runner isn't running");
		}

		if (joinMode == getRunner().getJoinMode()) {
			return;
		}

		if (getJoinCloseMode() == 0) {
			// main session controls all join modes
			if (getRunner().getMainSession() != this) {
				showMessage("Join mode can not be changed.");
				return;
			}
		}
		getRunner().setJoinMode(joinMode);

		// Mode 0 gives every session control; any other mode gives control only to the session
		// that set it.
		if (joinMode == 0) {
			getRunner().giveControlToAll();
		} else {
			getRunner().giveControl(numericId, true);
		}

		synchronized (listeners) {
			for (int i = listeners.size(); i-- > 0;) {
				SessionListener listener;
				if ((listener = listeners.get(i)) != null && listener instanceof SessionListenerExt) {
					try {
						((SessionListenerExt) listener).onJoinModeChange(joinMode);
					} catch (Throwable e) {
					}
				}
			}
		}
	}

	@Override
	public int getJoinMode() {
		if (getRunner() == null) {
			return 0;
		}
		return getRunner().getJoinMode();
	}

	@Override
	public int getNumericId() {
		return numericId;
	}

	@Override
	public SessionInformation getParent() {
		return null;
	}

	@Override
	public List<SessionInformation> getJoinedSessions() {
		if (getRunner() != null) {
			return getRunner().getJoinedSessions();
		}
		return new ArrayList<SessionInformation>();
	}

	@Override
	public boolean hasControl() {
		return control;
	}

	/**
	 * The previous flags are saved before the new ones are stored, and noMouseMove is stored as
	 * the inverse of allowMouseMove.
	 */
	@Override
	public void setReadOnly(boolean readOnly, boolean allowMouseMove) {
        oldReadOnly = this.readOnly;
        oldNoMouseMove = this.noMouseMove;
		this.readOnly = readOnly;
		this.noMouseMove = !allowMouseMove;
	}

	@Override
	public void giveControl() throws IOException {
		final int joinMode = getJoinMode();
		out.send(new StringBuilder("3E3{\"mode\":").append(joinMode)//
				.append(",\"isShadow\":").append(getRunner() == null)//
				.append("}")//
				.toString());
		control = true;
		readOnly = false;
		noMouseMove = false;
		logger.info("Session " + numericId + " has control");
		synchronized (listeners) {
			for (int i = listeners.size(); i-- > 0;) {
				SessionListener listener;
				if ((listener = listeners.get(i)) != null && listener instanceof SessionListenerExt) {
					try {
						((SessionListenerExt) listener).onGiveControl(this);
					} catch (Throwable e) {
					}
				}
			}
		}
	}

	@Override
	public void takeBackControl() throws IOException {
		final int joinMode = getJoinMode();
		out.send(new StringBuilder("3E4{\"mode\":").append(joinMode)//
				.append(",\"isShadow\":").append(getRunner() == null)//
				.append("}")//
				.toString());
		control = false;
		readOnly = true;
		noMouseMove = (joinMode == 1);
		logger.info("Session " + numericId + " doesn't have control anymore.");
		synchronized (listeners) {
			for (int i = listeners.size(); i-- > 0;) {
				SessionListener listener;
				if ((listener = listeners.get(i)) != null && listener instanceof SessionListenerExt) {
					try {
						((SessionListenerExt) listener).onTakeBackControl(this);
					} catch (Throwable e) {
					}
				}
			}
		}
	}

	@Override
	public void requestControl(final SessionInformation requestor) throws IOException {

		out.send(new StringBuilder("3E5").append(sessionInfo2Json(requestor, true)).toString());

		logger.info("Session " + requestor.getNumericId() + " request control from session " + numericId);
		synchronized (listeners) {
			for (int i = listeners.size(); i-- > 0;) {
				SessionListener listener;
				if ((listener = listeners.get(i)) != null && listener instanceof SessionListenerExt) {
					try {
						((SessionListenerExt) listener).onRequestControl(requestor, this);
					} catch (Throwable e) {
					}
				}
			}
		}

	}

	@Override
	public void requestJoin(SessionInformation requester) throws IOException {
		out.send(new StringBuilder("3EB").append(sessionInfo2Json(requester, true)).toString());

		logger.info("Session " + requester.getNumericId() + " request joining session " + numericId);
		synchronized (listeners) {
			for (int i = listeners.size(); i-- > 0;) {
				SessionListener listener;
				if ((listener = listeners.get(i)) != null && listener instanceof SessionListenerExt) {
					try {
						((SessionListenerExt) listener).onRequestJoin(requester, this);
					} catch (Throwable e) {
					}
				}
			}
		}
	}

	@Override
	public InputInterface getInput() {
		return getRunner();
	}

	@Override
	public void setListener(SessionListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	@Override
	public void setThumbnail(int width, int interval) throws IOException {
		if (getParent() != null) {
			width = 0;
			interval = 0;
		}

		out.send(new StringBuilder("3E9{\"width\":").append(width).append(",\"interval\":").append(interval).append("}").toString());
	}

	@Override
	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * May be null; checkLicense treats a null account under a per-user license as an invalid user.
	 */
	public String getAccount() {
		return properties.get("account");
	}

	@Override
	public Map<String, String> getClientProperties() {
		return clientProperties;
	}

	@Override
	public void setSaveSession(SessionSaveInfo saveSessionFile) {
		this.saveSession = saveSessionFile;
	}

	@Override
	public SessionSaveInfo getSaveSession() {
		return saveSession;
	}

	@Override
	public int getSessionStatus() {
		return sessionStatus;
	}

	/**
	 * Name spelled as it stands; handshake calls it with 1.
	 */
	public void setSessionStaus(int sessionStatus) {
		this.sessionStatus = sessionStatus;
	}

	/**
	 * Returns false when the parameters carry neither errMsgCode nor errMsgValue. Otherwise the
	 * client gets an error message, with ERROR_GENERAL as the code if only a value was given, and
	 * the connection is closed. The method returns true even when sending or closing fails, so
	 * handshake stops either way.
	 */
	protected boolean verifyErroCode(Map<String, String> parameterMap) {

		String errMsgCode = parameterMap.get("errMsgCode");
		String errMsgValue = parameterMap.get("errMsgValue");
		if (errMsgCode == null && errMsgValue == null) {
			return false;
		}
		if (errMsgCode == null) {
			errMsgCode = String.valueOf(Information.ERROR_GENERAL);
		}
		try {
			Message msg = new Message(Message.TYPE_ERROR, errMsgCode, errMsgValue);
			out.sendMessage(msg);
			logger.warning("errMsgCode: " + errMsgCode + " errMsgValue: " + errMsgValue + ", Connection was refused: "+this.sessionId);
	
			try {
				// The 300 ms pause separates sending the error from closing the socket; an
				// interrupt cuts it short, but the close still happens.
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			out.close(1, null);
		}
		catch(IOException ect) {
			
		}
		return true;
	}

	@Override
	protected void handshake(String host, Map<String, String> parameterMap) throws Exception {
		if (verifyErroCode(parameterMap)) {
			return;
		}
		String numericId;
		if ((numericId = parameterMap.get("numericId")) != null) {
			int _numericId;
			// A numericId parameter replaces the constructor's id only when ClientManager verifies
			// it to a positive value; otherwise the original id stays.
			if ((_numericId = ClientManager.getInstance().verifyNumericId(numericId)) > 0) {
				this.numericId = _numericId;
			}
		}
		
		final String token;
		String tokenName;
		// The token check applies only when a token name is configured. A missing token and a
		// token that fails TokenVerifier for this session id both end the handshake with a
		// ClientException.
		if ((tokenName = Config.getInstance().getAuthTokenName()) != null) {
			if ((token = parameterMap.get(tokenName)) == null) {
				throw new ClientException("You are not authorized to access the server");
			}

			if(!TokenVerifier.checkAuthToken(token, getSessionId())) {
				logger.severe("Invalid token:"+token + " from session:"+getSessionId());
				throw new ClientException("Invalid token");				
			}
		}
		
		parseCredentialFromOtherSrc(parameterMap, header);
		
		super.handshake(host, parameterMap);
		
		if (logger.isLoggable(Level.FINEST)) {
			// The password is logged only as "***" or an empty string, never in clear.
			logger.finest("*** verify auth, user:" + parameterMap.get("user") + " pwd:" + (parameterMap.get("pwd") != null ? "***" : ""));
		}

		setSessionStaus(1);
		String joinCloseMode;
		if ((joinCloseMode = parameterMap.get("joinCloseMode")) != null) {
			// A non-numeric mode is logged and ignored, but an AccessException from
			// setJoinCloseMode is not caught here and ends the handshake.
			try {
				setJoinCloseMode(NumberUtil.parseInt(joinCloseMode));
			} catch (NumberFormatException ex) {
				logger.severe("Invalid JoineCloseMode:" + ex.getMessage());
			}
		}
		synchronized (listeners) {
			for (int i = listeners.size(); i-- > 0;) {
				SessionListener listener;
				if ((listener = listeners.get(i)) != null && listener instanceof SessionListenerExt) {
					try {
						((SessionListenerExt) listener).onCreate(this);
					} catch (Throwable e) {
					}
				}
			}
		}
	}

	/**
	 * Fills user, account, pwd and possibly server, port and symlink in parameterMap. The
	 * credential source is the Authorization header, else the __SV_TOKEN_A cookie, else the URL
	 * parameter of that name; cookie and URL values are decrypted first. The gw_* headers are
	 * applied last and override anything found earlier.
	 */
	public static void parseCredentialFromOtherSrc(Map<String, String> parameterMap, RequestHeader header) {
		// Basic auth
		String auth = header.getHeader("Authorization");
		if (auth == null) {
			if (logger.isLoggable(Level.FINER))
				logger.finer("No Basic Auth info");
			String cookie = header.getCookie();
			if (cookie != null) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("*** Auth info from cookie");
				}
				int start;
				// lastIndexOf picks the last occurrence of the cookie, and adding 13 skips
				// "__SV_TOKEN_A=". Example: "a=1; __SV_TOKEN_A=xyz; b=2" yields "xyz", cut at the
				// next ';'; when the cookie comes last the value runs to the end of the string.
				if ((start = cookie.lastIndexOf("__SV_TOKEN_A=")) != -1) {
					int end;
					if ((end = cookie.indexOf(";", start += 13)) == -1) {
						end = cookie.length();
					}
					cookie = HttpTool.decode(cookie.substring(start, end));
				} else {
					cookie = null;
				}
			}
			if (cookie == null) {
				cookie = parameterMap.get("__SV_TOKEN_A");
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("*** Auth info from URL");
				}
			}
			if (cookie != null) {
				try {
					auth = AbstractProtocol.decryptText(cookie);
				} catch (Throwable t) {
					// A value that cannot be decrypted is dropped silently, leaving auth null so
					// no credentials come from it.
					;
				}
			}
		}
		if (auth != null) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("*** Auth info found");
			}
			int start;
			if ((start = auth.indexOf("Basic ")) != -1) {
				String s;
				int colon;
				// Splits at the first colon only, so "alice:p:w" gives user alice and password
				// "p:w"; a missing colon or a leading colon (empty user) adds nothing.
				if ((colon = (s = new String(Base64.decode(auth.substring(start + 6)))).indexOf(':')) > 0) {
					String u = s.substring(0, colon);
					parameterMap.put("user", u);
					parameterMap.put("account", u);
					parameterMap.put("pwd", s.substring(colon + 1));
				}
			} else if ((start = auth.indexOf("Spark ")) != -1) {
				// Tab-separated fields in the order user, pwd, server, port, symlink; empty fields
				// are skipped. Example: "bob\t\thost" sets user and account to bob and server to
				// host, and sets no password.
				String[] tokens = auth.substring(start + 6).split("\t");
				int len = tokens.length;
				if (len > 0) {
					if (tokens[0].length() > 0) {
						parameterMap.put("user", tokens[0]);
						parameterMap.put("account", tokens[0]);
					}
					if (len > 1) {
						if (tokens[1].length() > 0) {
							parameterMap.put("pwd", tokens[1]);
						}
						if (len > 2) {
							if (tokens[2].length() > 0) {
								parameterMap.put("server", tokens[2]);
							}
							if (len > 3 && tokens[3].length() > 0) {
								parameterMap.put("port", tokens[3]);
							}
							if (len > 4 && tokens[4].length() > 0) {
								parameterMap.put("symlink", tokens[4]);
							}
						}
					}
				}
			}
		}

		String hostname;
		// Header values overwrite whatever the Authorization header, cookie or URL supplied.
		if ((hostname = header.getHeader("gw_server")) != null) {
			parameterMap.put("server", hostname);
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("*** server from header:" + hostname);
			}
		}
		String port;
		if ((port = header.getHeader("gw_port")) != null) {
			parameterMap.put("port", port);
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("*** port from header:" + port);
			}
		}

		String symlink;
		if ((symlink = header.getHeader("gw_symlink")) != null) {
			parameterMap.put("symlink", symlink);
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("*** symlink from header:" + symlink);
			}
		}

		String user;
		if ((user = header.getHeader("gw_user")) != null) {
			parameterMap.put("user", user);
			parameterMap.put("account", user);
		}
		String pwd;
		if ((pwd = header.getHeader("gw_pwd")) != null) {
			parameterMap.put("pwd", pwd);
		}

	}

	@Override
	public void pauseSession(boolean pause) throws IOException {
		if (paused != pause) {
			paused = pause;
			out.send(PlayHandler.commandStatausToJson(pause ? 0 : 1, true));
			logger.info("session " + getNumericId() + (paused ? " paused" : " resumed"));
			synchronized (listeners) {
				for (int i = listeners.size(); i-- > 0;) {
					SessionListener listener;
					if ((listener = listeners.get(i)) != null && listener instanceof SessionListenerExt) {
						try {
							((SessionListenerExt) listener).onSessionPaused(this);
						} catch (Throwable e) {
						}
					}
				}
			}
		}
	}

	/**
	 * Pauses or resumes another session of the group by id; listeners get that session's
	 * information before the Runner acts, and without a Runner the method does nothing.
	 */
	protected void pauseSession(int numericId, boolean pause) throws IOException {
		final Runner runner;
		if ((runner = getRunner()) != null) {
			logger.info((pause ? "pause" : "resume") + " session " + numericId);
			final SessionInformation info = runner.getSessionById(numericId);
			synchronized (listeners) {
				for (int i = listeners.size(); i-- > 0;) {
					SessionListener listener;
					if ((listener = listeners.get(i)) != null && listener instanceof SessionListenerExt) {
						try {
							((SessionListenerExt) listener).onSessionPaused(info);
						} catch (Throwable e) {
						}
					}
				}
			}
			runner.pauseSession(numericId, pause);
		}
	}

	@Override
	public boolean isSessionPaused() {
		return paused;
	}

	/**
	 * Takes a comma-separated list of channel names and creates the channel list on first use.
	 * Each channel found is bound to this session and its output, opened, and only then
	 * registered. Unknown names are logged and skipped; names are not trimmed, so "a, b" looks up
	 * " b". A null or empty list does nothing.
	 */
	protected void initGatewayChannel(final String channelNames) throws InstantiationException, IllegalAccessException {
		if (channelNames != null && channelNames.length() > 0) {
			if (gatewayChannel == null) {
				gatewayChannel = new GatewayChannelList();
			}
			String[] tokens = channelNames.split(",");
			AbstractGatewayChannel channel;
			for (int i = 0, len = tokens.length; i < len; i++) {
				String name;
				if ((channel = (AbstractGatewayChannel) HandlerManager.getChannel(name = tokens[i])) != null) {
					channel.setSessionInfo(this);
					channel.setOutput(out);
					channel.open();
					gatewayChannel.registerChannel(channel);
				} else {
					logger.severe("Gateway channel with name " + name + " not found");
				}
			}
		}
	}

	/**
	 * Appends one "id":"name" member. The name is the client's "name" property, else defaultName,
	 * else the client's __ip for a joined session or "Admin" for the main one.
	 */
	private static final void addSessionId(StringBuilder builder, SessionInformation info, String defaultName) {
		final int id = info.getNumericId();
		final Map<String, String> clientProperties;
		String name;
		if ((name = (clientProperties = info.getClientProperties()).get("name")) == null) {
			name = defaultName != null ? defaultName : info.isJoinedSession() ? clientProperties.get("__ip") : "Admin";
		}
		builder.append('\"');
		builder.append(id);
		builder.append("\":\"");
		builder.append(name);
		builder.append("\"");
	}

	/**
	 * A joined session always emits an empty "sessions" object; a main session lists every session
	 * from getJoinedSessionsWithParent, comma-separated.
	 */
	private static final void addSessionIds(StringBuilder builder, SessionInformation curSession) {
		// sessions
		builder.append(",\"sessions\":{");
		if (!curSession.isJoinedSession()) {
			final List<SessionInformation> sessions;
			final int ssize;
			if ((ssize = (sessions = curSession.getJoinedSessionsWithParent()).size()) > 0) {
				for (int i = 0; i < ssize; i++) {
					SessionInformation session;
					if (i > 0) {
						builder.append(',');
					}
					session = sessions.get(i);
					addSessionId(builder, session, null);
				}
			}
		}
		builder.append("}");
	}

	/**
	 * Builds the session description JSON by hand, in order: identity, control state, config
	 * flags, group sessions, parent id, display size, web address, extra client properties, and
	 * optionally the client properties and user name.
	 */
	public static String sessionInfo2Json(SessionInformation requester, boolean returnClientProperties) {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("{\"session\":\"").append(requester.getSessionId());
		buffer.append("\",\"numericId\":").append(requester.getNumericId());
		buffer.append(",\"appId\":\"").append(Config.getInstance().getAppId());
		buffer.append("\",\"ver\":\"").append("6.2.0");
		SessionConfig config = requester.getConfig();
		if (config.protocolVersion != null) {
			buffer.append("\",\"protocolVersion\":\"").append(config.protocolVersion);
		}
		buffer.append("\",\"joinMode\":").append(requester.getJoinMode());
		buffer.append(",\"hasControl\":").append(requester.hasControl());
		buffer.append(",\"decompressingRDP61\":");
		boolean rdpAssistance = false;
		boolean rdp61c = false;
		if (config != null && config instanceof RdpConfig) {
			rdp61c = ((RdpConfig) config).decompressingRDP61;
			rdpAssistance = ((RdpConfig) config).assistance != null;
		}
		buffer.append(rdp61c).append(",\"isAssistance\":").append(rdpAssistance);
		Map<String, String> clientProperties;
		addSessionIds(buffer, requester);
		// parent
		buffer.append(",\"joined\":").append(requester.getParent() == null ? 0 : requester.getParent().getNumericId());
		clientProperties = requester.getClientProperties();
		if (config != null) {
			int width, height;
			width = config.width;
			height = config.height;
			String monitor;

			// Actual width & height if client is running in multiple monitors
			// env
			monitor = clientProperties.get("monitor");

			if (logger.isLoggable(Level.FINE)) {
				logger.fine("cfgW: " + config.width + " cfgH:" + config.height + " monitor:" + monitor + " w:" + clientProperties.get("width") + " h:" + clientProperties.get("height"));
			}

			// The configured size is replaced only when the client reports a "monitor" property.
			// Example: config 1024x768 with monitor set and client width "3840" gives width 3840
			// and height 768 if no client height is present. A non-numeric value throws
			// NumberFormatException.
			if (monitor != null) {
				String actualWidth, actualHeight;
				if ((actualWidth = clientProperties.get("width")) != null) {
					width = Integer.parseInt(actualWidth, 10);
				}
				if ((actualHeight = clientProperties.get("height")) != null) {
					height = Integer.parseInt(actualHeight, 10);
				}
			}

			buffer.append(",\"width\":").append(width);
			buffer.append(",\"height\":").append(height);
			buffer.append(",\"displayControl\":").append(config.displayControl);
			buffer.append(",\"sessionRecord\":").append(config.sessionRecord);

			boolean _isRail = false;
			if (config instanceof RdpConfig) {
				_isRail = ((RdpConfig) config).isRail;
			}
			buffer.append(",\"isApp\":").append(_isRail);
		}
		final String webAddress;
		if ((webAddress = Config.getInstance().getWebAddress()) != null && webAddress.length() > 0) {
			buffer.append(",\"webAddress\":\"").append(webAddress).append('\"');
		}
		String cp;
		if ((cp = requester.getProperties().get("__clientProperties")) != null) {
			String[] entries;
			// Reads "__clientProperties" as '&'-separated key=value pairs split at the first '='.
			// Example: "theme=dark&pwd=x&flag" adds only theme, because pwd is a filtered key and
			// flag has no '='.
			for (int i = 0, len = (entries = cp.split("&")).length, idx; i < len; i++) {
				final String entry = entries[i];
				if ((idx = entry.indexOf('=')) != -1) {
					final String key = entry.substring(0, idx);
					final String value = entry.substring(idx + 1);
					if ("session".equals(key) || "numericId".equals(key) || "hasControl".equals(key) || "joinMode".equals(key)
							|| "user".equals(key) || "pwd".equals(key) || "domain".equals(key)) {
						continue;
					}
					buffer.append(",\"").append(key).append("\":\"").append(JSON.escape(value)).append('\"');
				}
			}
		}
		// Identity and credential keys are skipped, and width and height are skipped too because
		// the effective size was already written above.
		if (returnClientProperties) {
			for (Map.Entry<String, String> e : clientProperties.entrySet()) {
				final String key = e.getKey();
				final String value = e.getValue();
				if (key == null || value == null) {
					continue;
				}
				// filter
				if ("session".equals(key) || "numericId".equals(key) || "hasControl".equals(key) || "joinMode".equals(key)) {
					continue;
				}
				if ("user".equals(key) || "pwd".equals(key) || "domain".equals(key)) {
					continue;
				}
				if ("width".equals(key) || "height".equals(key)) {
					continue;
				}
				buffer.append(",\"").append(key);
				buffer.append("\":\"").append(JSON.escape(value));
				buffer.append("\"");
			}
			User user;
			if ((user = requester.getUser()) != null && user.name != null) {
				buffer.append(",\"_user\":\"").append(JSON.escape(user.name)).append("\"");
			}
		}
		buffer.append("}");
		return buffer.toString();
	}

	/**
	 * Tells the client the licensee under "1B" before checking anything. An expired license
	 * (negative days left) closes the connection. A per-user license without an account or user
	 * list sends ERROR_INVALID_USER and closes. Both cases return null, so callers must treat null
	 * as failure.
	 */
	protected License checkLicense() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, SignatureException, IOException, URISyntaxException, ImageException {
		License license = LicenseManager.checkLicense();
		int daysleft = license.daysleft();

		StringBuilder agent = new StringBuilder();

		agent.append("I").append(license.licensee);
		out.send("1B" + agent);

		if (daysleft < 0) {
			logger.severe("License expired");
			out.close(1, null);
			return null;
		}

		String account;
		if (license.isUser()) {
			if ((account = getAccount()) == null || UserDataManager.getUserList() == null) {
				out.sendMessage(new Message(2, Information.ERROR_INVALID_USER, null));
				out.close(1, null);
				logger.severe("Invalid user: " + account);
				return null;
			}
		}
		return license;
	}

	@Override
	public void onClientDisconnected() {
		if (clientDisconnected) {
			return;
		}
		clientDisconnected = true;
		if (this instanceof RdpHandler) {
			((RdpHandler) this).stopMonitorAgentTimer();
		}
		synchronized (listeners) {
			for (int i = listeners.size(); i-- > 0;) {
				try {
					listeners.get(i).onClientDisconnected(this);
				} catch (Throwable e) {
				}
			}
		}
	}

	@Override
	public void showMessage(Message msg) throws IOException {
		out.send(new StringBuilder("1A").append(msg.toJSON()).toString());
	}

	@Override
	public void showMessage(String text) throws IOException {
		out.send(new StringBuilder("1A").append(Message.toJSON(Message.TYPE_INFO, Information.INFO_NOTIFY, text)).toString());
	}

	/**
	 * Text without a tab is shown to the other sessions of the group, with this session removed
	 * from the list first. A leading tab is ignored. Otherwise the part before the tab is a code
	 * and the rest is split on ';'. Example: "42\ta;b" sends code "42" with args [a, b].
	 */
	protected void processNotify(final String msgs) throws IOException {
		final int idx = msgs.indexOf("\t");
		if (idx == -1) {
			// Not from other session in the group
			final List<SessionInformation> sessions = getJoinedSessionsWithParent();
			sessions.remove(this);
			for (int i = 0, len = sessions.size(); i < len; i++) {
				sessions.get(i).showMessage(msgs);
			}
		} else {
			if (idx == 0) { // not code
				return;
			}
			String[] otherArgs = msgs.substring(idx + 1).split(";");
			sendNotify(msgs.substring(0, idx), otherArgs);
		}
	}

	/**
	 * With no arguments nothing is sent to ClientManager.
	 */
	protected void sendNotify(String code, String[] otherArgs) throws IOException {
		if (otherArgs.length == 0) {
			return;
		}
		ClientManager.getInstance().notify(code, otherArgs);
	}

	protected boolean joinable = true;

	@Override
	public void allowJoin(boolean allow) throws Exception {
		joinable = allow;
	}

	@Override
	public boolean isJoinable() {
		return joinable;
	}

	/**
	 * The message is "<cmd>\t<value>": cmd is the first character, compared with '0' to '3', and a
	 * missing value becomes 0. Example: "1\t7" pauses session 7. For JOIN_CLOSE_MODE the value is
	 * the new mode, not an id. Unknown commands, a missing Runner and any exception (an empty
	 * message included) leave the session unchanged, and exceptions are logged.
	 */
	protected void processSessionCtrl(final String msg) {
		try {
			final int cmd;
			final String[] params = msg.split("\t");
			cmd = params[0].charAt(0);
			final int numericId = params.length > 1 ? NumberUtil.parseInt(params[1]) : 0;
			final Runner runner;
			if ((runner = getRunner()) != null) {
				switch (cmd) {
				case SESSION_RESUME:
					pauseSession(numericId, false);
					break;
				case SESSION_PAUSE:
					pauseSession(numericId, true);
					break;
				case SESSION_CLOSE:
					runner.closeSession(numericId);
					break;
				case SESSION_JOIN_CLOSE_MODE:
					setJoinCloseMode(numericId);
					break;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * The message is "<id>\t<flag>"; only "1" allows. An id of 0 or this session's own id changes
	 * this session, any other id is passed to the Runner. A missing or bad field is logged.
	 */
	protected final void processAllowJoin(final String msg) {
		final String[] params = msg.split("\t");
		try {
			final int numericId = NumberUtil.parseInt(params[0]);
			final boolean allow = "1".equals(params[1]);
			if (numericId == 0 || numericId == this.numericId) {
				allowJoin(allow);
			} else {
				final Runner runner;
				if ((runner = getRunner()) != null) {
					runner.allowJoin(numericId, allow);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	@Override
	public void setJoinCloseMode(int mode) throws IOException, AccessException {
		if (getRunner() == null) {
			throw new AccessException("Runner isn't running");
		}

		if (mode == getRunner().getJoinCloseMode()) {
			return;
		}
		if (isJoinedSession()) {
			logger.warning("setJoinCloseMode in a joined session is not allowed");
			return;
		}
		getRunner().setJoinCloseMode(mode);
		synchronized (listeners) {
			for (int i = listeners.size(); i-- > 0;) {
				SessionListener listener;
				if ((listener = listeners.get(i)) != null && listener instanceof SessionListenerExt) {
					try {
						((SessionListenerExt) listener).onJoinCloseModeChange(mode);
					} catch (Throwable e) {
					}
				}
			}
		}
	}

	@Override
	public int getJoinCloseMode() {
		if (getRunner() == null) {
			return 0;
		}
		return getRunner().getJoinCloseMode();
	}

	@Override
	public abstract boolean isJoinedSession();

	@Override
	public void exit() {
		synchronized (listeners) {
			for (int i = listeners.size(); i-- > 0;) {
				SessionListener listener;
				if ((listener = listeners.get(i)) != null && listener instanceof SessionListenerExt) {
					try {
						((SessionListenerExt) listener).onClose(this);
					} catch (Throwable e) {
					}
				}
			}
			// Clearing the list means notifications raised after this point reach no listener.
			listeners.clear();
		}
		super.exit();

		final boolean joined = isJoinedSession();
		if (!joined && !loggedin) {
			logger.warning("Failed login from " + userIp + " agent:" + userAgent + " session:" + getSessionId());
		}
		// A joined session gives control back to its parent; a main session in join-close mode 1
		// resets the join mode to 0 and gives control to all. Failures are logged and do not stop
		// the teardown.
		if (hasControl() && getJoinMode() != 0) {
			try {
				if (joined) {
					getParent().giveControl();
				} else {
					if (getJoinCloseMode() == 1) {
						if (getRunner() != null) {
							getRunner().setJoinMode(0);
							getRunner().giveControlToAll();
						}
					}
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		final Runner runner = getRunner();

		if (joined) {
			if (runner != null) {
				runner.removeShadowProcessor(this);
				if (!runner.hasShadowProcessor(this)) {
					logger.info("No more sessions, closing...");
					runner.exit();
				}
			}
			return;
		}
		final int joinCloseMode = getJoinCloseMode();
		if (joinCloseMode == 0) {
			if (runner != null) { // main session
				runner.exit();
			}
		} else {
			// is a host
			runner.removeShadowProcessor(this);
			if (!runner.hasShadowProcessor(this)) {
				runner.exit();
			}
		}
	}

	private String thumbnail;

	/**
	 * Keeps the latest thumbnail for getThumbnail and passes it to ClientManager under this
	 * session's id.
	 */
	protected void processThumbnail(String data) {
		thumbnail = data;
		ClientManager.getInstance().processThumbnail(getSessionId(), data);
	}

	/**
	 * Runs its body once. For an RdpHandler it first sends two-factor info, logging rather than
	 * throwing any failure, and then notifies listeners with onLoggedin.
	 */
	protected void onLoggedin() {
		if (!loggedin) {
			loggedin = true;
			try {
				if (this instanceof RdpHandler)
					sendTwoFAInfo();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "sendTwoFAInfo", e);
			}
			synchronized (listeners) {
				for (int i = listeners.size(); i-- > 0;) {
					SessionListener listener;
					if ((listener = listeners.get(i)) != null && listener instanceof SessionListenerExt) {
						try {
							((SessionListenerExt) listener).onLoggedin(this);
						} catch (Throwable e) {
						}
					}
				}
			}
		}
	}

	@Override
	public String getThumbnail() {
		// A session with a parent always reports the parent's thumbnail.
		return getParent() == null ? thumbnail : getParent().getThumbnail();
	}

	/**
	 * Case-sensitive: "VNC" and "RFB" give 1, "SSH" gives 2, "TELNET" gives 3, and anything else,
	 * null included, gives 0.
	 */
	public static int getProtocolTypeByName(String protoName) {
		if ("VNC".equals(protoName))
			return 1;
		if ("RFB".equals(protoName)) {
			return 1;
		}
		if ("SSH".equals(protoName)) {
			return 2;
		}
		if ("TELNET".equals(protoName)) {
			return 3;
		}
		return 0;
	}

	/**
	 * offset points at the subtype byte and is advanced as fields are read; unknown subtypes are
	 * ignored.
	 */
	protected void processClientControl(final byte[] buf, int offset) throws IOException {
		byte type = buf[offset++];
		switch (type) {
		case CLIENT_CONTROL_PING: {
			// When the Runner does not take the ping, the client gets a pong echo of length
			// buf.length + 1: CLIENT_CONTROL, a zero byte, PONG, then every byte of buf from the
			// fixed index 2 on. Example: a 5-byte ping gives mlen 3 and a 6-byte reply.
			if (!getRunner().ping()) {
				final int mlen = buf.length - 2;
				final byte[] msg = new byte[mlen + 3];
				msg[0] = (byte) CLIENT_CONTROL; // 0x92
				msg[2] = CLIENT_CONTROL_PONG;
				System.arraycopy(buf, 2, msg, 3, mlen);
				out.send(msg, 0, msg.length);
			}
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Ping received: " + System.currentTimeMillis());
			}
		}
			break;
		case CLIENT_CONTROL_PONG:
			lastClientPongTime = System.currentTimeMillis();
			break;
		case CLIENT_CONTROL_PING_INFO:
			// Each byte is a count of seconds, so 0 to 255 s; a byte of 30 gives 30000 ms.
			// noRespLimit changes only when a second byte is present.
			pingInterval = (buf[offset++] & 0xFF) * 1000;
			if (buf.length > offset) {
				noRespLimit = (buf[offset] & 0xFF) * 1000;
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Ping info, interval:" + pingInterval + " noRespLimit:" + noRespLimit);
			}
			break;
		case CLIENT_CONTROL_DISPLAY:
			// Mode 1 suppresses output, 2 requests a refresh, and any other value lets output
			// resume. The rectangle stays (0,0,1,1) unless at least 8 bytes remain, read as
			// little-endian 16-bit left, top, right and bottom.
			byte mode = buf[offset++];
			boolean suppress = mode == 1; // allow or not
			int top, left, right, bottom;
			top = left = 0;
			right = bottom = 1;
			if (buf.length - offset > 7) {
				left = DataUtil.getLittleEndian16(buf, offset);
				offset += 2;
				top = DataUtil.getLittleEndian16(buf, offset);
				offset += 2;
				right = DataUtil.getLittleEndian16(buf, offset);
				offset += 2;
				bottom = DataUtil.getLittleEndian16(buf, offset);
			}
			if (mode == 2) {
				getRunner().refresh(left, top, right, bottom);
			} else {
				getRunner().suppressOutput(suppress, left, top, right, bottom);
			}
			break;
		case CLIENT_CONTROL_DISPLAY_CAP: // a Client is able to change its
											// window-size
			getConfig().displayControl = true;
			break;
		case CLIENT_CONTROL_AUTH:
			processClientAuth(buf, offset);
			break;
		}
	}

	/**
	 * Layout after the subtype: one mode byte, two skipped bytes, then a 6-character ASCII code.
	 * Unknown modes do nothing, and any failure in the handlers reaches the caller wrapped in an
	 * IOException.
	 */
	private void processClientAuth(final byte[] buf, int offset) throws IOException {
		byte mode = buf[offset++];
		offset += 2;
		String code = null;
		try {
			code = new String(buf, offset, 6, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			logger.log(Level.SEVERE, "Totp code decode", e);
		}
		try {
			switch (mode) {
			case CLIENT_CONTROL_AUTH_DISABLE:
				setTotpAuth(CLIENT_CONTROL_AUTH_DISABLE, code);
				break;
			case CLIENT_CONTROL_AUTH_ENABLE:
				setTotpAuth(CLIENT_CONTROL_AUTH_ENABLE, code);
				break;
			case CLIENT_CONTROL_AUTH_LOGIN:
				loginWithTotpCode(code);
				break;
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Sends the 6-byte frame [CLIENT_CONTROL, 0, AUTH, 2, type, result]. A success that arrives
	 * while still paused also resumes the session, lifts every input restriction and ends output
	 * suppression.
	 */
	private void sendToptpResult(byte type, byte result) throws IOException {
		byte[] msg = new byte[6];
		msg[0] = (byte) CLIENT_CONTROL;
		msg[2] = CLIENT_CONTROL_AUTH;
		msg[3] = 2;
		msg[4] = type;
		msg[5] = result;
		out.send(msg, 0, msg.length);
		if (result == 1 && paused) {
			pauseSession(false);
			setReadOnly(false, false);
			Runner runner;
			if ((runner = getRunner()) != null) {
				runner.suppressOutput(false, 0, 0, 0, 0);
			}
		}
	}

	/**
	 * Compares the code with the one generated now from the logged-in user's stored secret. On a
	 * match the session resumes, the flags saved by setReadOnly are restored, and output resumes
	 * over the full config area, for example (0,0,1919,1079) for 1920x1080. paused is already
	 * false when the result goes out, so sendToptpResult skips its own resume step.
	 */
	private void loginWithTotpCode(String code) throws NoSuchAlgorithmException, IOException {
		String generated = HtmlToRtf.totpNow(TwoFactorAuth.getTwoFactorAuth(getLoggedinUserName()).secret);
		boolean loggedin = generated != null && generated.equals(code);
		if (loggedin) {
			pauseSession(false);
			setReadOnly(this.oldReadOnly, !this.oldNoMouseMove);
			Runner runner;
			if ((runner = getRunner()) != null) {
				SessionConfig cfg = getConfig();
				runner.suppressOutput(false, 0, 0, cfg.width - 1, cfg.height - 1);
			}
		}
		sendToptpResult(CLIENT_CONTROL_AUTH_LOGIN, (byte) (loggedin ? 1 : 0));
	}

	/**
	 * Throws ClientException when no user name is known. Otherwise it enables two-factor auth only
	 * for the ENABLE mode, disables it for any other, and echoes the mode with the outcome.
	 */
	private void setTotpAuth(byte enabled, String code) throws ClientException, NoSuchAlgorithmException, IOException {
		String username = getLoggedinUserName();
		if (username == null || username.length() == 0) {
			throw new ClientException("Can not get user name for two-factor authentication");
		}
		boolean success = TwoFactorAuth.setTwoFA(username, (enabled == CLIENT_CONTROL_AUTH_ENABLE) ? true : false, code);
		sendToptpResult(enabled, (byte) (success ? 1 : 0));
	}

	/**
	 * Skipped when two-factor auth is configured off (mode 0) or a gateway user is attached. The
	 * frame header is [CLIENT_CONTROL, 0, AUTH, enabled]. When auth is not yet enabled it adds the
	 * mode byte, a little-endian 32-bit length and a 200x200 QR PNG of the otpauth URI built from
	 * the base32 secret, the user name and a fixed issuer label; a 1500-byte PNG gives a 1509-byte
	 * frame.
	 */
	private void sendTwoFAInfo() throws NoSuchAlgorithmException, WriterException, IOException {
		int mode = Config.getInstance().getTwoFA();
		if (mode == 0 || getUser() != null) {
			return;
		}
		String username = getLoggedinUserName();
		if (username == null || username.length() == 0) {
			return;
		}
		TwoFactorAuth twoFA = TwoFactorAuth.createIfAbsent(username);

		byte[] uriPng = null;
		int mlen = 4;
		if (!twoFA.enabled) {
			String uri = HtmlToRtf.buildOtpAuthUri(HtmlToRtf.base32Encode(twoFA.secret), username, "RemoteSpark");
			uriPng = HtmlToRtf.encodeQrPng(uri, 200, 200);
			mlen += 1 + 4 + uriPng.length;
		}
		byte[] msg = new byte[mlen];
		msg[0] = (byte) CLIENT_CONTROL;
		msg[2] = CLIENT_CONTROL_AUTH;
		msg[3] = twoFA.enabled ? (byte) 1 : 0;
		// A user who already has two-factor auth, or any user under mode 2, is paused, made
		// read-only and has output suppressed until loginWithTotpCode succeeds.
		if (twoFA.enabled || mode == 2) {
			pauseSession(true);
			setReadOnly(true, false);
			Runner runner;
			if ((runner = getRunner()) != null) {
				runner.suppressOutput(true, 0, 0, 0, 0);
			}
		}
		if (!twoFA.enabled) {
			msg[4] = (byte) mode;
			DataUtil.setLittleEndian32(msg, 5, uriPng.length);
			System.arraycopy(uriPng, 0, msg, 9, uriPng.length);
		}
		out.send(msg, 0, msg.length);
	}

	/**
	 * Records only when the Runner has a data processor. Without a "__record_name" property the
	 * name is server and user joined by '_', with backslashes in the user turned into dots, or
	 * just the server when the user name is empty. Example: server "srv1" and user "DOM\bob" give
	 * "srv1_DOM.bob".
	 */
	@Override
	public void startRecording() {
		if (getDataProcessor() != null) {
			String name = properties.get("__record_name");
			final SessionConfig config = getConfig();
			if (name == null) {
				String user = config.username.replace('\\', '.');
				name = config.username.length() > 0 ? config.server + '_' + user : config.server;
			}
			startRecording(name, config.sessionRecord, 0);
		}
	}

	/**
	 * Returns null when there is no Runner, and the recording methods treat that as "not
	 * recording".
	 */
	private final DataProcessor<AbstractSessionHandler> getDataProcessor() {
		final Runner runner;
		if ((runner = getRunner()) == null) {
			return null;
		}
		return runner.getDataProcessor();
	}

	/**
	 * Does nothing unless a recording is running; otherwise it records the file name as operation
	 * 3.
	 */
	public void recordFileDownload(String fielName) {
		final DataProcessor<AbstractSessionHandler> processor;
		if (!isRecording() || (processor = getDataProcessor()) == null) {
			return;
		}
		processor.recordFileOperation(fielName, 3);
	}

	@Override
	public void stopRecording() {
		final DataProcessor<AbstractSessionHandler> processor;
		if ((processor = getDataProcessor()) != null)
			processor.stopRecording();
	}

	@Override
	public boolean isRecording() {
		final DataProcessor<AbstractSessionHandler> processor;
		if ((processor = getDataProcessor()) == null) {
			return false;
		}
		return processor.isRecording();
	}

	@Override
	public void onSizeReachLimit(long sizeLimit) {
		// reconnect
		final DataProcessor<AbstractSessionHandler> processor;
		if ((processor = getDataProcessor()) != null) {
			HashMap<String, String> p = new HashMap<String, String>();
			p.putAll(processor.getRecordingProperties());
			int level = processor.getRecordingLevel();
			stopRecording();
			getRunner().reconnect(0, 0);
			processor.startSessionRecording(p, level, sizeLimit, this);
		}
	}

	/**
	 * lastServerPingTime is set on every pingClientAndServer call and lastClientPongTime on every
	 * PONG frame; in this class noRespLimit is only logged.
	 */
	private long lastServerPingTime;
	private long lastClientPongTime;
	private int noRespLimit;

	@Override
	public int getAliveStatus() {
		if (out == null || !out.isHealthy()) {
			return 0;
		}
		long now = System.currentTimeMillis();
		if (pingInterval > 999) {
			long sentTime;
			if ((sentTime = (now - out.lastSentTime())) > (pingInterval * 12)) {
				logger.info("server dead:" + true + " idleTime:" + sentTime + " pingInterval:" + pingInterval + " noresp:" + noRespLimit);
				return 0;
			}
		}
		// Active when pinging has started and a pong arrived within 3 s, or when the output both
		// received and sent something within 3 s.
		if (lastServerPingTime > 0 && (now - lastClientPongTime) < 3000) { // 3 secs
			return 1;
		}
		if ((now - out.lastReceivedTime()) < 3000 && (now - out.lastSentTime()) < 3000) { // 3 secs
			return 1;
		}
		return 2;
	}

	@Override
	public boolean pingClientAndServer(int interval) {
		lastServerPingTime = System.currentTimeMillis();
		if ((lastServerPingTime - out.lastSentTime()) > interval) {
			byte[] msg = new byte[3];
			msg[0] = (byte) CLIENT_CONTROL;
			msg[2] = CLIENT_CONTROL_PING;
			try {
				out.send(msg, 0, msg.length);
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				exit();
				return false;
			}
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Ping client: " + System.currentTimeMillis());
			}
			final Runner runner;
			if ((runner = getRunner()) != null) {
				try {
					runner.refresh(0, 0, 1, 1);
				} catch (IOException e) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A session without a parent counts as first; otherwise it is first only when it heads
	 * getJoinedSessions.
	 */
	protected boolean isFirstSession() {
		if (getParent() == null) {
			return true;
		}
		final List<SessionInformation> sessions = getJoinedSessions();
		if (sessions.get(0) == this) {
			return true;
		}
		return false;
	}

	/**
	 * Sends this session's description under "38"; it does nothing while there is no output.
	 */
	protected void sendSessionInfo(final boolean getClientProperties) throws IOException {
		if (out != null) {
			out.send(new StringBuilder("38").append(sessionInfo2Json(this, getClientProperties)).toString());
		}
	}

	/**
	 * The user of a "__SV_TOKEN_S" cookie, "session-account" with the account url-encoded, checked as
	 * verifyUserAccount checks it: the session must match, the user may use the server and the
	 * session has not timed out. account and session, when given, are used instead of the cookie's.
	 *
	 * @return null when there is no user list or nothing names a user
	 */
	public static User authentication(String cookie, String server, String account, String session) throws ClientException {
		UserListInterface users = UserDataManager.getUserList();
		if (users == null || !users.hasUsers()) {
			return null;
		}
		int pos;
		// Splits at the first '-', so the session part cannot contain '-' while the account part
		// can. Example: "abc123-j%40x" gives session "abc123" and account "j@x".
		if (cookie != null && (pos = cookie.indexOf('-')) != -1) {
			if (session == null) {
				session = cookie.substring(0, pos);
			}
			if (account == null) {
				account = HttpTool.decode(cookie.substring(pos + 1));
			}
		}
		if (account == null || session == null) {
			return null;
		}
		User user = users.getUserByName(account);
		if (user == null) {
			throw new ClientException("code:" + Information.ERROR_INVALID_USER);
		}
		// The check uses the IP stored on the user record, not the address of the current
		// connection.
		if (!user.verifyUser(session, server, user.ip)) {
			throw new ClientException("code:" + Information.ERROR_ACCESS_RIGHT);
		}
		if (user.isSessionTimeout()) {
			throw new ClientException("code:" + Information.ERROR_SESSIONTIMEOUT);
		}
		return user;
	}

	/**
	 * Does nothing when no user list exists or it is empty. Each failure shows an error message to
	 * the client and then throws a ClientException with the same code. usr is assigned once the
	 * account resolves, even if a later check throws.
	 */
	protected void verifyUserAccount(final Map<String, String> parameterMap, final String serverOrBoxName) throws ClientException, IOException {
		UserListInterface users;
		if ((users = UserDataManager.getUserList()) != null && users.hasUsers()) {
			final String account;
			if ((account = parameterMap.get("account")) == null || account.length() <= 0) {
				logger.warning("User need to log in first @" + getSessionId());
				showMessage(new Message(Message.TYPE_ERROR, Information.INFO_LOGIN, null));
				throw new ClientException("code:" + Information.INFO_LOGIN);

			} else {
				usr = users.getUserByName(account);
				if (usr == null) {
					logger.warning("User not found: " + account + " @" + getSessionId());
					showMessage(new Message(Message.TYPE_ERROR, Information.ERROR_INVALID_USER, null));
					throw new ClientException("code:" + Information.ERROR_INVALID_USER);
				}

				if (!usr.verifyUser(parameterMap.get("session"), serverOrBoxName, userIp)) {
					logger.warning("User is not allowed to access: " + serverOrBoxName + " @" + getSessionId());
					showMessage(new Message(Message.TYPE_ERROR, Information.ERROR_ACCESS_RIGHT, null));
					throw new ClientException("code:" + Information.ERROR_ACCESS_RIGHT);
				} else {
					// check session time out
					if (usr.isSessionTimeout()) {
						logger.warning("User session time out:" + usr.name + " @" + getSessionId());
						showMessage(new Message(Message.TYPE_ERROR, Information.ERROR_SESSIONTIMEOUT, null));
						throw new ClientException("code:" + Information.ERROR_SESSIONTIMEOUT);
					}
				}
			}
		}
	}

	@Override
	public boolean hasLoggedIn() {
		return loggedin;
	}

	@Override
	public void disableClipboard() {
		if (getRunner() != null) {
			getRunner().disableClipboard();
		}

	}

	@Override
	public OutputInterface getOutput() {
		return out;
	}

	public abstract String toJsonTableRow();

	public abstract String getProtocol();

	public abstract Path getFile(String path);

	public abstract boolean getFileStream(OutputStream os, String res);

	public abstract FileStreamType getFileStreamType(String res);

	protected abstract String getLoggedinUserName();

	/**
	 * One CSV line ending in CRLF with these columns: session id, server, client IP, quoted user
	 * agent, current time in ms, numeric id, user name, domain, parent session id, protocol,
	 * symlink, port, account. When an RdpConfig has session info, its user name and domain replace
	 * the configured ones. Only the user agent is quoted.
	 */
	public String toCSV(String account) {
		final StringBuilder sb = new StringBuilder();
		sb.append(getSessionId()).append(',');
		SessionConfig config;
		sb.append((config = getConfig()) != null ? (config.server != null ? config.server : "") : "");
		sb.append(',');
		sb.append(userIp);
		sb.append(',');
		escapeCSV(userAgent, sb);
		sb.append(',');
		sb.append(System.currentTimeMillis());
		sb.append(',');
		sb.append(getNumericId());
		sb.append(',');
		SessionInfo info = null;
		if (config instanceof RdpConfig) {
			info = ((RdpConfig) config).session;
		}
		sb.append(info == null ? config.username : info.userName);
		sb.append(',');
		sb.append(info == null ? config.domain : info.domain);
		sb.append(',');
		final SessionInformation parent;
		sb.append((parent = getParent()) == null ? "" : parent.getSessionId());
		sb.append(',');
		sb.append(getProtocol());
		sb.append(',');
		String symlink;
		sb.append((symlink = properties.get("symlink")) == null ? "" : symlink);
		sb.append(',');
		sb.append(config.port);
		sb.append(',');
		sb.append(account);
		sb.append("\r\n");
		return sb.toString();
	}

	/**
	 * Wraps the text in quotes and doubles each embedded quote, so a"b becomes "a""b"; a null text
	 * appends nothing, which leaves an empty field.
	 */
	public static final void escapeCSV(final String text, final StringBuilder buffer) {
		if (text != null) {
			final int len = text.length();
			final char quot = '"';
			char c;
			buffer.append(quot);
			for (int i = 0; i < len; i++) {
				if ((c = text.charAt(i)) != quot) {
					buffer.append(c);
				} else {
					// double quote
					buffer.append("\"\"");
				}
			}
			buffer.append(quot);
		}
	}

	/**
	 * Returns JSON members without the surrounding braces. The load-balance pair is added only
	 * when "loadbalanceTokenName" names another property that exists. Example:
	 * loadbalanceTokenName=lb and lb=xyz add "loadbalanceTokenName":"lb","lb":"xyz".
	 */
	protected String getExtraJson() {
		StringBuilder json = new StringBuilder();
		SessionConfig param;
		param = getConfig();
		json.append("\"sessionRecord\":").append(param.sessionRecord);
		Map<String, String> properties = getProperties();
		String loadbalanceTokenName, loadbalanceToken;
		if ((loadbalanceTokenName = properties.get("loadbalanceTokenName")) != null && (loadbalanceToken = properties.get(loadbalanceTokenName)) != null) {
			json.append(",\"").append("loadbalanceTokenName").append("\":\"").append(loadbalanceTokenName).append("\"");
			json.append(",\"").append(loadbalanceTokenName).append("\":\"").append(loadbalanceToken).append("\"");
		}
		return json.toString();
	}
}
