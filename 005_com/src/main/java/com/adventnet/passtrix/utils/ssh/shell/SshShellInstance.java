package com.adventnet.passtrix.utils.ssh.shell;

import com.trilead.ssh2.ChannelCondition;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An SSH login to the host of a discovery profile that runs commands one by one. Profile keys:
 * hostName, port (22), userName, password or privateKey (with privateKeyPassphrase), timeOut (ms, 10000).
 */
public class SshShellInstance implements AutoCloseable {
    private final Connection connection;
    private final int timeout;

    public SshShellInstance(JSONObject profile) throws SshShellException {
        String host = profile.getString("hostName");
        timeout = profile.optInt("timeOut", 10000);
        connection = new Connection(host, profile.optInt("port", 22));
        try {
            connection.connect(null, timeout, timeout);
            String user = profile.getString("userName");
            boolean ok = profile.has("privateKey")
                    ? connection.authenticateWithPublicKey(user, profile.getString("privateKey").toCharArray(), profile.optString("privateKeyPassphrase", null))
                    : connection.authenticateWithPassword(user, profile.optString("password"));
            if (!ok) {
                throw new SshShellException("Authentication failed for " + user + " on " + host);
            }
        } catch (SshShellException exception) {
            connection.close();
            throw exception;
        } catch (Exception exception) {
            connection.close();
            throw new SshShellException("Unable to connect to " + host + ": " + exception.getMessage(), exception);
        }
    }

    /**
     * Runs each command in its own channel; returns one {command, output, exitStatus} per command.
     */
    public JSONArray excecuteCommand(List<String> commands) throws SshShellException {
        JSONArray results = new JSONArray();
        for (String command : commands) {
            Session session = null;
            try {
                session = connection.openSession();
                session.execCommand(command);
                String output = readAll(session.getStdout());
                session.waitForCondition(ChannelCondition.EXIT_STATUS, timeout);
                results.put(new JSONObject().put("command", command).put("output", output)
                        .put("exitStatus", session.getExitStatus() == null ? -1 : session.getExitStatus()));
            } catch (Exception exception) {
                throw new SshShellException("Command failed: " + command + ": " + exception.getMessage(), exception);
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        }
        return results;
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        connection.close();
    }
}
