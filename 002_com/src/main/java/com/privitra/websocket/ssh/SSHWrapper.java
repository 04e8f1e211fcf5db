/*
 * Wraps a Trilead SSH connection for one terminal session. The constructor opens the transport,
 * connect then authenticates with a key, keyboard-interactive or password, and requestShell or
 * execCommand opens a PTY session whose stdout and stdin become the receive and send streams. The
 * connected flag, set only after authentication succeeds, gates send, ping, SFTP creation and the
 * full path of disconnect. Prompts for credentials go back through the AuthCallbackInterface, and
 * the ChannelListener is told when the session is closed.
 */
package com.privitra.websocket.ssh;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.Filterable;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.tools.BufferInterface;
import com.privitra.tools.SimpleBuffer;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionInfo;
import com.trilead.ssh2.DebugLogger;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.SFTPv3Client;
import com.trilead.ssh2.Session;
import com.trilead.ssh2.channel.ChannelListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSHWrapper implements DebugLogger {
    public static final String KEYBOARD_INTERACTIVE = "keyboard-interactive";
    private Connection conn;
    private Session sess;
    private InputStream inStream;
    private OutputStream outStream;
    private SSHConfig cfg;
    private BufferInterface buf;
    private volatile boolean connected;
    private static final int LENGTH_BUFFER = 4096;
    private SFTPv3Client sftp = null;

    private ChannelListener listener;
    private static final Logger logger = Logger.getLogger(SSHWrapper.class.getName());

    public SSHWrapper(ChannelListener l, SSHConfig config) throws IOException {
        this.listener = l;
        this.cfg = config;

        // This static identification string is shared by every Connection in the process, not only
        // this one.
        Connection.identification = "SparkSSH1.1";
        this.conn = new Connection(cfg.server, cfg.port);
        this.conn.enableDebugging(true, this);

        ConnectionInfo info = conn.connect(null, 0, 0, cfg.localBindAddr, cfg.sourceSocket);

        // The server's identification from the handshake is stored in the config for later use by
        // the session.
        this.cfg.serverInfo = info.serverInfo;
    }

    /**
     * Tries the stored password first if there is one; after each failed try the user is prompted
     * again, and the loop runs until one succeeds or the callback returns null.
     */
    private boolean authPassword(AuthCallbackInterface aci) throws IOException {
        boolean authenticated = false;
        String[] password = null;
        if (cfg.pwd != null && cfg.pwd.length() > 0) {
            password = new String[1];
            password[0] = cfg.pwd;
        }
        String[] names = new String[1];
        names[0] = "Password: ";
        boolean[] echos = new boolean[1];
        echos[0] = false;
        while (!authenticated) {
            if (password == null) {
                password = aci.onAuth("password", null, null, names, echos);
            }
            if (password == null) {
                return false;// canceled
            } else {
                authenticated = conn.authenticateWithPassword(cfg.username, password[0]);
                password = null;
            }
        }
        return authenticated;
    }

    /**
     * Each round uses a new callback object; rounds repeat while the user keeps supplying answers,
     * and a failure where no answers were given ends the loop, so a cancelled or timed-out prompt
     * does not loop forever.
     */
    private boolean authKeybaordInteractive(AuthCallbackInterface aci) throws IOException {
        boolean authenticated = false;
        InteractiveLogic il;
        while (!authenticated) {
            il = new InteractiveLogic(aci);
            authenticated = conn.authenticateWithKeyboardInteractive(cfg.username, il);
            if (!authenticated && !il.answered) {
                break;
            }
        }
        return authenticated;
    }

    public boolean connect(AuthCallbackInterface aci, boolean preferInteractive) throws IOException {
        boolean authenticated = false;
        String[] authMethods = conn.getRemainingAuthMethods(cfg.username);

        logger.info(new StringBuilder("Avaialble auth methods on ").append(cfg.server).append(": ")
                .append(String.join(",", authMethods)).toString());

        if (cfg.keyfile != null) {
            if (conn.isAuthMethodAvailable(cfg.username, "publickey")) {
                // A key value starting with "-----BEGIN" is taken as PEM text; anything else is
                // taken as a file path, and a missing file falls through to the other methods.
                if (cfg.keyfile.startsWith("-----BEGIN")) {
                    authenticated = conn.authenticateWithPublicKey(cfg.username, cfg.keyfile.toCharArray(),
                            cfg.keyfilePwd);
                } else {
                    File k = new File(cfg.keyfile);
                    if (k.exists()) {
                        authenticated = conn.authenticateWithPublicKey(cfg.username, k, cfg.keyfilePwd);
                    } else {
                        logger.warning(new StringBuilder("keyFile not found:").append(cfg.keyfile)
                                .append(", wil try other auth methods.").toString());
                    }
                }
            } else {
                logger.warning(new StringBuilder("publickey auth is not available on SSH server: ")
                        .append(cfg.server).toString());
            }
        }
        if (authenticated) {
            this.connected = true;
            return true;
        }
        // With the interactive preference, keyboard-interactive is tried before password;
        // otherwise the order is reversed, and each method runs only if the server still lists it
        // for the user.
        if (preferInteractive) {
            if (conn.isAuthMethodAvailable(cfg.username, SSHWrapper.KEYBOARD_INTERACTIVE)) {
                authenticated = authKeybaordInteractive(aci);
            }
            if (authenticated) {
                this.connected = true;
                return true;
            }
            if (conn.isAuthMethodAvailable(cfg.username, "password")) {
                authenticated = authPassword(aci);
            }
        } else {
            if (conn.isAuthMethodAvailable(cfg.username, "password")) {
                authenticated = authPassword(aci);
            }
            if (authenticated) {
                this.connected = true;
                return true;
            }
            if (conn.isAuthMethodAvailable(cfg.username, SSHWrapper.KEYBOARD_INTERACTIVE)) {
                authenticated = authKeybaordInteractive(aci);
            }
        }

        if (authenticated) {
            this.connected = true;
        }
        return authenticated;
    }

    public void requestShell() throws Exception {
        // The session is opened with a window of 8192, and the listener is attached before the
        // shell starts so a close of the channel is reported.
        sess = conn.openSession(8192);
        sess.getSessionChannel().setListener(listener);
        sess.requestPTY(cfg.terminalType, cfg.cols, cfg.rows, 0, 0, null);
        sess.startShell();
        inStream = sess.getStdout();
        // Output is read through one 4096-byte buffer that receive refills and returns each time.
        buf = new SimpleBuffer(SSHWrapper.LENGTH_BUFFER, inStream);
        outStream = sess.getStdin();
    }

    /**
     * Same setup as requestShell but runs a single command; it replaces any session already held
     * in sess.
     */
    public void execCommand(String cmd) throws Exception {
        sess = conn.openSession(8192);
        sess.getSessionChannel().setListener(listener);
        sess.requestPTY(cfg.terminalType, cfg.cols, cfg.rows, 0, 0, null);
        sess.execCommand(cmd);
        inStream = sess.getStdout();
        buf = new SimpleBuffer(SSHWrapper.LENGTH_BUFFER, inStream);
        outStream = sess.getStdin();
    }

    public void sendSize() throws Exception {
        sess.requestWindowChange(cfg.cols, cfg.rows, cfg.width, cfg.height);
    }

    /**
     * Returns null until a shell or command has been started, which the caller's read loop treats
     * as the end of the stream.
     */
    public BufferInterface receive() throws IOException {
        if (inStream != null) {
            buf.read();
            return buf;
        }
        return null;
    }

    public void disconnect() {
        // A connection that never authenticated is only closed; the steps below run once, because
        // connected is cleared first.
        if (!connected && conn != null) {
            conn.close();
            conn = null;
        }
        if (connected) {
            connected = false;
            if (listener != null) {
                // The listener is told before the streams are closed, then a 50 ms pause follows
                // before teardown goes on.
                listener.onClose();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }

            // Stream close errors are swallowed so that the session, SFTP client and connection
            // below are still closed.
            try {
                if (inStream != null) {
                    inStream.close();
                    inStream = null;
                }
                if (outStream != null) {
                    outStream.close();
                    outStream = null;
                }
            } catch (Throwable e) {
            }

            if (sess != null) {
                sess.close();
                sess = null;
            }

            if (sftp != null && sftp.isConnected()) {
                sftp.close();
                sftp = null;
            }

            if (conn != null) {
                conn.close();
                conn = null;
            }
        }
    }

    public void send(byte[] buf, int offset, int size) throws IOException {
        // Writes after disconnect, or before authentication, are dropped without error.
        if (!connected)
            return;
        outStream.write(buf, offset, size);
    }

    class InteractiveLogic implements InteractiveCallback {
        private AuthCallbackInterface authCallback;
        private boolean answered = false;

        public InteractiveLogic(AuthCallbackInterface authCallback) {
            this.authCallback = authCallback;
        }

        @Override
        public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt,
                                         boolean[] echo) throws IOException {

            // A round with no prompts is answered with an empty array without asking the user, and
            // answered stays false.
            if (numPrompts == 0) {
                return new String[0];
            }
            String[] answers = authCallback.onAuth(SSHWrapper.KEYBOARD_INTERACTIVE, name, instruction,
                    prompt, echo);
            // On no answer or the wrong number of them, empty strings are returned so the server
            // rejects this round, and answered stays false so the retry loop stops.
            if (answers == null || answers.length != numPrompts) {
                SSHWrapper.logger.severe("keyboard interactive login failed");
                String[] empty = new String[numPrompts];
                Arrays.fill(empty, "");
                return empty;
            } else {
                answered = true;
                return answers;
            }
        }
    }

    /**
     * Creates the SFTP client on first use or after the previous one has disconnected; if creation
     * fails the error is logged and the previous value, possibly null, is returned.
     */
    public SFTPv3Client getSFTPClientInstance() {
        if (connected && (sftp == null || !sftp.isConnected())) {
            try {
                sftp = new SFTPv3Client(conn);
            } catch (IOException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return sftp;
    }

    public void ping() throws IOException {
        if (connected) {
            conn.sendIgnorePacket();
        }

    }

    /**
     * Returns true when the plugin manager implements Filterable and the shell's stdin and stdout
     * are handed to its pipe method; it should run after requestShell, since the streams are only
     * set there.
     */
    public boolean runFilterPlugin(SessionInformation information) throws IOException {
        ManagerInterface m = Config.getInstance().getPluginManager();
        if (m != null && m instanceof Filterable) {
            ((Filterable) m).pipe(inStream, outStream, information);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Receives the library's debug output, switched on in the constructor, and logs it at FINE
     * under the caller's class name.
     */
    @Override
    public void log(int level, String className, String message) {
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, className, null, message);
        }
    }
}
