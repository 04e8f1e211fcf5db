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

    private static final Logger logger = Logger.getLogger(ShadowHandler.class.getName());

    @Override
    public void onText(String text) {
    }

    @Override
    public void onBinaryReceived(byte[] data) {
    }

    @Override
    public void processHandShake(String path, Map<String, String> params) throws Exception {
        String server = params.get(PARAM_SERVER);
        String domain = params.get(PARAM_DOMAIN);
        if (domain == null) {
            domain = "";
        }
        String username = params.get(PARAM_USERNAME);
        String password = params.get(PARAM_PASSWORD);
        String sessionID = params.get(PARAM_SESSIONID);
        boolean control = "TRUE".equalsIgnoreCase(params.get(PARAM_CONTROL).trim());
        boolean silent = "TRUE".equalsIgnoreCase(params.get(PARAM_SILENT).trim());
        String callback = params.get(PARAM_CALLBACK);
        logger.log(Level.INFO, "get shadow invitation: server=" + server + ", domain=" + domain
                + ", username=" + username + ", password=" + (password == null ? null : "******")
                + ", sessionID=" + sessionID
                + ", control=" + control
                + ", silent=" + silent
                + ", callback=" + callback
        );

        long id = Integer.parseInt(sessionID);
        String json;
        try {
            String invitation = SessEnvRpc.getInvitation(server, domain, username, password,
                    id, control, silent);
            json = "{\"invitation\":\"" + JSON.escape(invitation) + "\"}";
        } catch (SMBException e) {
            json = "{\"error\":\"" + JSON.escape(e.toString()) + "\"}";
        }
        logger.log(Level.INFO, "json=" + json);

        out.send(json);
        exit();
    }

    private boolean verifySessionID(String server, String sessionId) {
        try {
            long id = Integer.parseInt(sessionId);
            return getTerminalServiceSessionIDs(server).contains(id);
        } catch (Exception x) {
            return false;
        }
    }

    private List<Long> getTerminalServiceSessionIDs(String server) throws IOException, InterruptedException {
        List<Long> sessionIds = new ArrayList<>();
        // the server name goes through cmd.exe, so only host name characters are accepted
        if (server != null && !server.matches("[A-Za-z0-9._:%-]+")) {
            return sessionIds;
        }
        Process process = new ProcessBuilder("cmd.exe", "/c", "query session /server:" + server).start();
        try (BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = input.readLine()) != null) {
                String[] data = line.trim().trim().split("\\s+");
                if (data.length > 3) {
                    String state = data[3].trim().toUpperCase();
                    if ("ACTIVE".equals(state)) {
                        // only active sessions are collected
                        sessionIds.add(Long.valueOf(data[2]));
                    }
                }
            }
        }
        return sessionIds;
    }
}
