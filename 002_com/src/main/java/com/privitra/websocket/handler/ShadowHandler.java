package com.privitra.websocket.handler;

import com.privitra.protocol.mststs.SessEnvRpc;
import com.privitra.protocol.smb2.SMBException;
import com.privitra.tools.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ShadowHandler extends AbstractHandler {

	private static final String PARAM_SERVER = "server";
	private static final String PARAM_DOMAIN = "domain";
	private static final String PARAM_USERNAME = "username";
	private static final String PARAM_PASSWORD = "password";
	private static final String PARAM_SESSIONID = "sessionID";
	private static final String PARAM_CONTROL = "control";
	private static final String PARAM_SILENT = "silent";
	private static final String PARAM_CALLBACK = "callback";

	private final static Logger logger = Logger.getLogger(ShadowHandler.class.getName());

	@Override
	public void onText(String text) {
	}

	@Override
	public void onBinaryReceived(byte[] data) {
	}

	@Override
	public void processHandShake(String url, Map<String, String> params) throws Exception {
		String server = params.get(PARAM_SERVER);
		String domain = params.get(PARAM_DOMAIN);
		if (domain == null)
			domain = "";
		String username = params.get(PARAM_USERNAME);
		String password = params.get(PARAM_PASSWORD);
		String sessionID = params.get(PARAM_SESSIONID);
		boolean control = "TRUE".equalsIgnoreCase(params.get(PARAM_CONTROL).trim());
		boolean silent = "TRUE".equalsIgnoreCase(params.get(PARAM_SILENT).trim());
		String callback = params.get(PARAM_CALLBACK);

		logger.log(Level.INFO, "get shadow invitation: server=" + server + ", domain=" + domain + ", username="
				+ username + ", password=" + (password == null ? null : "***") + ", sessionID=" + sessionID
				+ ", control=" + control + ", silent=" + silent + ", callback=" + callback);

		// convert sessionID to long
		long sessionIDLong = Integer.parseInt(sessionID);

		String json;
		try {
			String invitation = SessEnvRpc.getInvitation(server, domain, username, password, sessionIDLong, control,
					silent);
			json = "{\"invitation\":\"" + JSON.escape(invitation) + "\"}";
		} catch (SMBException e) {
			logger.log(Level.SEVERE, "Invitation", e);
			json = "{\"error\":\"" + "Invitation Error" + "\"}";
		}
		logger.log(Level.INFO, "json=" + json);

		this.out.send(json);

		exit();

		return;
	}

	private boolean verifySessionID(String domain, String sessionID) {
		try {
			long sessionIDLong = Integer.parseInt(sessionID);
			List<Long> sessions = getTerminalServiceSessionIDs(domain);
			return sessions.contains(sessionIDLong);
		} catch (Exception e) {
			return false;
		}
	}

	private List<Long> getTerminalServiceSessionIDs(String domain) throws IOException, InterruptedException {
		List<Long> sessions = new ArrayList<>();
		// run query.exe directly so the server name is not interpreted by a shell
		ProcessBuilder processBuilder = new ProcessBuilder("query", "session", "/server:" + domain);
		Process process = processBuilder.start();

		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim().trim();
				String[] sessionInfo = line.split("\\s+");
				if (sessionInfo.length > 3) {
					String state = sessionInfo[3].trim().toUpperCase();
					if ("ACTIVE".equals(state)) {
						sessions.add(Long.valueOf(sessionInfo[2]));
					}
				}
			}
		}

		return sessions;
	}
}
