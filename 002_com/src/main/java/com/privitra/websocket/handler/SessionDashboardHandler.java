package com.privitra.websocket.handler;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.client.SessionReaderInterface;
import com.privitra.gateway.client.ThumbnailListenerInteface;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.plugin.SessionInterface;
import com.privitra.gateway.plugin.Sessions;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.tools.Hex;
import com.privitra.websocket.Message;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.utils.DataView;

public class SessionDashboardHandler extends AbstractHandler implements ThumbnailListenerInteface, SessionInterface {
	private final static Logger logger = Logger.getLogger(SessionDashboardHandler.class.getName());
	private final static int OPERATION_ADD = 0;
	private final static int OPERATION_DELETE = 1;
	private final static int OPERATION_LOGGEDIN = 2;

	private String[] fields;

	private final static String ARG_FIELDS = "fields";

	@Override
	public void processHandShake(String url, Map<String, String> params) throws Exception {
		String sourceIp = header.getSourceIp();
		if (!UserDataManager.allowTcpConnection("HTTP_API", sourceIp, header.getSourcePort(), false)) {
			throw new ClientException("You ip is not allowed: " + sourceIp);
		}
		if (!auth(params, sourceIp))
			return;

		String fields = params.get(ARG_FIELDS);
		if (fields != null) {
			this.fields = fields.split(",");
			for (String name : this.fields) {
				if ("pwd".equals(name)) {
					throw new ClientException("sensitive information is not allowed in 'fields'");
				}
			}
		}

		ClientManager clientManager = ClientManager.getInstance();
		int thumbnailWidth = clientManager.getThumbnailWidth();

		if (thumbnailWidth > 0)
			clientManager.addThumbnailListener(this);

		Sessions.addSessionListener(this);

		Set<String> sessionIDList = clientManager.getSessionIds();
		if (sessionIDList.isEmpty())
			return;
		int i = 0;
		DataView dataBuffer = new DataView(6);
		dataBuffer.setLittleEndian16(OPERATION_ADD);
		dataBuffer.skipPosition(4);
		for (String sessionID : sessionIDList) {
			byte[] sessionInfoBytes = getSessionInfoBytes(sessionID, null, thumbnailWidth);
			if (sessionInfoBytes == null)
				continue;
			dataBuffer.expand(sessionInfoBytes.length);
			dataBuffer.setBytes(sessionInfoBytes);
			i++;
		}
		dataBuffer.markEnd();
		dataBuffer.setPosition(2);
		dataBuffer.setLittleEndian32(i);
		out.send(dataBuffer.getData(), 0, dataBuffer.getEnd());
	}

	private byte[] getSessionInfoBytes(String sessionID, String thumbnail, int thumbnailWidth) {
		AbstractSessionHandler sessionHandler = (AbstractSessionHandler) ClientManager.getInstance()
				.getSessionInfo(sessionID);
		if (sessionHandler == null) {
			logger.warning("SessionInfo is null:" + sessionID);
			return null;
		}

		int sessionType = sessionHandler.getSessioinType();
		String sessionName = "N/A";
		User sessionUser = sessionHandler.getUser();
		if (sessionUser != null) {
			sessionName = sessionUser.name;
		} else {
			String sessionUserName = sessionHandler.getConfig().username;
			if (sessionUserName != null)
				sessionName = sessionUserName;
		}

		if (thumbnail == null)
			thumbnail = sessionHandler.getThumbnail();
		if (thumbnail == null) {
			logger.warning("Thumbnail is null:" + sessionID);
			thumbnail = "";
		}

		long sessionStartTime = sessionHandler.getStartTime();
		SessionInformation parent = sessionHandler.getParent();
		String parentSessionID = parent == null ? "" : parent.getSessionId();

		if (parentSessionID.length() > 0)
			thumbnail = "";

		int thumbnailSize = thumbnail != null ? thumbnail.length() : 0;

		String userIP = sessionHandler.userIp;
		if (userIP == null) {
			userIP = "";
		}

		String userAgent = sessionHandler.userAgent;
		if (userAgent == null) {
			userAgent = "";
		}

		int bufferSize = 2 + // sessionType
				8 + // startTime
				4 + sessionID.length() + // sessionID
				4 + (sessionName.length() << 1) + // displayName
				4 + // thumbnailWidth
				4 + thumbnailSize + // thumbnail
				4 + parentSessionID.length() + // parentSessionID
				4 + userIP.length() + // userIP
				4 + userAgent.length(); // userAgent

		List<String> properties = null;
		if (fields != null) {
			Map<String, String> sessionProperties = sessionHandler.getProperties();

			properties = new ArrayList<>();
			for (String name : fields) {
				String value = sessionProperties.get(name);
				if (value != null) {
					String property = name + "=" + value;
					properties.add(property);
					bufferSize += 4 + (property.length() << 1);
				}
			}
		}

		DataView dataBuffer = new DataView(bufferSize);
		dataBuffer.setLittleEndian16(sessionType);
		dataBuffer.setLittleEndian64(sessionStartTime);

		dataBuffer.setLittleEndian32(sessionID.length());
		dataBuffer.setAsciiString(sessionID, sessionID.length());
		dataBuffer.setLittleEndian32(parentSessionID.length());
		if (parentSessionID.length() > 0)
			dataBuffer.setAsciiString(parentSessionID, parentSessionID.length());

		dataBuffer.setLittleEndian32(sessionName.length() << 1);
		dataBuffer.setUnicodeString(sessionName);

		dataBuffer.setLittleEndian32(thumbnailWidth);
		dataBuffer.setLittleEndian32(thumbnailSize);
		if (thumbnail != null)
			dataBuffer.setAsciiString(thumbnail, thumbnail.length());

		dataBuffer.setLittleEndian32(userIP.length());
		if (userIP.length() > 0)
			dataBuffer.setAsciiString(userIP, userIP.length());

		dataBuffer.setLittleEndian32(userAgent.length());
		if (userAgent.length() > 0)
			dataBuffer.setAsciiString(userAgent, userAgent.length());

		if (properties != null) {
			for (String property : properties) {
				dataBuffer.setLittleEndian32(property.length() << 1);
				dataBuffer.setUnicodeString(property);
			}
		}

		dataBuffer.markEnd();

		return dataBuffer.getData();
	}

