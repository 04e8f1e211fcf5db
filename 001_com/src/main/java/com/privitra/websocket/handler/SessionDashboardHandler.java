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
	private static final Logger logger = Logger.getLogger(SessionDashboardHandler.class.getName());
	private static final int OPERATION_ADD = 0;
	private static final int OPERATION_DELETE = 1;
	private static final int OPERATION_LOGGEDIN = 2;
	
	private static final String ARG_FIELDS = "fields";
	
	private String[] fields = null;

	@Override
	public void processHandShake(String path, Map<String, String> params) throws Exception {
		String remoteAddr = header.getSourceIp();
		if (!UserDataManager.allowTcpConnection("HTTP_API", remoteAddr, header.getSourcePort(), false)) {
			throw new ClientException("You ip is not allowed: " + remoteAddr);
		}
		if(!auth(params, remoteAddr)){
			return;
		}
		
		String fieldsParam = params.get(ARG_FIELDS);
		if(fieldsParam != null) {
			fields = fieldsParam.split(",");
			for (String field : fields) {
				/*
				 *  sensitive information must not be easily grabbed from dashboard. 
				 */
				if("pwd".equals(field)) {
					throw new ClientException("sensitive information is not allowed in '" + ARG_FIELDS + "'");
				}
			}
		}

		ClientManager cm = ClientManager.getInstance();
		int thumbnailWidth = cm.getThumbnailWidth();
		if (thumbnailWidth > 0) {
			cm.addThumbnailListener(this);
		}
		Sessions.addSessionListener(this);

		final Set<String> sessionIds = cm.getSessionIds();
		if (sessionIds.isEmpty()) {
			return;
		}
		
		DataView dv = new DataView(6);
		dv.setLittleEndian16(OPERATION_ADD);
		dv.setLittleEndian32(sessionIds.size());
		
		for (String sessionId : sessionIds) {
			byte[] sessionInfoData = getSessionInfoBytes(sessionId,
					null, thumbnailWidth);
			dv.expand(sessionInfoData.length);
			dv.setBytes(sessionInfoData);
		}
		dv.markEnd();
		out.send(dv.getData(), 0, dv.getEnd());
	}

	private byte[] getSessionInfoBytes(String sessionId, String thumbnail, int thumbnailWidth) {
		AbstractSessionHandler sessionInfo = (AbstractSessionHandler) ClientManager.getInstance().getSessionInfo(sessionId);
		int type = sessionInfo.getSessioinType();
		String userName = "N/A";
		User user = sessionInfo.getUser();
		if (user != null) {
			userName = user.name;
		} else {
			String username = sessionInfo.getConfig().username;
			if (username != null) {
				userName = username;
			}
		}
		
		if (thumbnail == null) {
			thumbnail = sessionInfo.getThumbnail();
		}
		long startTime = sessionInfo.getStartTime(); 
		SessionInformation parentSI = sessionInfo.getParent();
		String parentId = parentSI == null ? "" : parentSI.getSessionId();
		
		int parentIdLen = parentId.length();
		if (parentIdLen > 0) {
			thumbnail = "";
		}
		
		int thumbLen = thumbnail != null ? thumbnail.length() : 0;
		
		String userIp = sessionInfo.userIp;
		if (userIp == null) {
			userIp = "";
		}
		int userIpLen = userIp.length();
		
		String userAgent = sessionInfo.userAgent;
		if (userAgent == null) {
			userAgent = "";
		}
		int userAgentLen = userAgent.length();
		
		int len = 2 + 8 + 4 + sessionId.length() + 4 + (userName.length() << 1) + 4 + 4 + thumbLen + 4 + parentIdLen + 4 + userIpLen + 4 + userAgentLen;
		
		List<String> info = null;
		if(fields != null) {
			Map<String, String> properties = sessionInfo.getProperties();
			info = new ArrayList<>();
			for (String field : fields) {
				String value = properties.get(field);
				if(value == null) {
					continue;
				}
				String line = field  + "=" + value;
				info.add(line);
				len += (line.length() << 1) + 4;
			}
		}
		
		DataView dv = new DataView(len);
		dv.setLittleEndian16(type);
		dv.setLittleEndian64(startTime);
		dv.setLittleEndian32(sessionId.length());
		dv.setAsciiString(sessionId, sessionId.length());
		
		dv.setLittleEndian32(parentIdLen);
		if (parentIdLen > 0) {
			dv.setAsciiString(parentId, parentIdLen);
		}
		
		dv.setLittleEndian32(userName.length() << 1);
		dv.setUnicodeString(userName);
		
		dv.setLittleEndian32(thumbnailWidth);

		dv.setLittleEndian32(thumbLen);
		if (thumbnail != null) {
			dv.setAsciiString(thumbnail, thumbnail.length());
		}
		
		dv.setLittleEndian32(userIpLen);
		if (userIpLen > 0) {
			dv.setAsciiString(userIp, userIpLen);
		}
		
		dv.setLittleEndian32(userAgentLen);
		if (userAgentLen > 0) {
			dv.setAsciiString(userAgent, userAgentLen);
		}
		
		if(info != null) {
			for (String line : info) {
				dv.setLittleEndian32(line.length() << 1);
				dv.setUnicodeString(line);
			}
		}
		
		dv.markEnd();
		return dv.getData();
	}

	@Override
	public void onThumbnailAvailable(String sessionId, String thumbnail) {
		int thumbnailWidth = ClientManager.getInstance().getThumbnailWidth();
		byte[] sessionInfoData = getSessionInfoBytes(sessionId,
				thumbnail, thumbnailWidth);
		DataView dv = new DataView(6 + sessionInfoData.length);
		dv.setLittleEndian16(OPERATION_ADD);
		dv.setLittleEndian32(1);
		dv.setBytes(sessionInfoData);
		dv.markEnd();
		try {
			out.send(dv.getData(), 0, dv.getEnd());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to send thumbnail on dashboard: " + e.getMessage(), e);
		}
	}
	
	private void onThumbnailRemoved(String sessionId, SessionInformation sessionInfo) {
		int len = sessionId.length();
		DataView dv = new DataView(len + 6 + 1 + 4);
		dv.setLittleEndian16(OPERATION_DELETE);
		dv.setLittleEndian32(len);
		dv.setAsciiString(sessionId, len);
        dv.setByte(sessionInfo.hasLoggedIn() ? 1 : 0);
        dv.setLittleEndian32(sessionInfo.getSessionStatus());
		dv.markEnd();
		try {
			out.send(dv.getData(), 0, dv.getEnd());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to send thumbnail on dashboard: " + e.getMessage(), e);
		}
	}

	@Override
	public void onText(String text) {
	}

	@Override
	public void onBinaryReceived(byte[] data) {
	}
	
	@Override
	public void showMessage(Message msg) throws IOException {
		out.send("1A" + msg.toJSON());
	}
	
	private final void authError() throws IOException {
		showMessage(new Message(Message.TYPE_ERROR, Information.ERROR_AUTH, ""));
	}
	
	protected boolean auth(Map<String, String> params, String remoteAddr) throws ClientException, IOException {
		if (AbstractGetHandler.isFromLocal(remoteAddr) && Config.getInstance().isTrustLocal()) {
			return true;
		}
		
		String pwd = params.get("gatewayPwd");
		if (pwd == null) {
			authError();
			throw new ClientException("No gatewayPwd (Hexadecimal MD5 hash)", 500);
		}
		String password = Config.getInstance().getPassword();
		if (password == null) {
			authError();
			throw new ClientException("Must set up password in gateway.conf first", 500);
		}
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			authError();
			throw new ClientException("MD5 init error", 500);
		}
		byte[] digest = messageDigest.digest(password.getBytes());
		byte[] input = Hex.decodeHex(pwd.toCharArray());
		if (!MessageDigest.isEqual(digest, input)) {
			authError();
			throw new ClientException("Wrong gatewayPwd (BASE64 encoded MD5 hash)", 500);
		}
		return true;
	}

	@Override
	public void onSessionCreated(String sessionId, SessionInformation sessionInfo, SessionReaderInterface srf) {
		String thumbnail = null;
		if (sessionInfo.isJoinedSession()) {
			// a joined session has no thumbnail; push an empty one so the client receives the same number of messages
			thumbnail = "";
		}
		onThumbnailAvailable(sessionId, thumbnail);
	}
	

	@Override
	public void onSessionLogin(String sessionId, SessionInformation sessionInfo) {
		int len = sessionId.length();
		DataView dv = new DataView(len + 6);
		dv.setLittleEndian16(OPERATION_LOGGEDIN);
		dv.setLittleEndian32(len);
		dv.setAsciiString(sessionId, len);
		dv.markEnd();
		try {
			out.send(dv.getData(), 0, dv.getEnd());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to send thumbnail on dashboard: " + e.getMessage(), e);
		}
	}

	@Override
	public void onSessionTerminated(String sessionId, SessionReaderInterface srf) {
		onThumbnailRemoved(sessionId, srf.getSessionInfo(sessionId));
	}

	@Override
	public void exit() {
		ClientManager.getInstance().removeThumbnailListener(this);
		Sessions.removeSessionListener(this);
		super.exit();
	}

	
}
