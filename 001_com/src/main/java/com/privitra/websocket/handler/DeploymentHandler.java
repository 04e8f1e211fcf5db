/*
 * Bridges a websocket to an SSH server. A handshake on /DEPLOY names a server; its host is
 * resolved from the server list and reached on TCP port 22. Binary frames from the client are
 * written raw to that socket, and the SshReader thread copies bytes back the other way until the
 * SSH side ends or fails, or exit clears keepRunning. When the reader stops it closes the
 * websocket output and the SSH socket; the text, message and session callbacks do nothing.
 */
package com.privitra.websocket.handler;

import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.http.HttpTool;
import com.privitra.http.RequestHeader;
import com.privitra.protocol.ProtocolListener;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentHandler implements HandlerInterface {
    private static final Logger logger = Logger.getLogger(DeploymentHandler.class.getName());
    private static final String SERVER_NAME_KEY = "server";
    private static final String USER_NAME_KEY = "user";
    private static final String CLIENT_ID_KEY = "cid";

    private OutputInterface out;
    private Map<String, String> properties;
    /**
     * Taken from the server, user and cid query parameters during the handshake.
     */
    private String serverName, clientId, userName;
    private Socket socketToSSH;
    private InputStream sshInput;
    private OutputStream sshOutput;
    /**
     * There is one Thread object per handler, so onHandShake can start it only once; a second
     * start would throw IllegalThreadStateException.
     */
    private SshReader sshListener = new SshReader();
    /**
     * Cleared by exit to end the reader loop; the reader sets it to true when it starts.
     */
    private boolean keepRunning = false;

    public void setKeepRunnint(boolean b) {
        keepRunning = b;
    }

    @Override
    public void setOutput(OutputInterface out) {
        this.out = out;
    }

    @Override
    public void onHandShake(String handshakeLine, String cookies, String wsKey) throws Exception {
        int queryIndex = handshakeLine.indexOf('?');
        String path = queryIndex != -1 ? handshakeLine.substring(0, queryIndex) : handshakeLine;

        // Any other path leaves the handler idle: no socket is opened and no error is raised.
        if (!path.equalsIgnoreCase("/DEPLOY"))
            return;

        properties = HttpTool.queryToMap(handshakeLine);
        serverName = properties.get(SERVER_NAME_KEY);
        userName = properties.get(USER_NAME_KEY);
        clientId = properties.get(CLIENT_ID_KEY);

        // The name may match a connection id or server; an unknown name throws and fails the
        // handshake.
        String server = getSshServer(serverName);

        if (server != null) {
            // Both streams are captured before the reader starts, because the reader reads
            // sshInput straight away.
            socketToSSH = new Socket(server, 22);
            sshInput = socketToSSH.getInputStream();
            sshOutput = socketToSSH.getOutputStream();
            sshListener.start();
        }
        else {
            throw new Exception("Unknown SSH server \"" + serverName + "\".");
        }
    }

    private String getSshServer(String server) {
        // Resolves the host by id or server name, returning null when no connection matches.
        Connection conn = UserDataManager.getServerList().getConnectionByIdOrServer(server);

        if (conn != null)
            return conn.getServer();

        return null;
    }

    @Override
    public void onTextReceived(String text) throws Exception {
    }

    @Override
    public String toJson() {
        return null;
    }

    @Override
    public void onClientDisconnected() {
    }

    @Override
    public void setHeader(RequestHeader rh) {
    }

    @Override
    public void setProtocolListener(ProtocolListener pl) {
    }

    @Override
    public void setSessionId(String id) {
    }

    @Override
    public void showMessage(Message message) throws IOException {
    }

    @Override
    public void showMessage(String msg) throws IOException {
    }

    @Override
    public void exit() {
        // Closing the socket also unblocks a reader waiting in read, which then ends through its
        // exception path.
        keepRunning = false;
        if (socketToSSH != null) {
            try {
                socketToSSH.close();
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    public void onBinaryReceived(byte[] maskedData) throws Exception {
        // Frames that arrive before a successful /DEPLOY handshake are dropped, because sshOutput
        // is still null.
        if (sshOutput != null) {
            sshOutput.write(maskedData);
        }
    }

    /** Forwards data read from the SSH socket to the websocket client. */
    final class SshReader extends Thread {
        /**
         * Each read forwards at most 1024 bytes as one binary send.
         */
        private byte[] buffer = new byte[1024];
        private DeploymentHandler owner = DeploymentHandler.this;

        @Override
        public final void run() {
            int len;

            // Setting the flag here lets the loop run until exit clears it.
            owner.keepRunning = true;

            while (owner.keepRunning) {
                try {
                    // A read of zero bytes loops again, end of stream (-1) breaks, and any
                    // Throwable is logged and breaks.
                    if ((len = owner.sshInput.read(buffer)) > 0) {
                        owner.out.send(buffer, 0, len);
                    }
                    else if (len < 0) {
                        break;
                    }
                } catch (Throwable t) {
                    logger.log(Level.SEVERE, t.getMessage(), t);
                    break;
                }
            }

            // Teardown errors are swallowed because the thread is ending.
            try {
                if (owner.out != null)
                    owner.out.close(null, null);
                if (owner.socketToSSH != null)
                    owner.socketToSSH.close();
            } catch (Exception ignore) {

            }
        }
    }
}