	@Override
	public void onThumbnailAvailable(String sessionID, String imageBase64) {
		byte[] sessionInfoBytes = getSessionInfoBytes(sessionID, imageBase64, ClientManager.getInstance().getThumbnailWidth());
		if (sessionInfoBytes == null) {
			return;
		}
		DataView dataBuffer = new DataView(6 + sessionInfoBytes.length);
		dataBuffer.setLittleEndian16(OPERATION_ADD);
		dataBuffer.setLittleEndian32(1);
		dataBuffer.setBytes(sessionInfoBytes);
		dataBuffer.markEnd();
		try {
			out.send(dataBuffer.getData(), 0, dataBuffer.getEnd());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to send thumbnail on dashboard: " + e.getMessage(), e);
		}
	}

	private void onThumbnailRemoved(String sessionID, SessionInformation information) {
		int sessionIDSize = sessionID.length();
		int bufferSize = 2 + // operation
				4 + sessionIDSize + // sessionIDSize
				1 + 4; // loggedIn + sessionStatus

		DataView dataBuffer = new DataView(bufferSize);
		dataBuffer.setLittleEndian16(OPERATION_DELETE);
		dataBuffer.setLittleEndian32(sessionIDSize);
		dataBuffer.setAsciiString(sessionID, sessionIDSize);
		dataBuffer.setByte(information.hasLoggedIn() ? 1 : 0);
		dataBuffer.setLittleEndian32(information.getSessionStatus());
		dataBuffer.markEnd();

		try {
			out.send(dataBuffer.getData(), 0, dataBuffer.getEnd());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to send thumbnail on dashboard: " + e.getMessage(), e);
		}
	}

	@Override
	public void onText(String message) {
	}

	@Override
	public void onBinaryReceived(byte[] data) {
	}

	@Override
	public void exit() {
		ClientManager.getInstance().removeThumbnailListener(this);
		Sessions.removeSessionListener(this);
		super.exit();
	}

	@Override
	public void showMessage(Message message) throws IOException {
		out.send("1A" + message.toJSON());
	}

	protected boolean auth(Map<String, String> params, String remoteIP) throws ClientException, IOException {
		// verify local request
		if (AbstractGetHandler.isFromLocal(remoteIP) && Config.getInstance().isTrustLocal()) {
			return true;
		}
		String md5 = (String) params.get("gatewayPwd");

		if (md5 == null) {
			authError();
			throw new ClientException("No gatewayPwd (Hexadecimal MD5 hash)", 500);
		}

		final String password = Config.getInstance().getPassword();

		if (password == null) {
			authError();
			throw new ClientException("Must set up password in gateway.conf first", 500);
		}

		byte[] pwdMD5 = null;
		try {
			pwdMD5 = MessageDigest.getInstance("MD5").digest(password.getBytes());
		} catch (NoSuchAlgorithmException e) {
			authError();
			throw new ClientException("MD5 init error", 500);
		}
		if (!MessageDigest.isEqual(pwdMD5, Hex.decodeHex(md5.toCharArray()))) {
			authError();
			throw new ClientException("Wrong gatewayPwd (BASE64 encoded MD5 hash)",
					500);
		}
		return true;
	}

	private final void authError() throws IOException {
		showMessage(new Message(2, Information.ERROR_AUTH, ""));
	}

	@Override
	public void onSessionCreated(String sessionID, SessionInformation information, SessionReaderInterface sri) {
		String thumb = null;
		if (information.isJoinedSession()) {
			thumb = "";
		}
		onThumbnailAvailable(sessionID, thumb);
	}

	@Override
	public void onSessionLogin(String sessionID, SessionInformation information) {
		int sessionIDSize = sessionID.length();
		int bufferSize = 2 + // operation
				4 + sessionIDSize; // sessionIDSize

		DataView dataBuffer = new DataView(bufferSize);
		dataBuffer.setLittleEndian16(OPERATION_LOGGEDIN);
		dataBuffer.setLittleEndian32(sessionIDSize);
		dataBuffer.setAsciiString(sessionID, sessionIDSize);
		dataBuffer.markEnd();
		try {
			out.send(dataBuffer.getData(), 0, dataBuffer.getEnd());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to send thumbnail on dashboard: " + e.getMessage(), e);
		}
	}

	@Override
	public void onSessionTerminated(String sessionID, SessionReaderInterface sri) {
		onThumbnailRemoved(sessionID, sri.getSessionInfo(sessionID));
	}
}
