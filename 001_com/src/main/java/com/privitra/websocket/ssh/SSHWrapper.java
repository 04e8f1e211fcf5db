/*
 * Wraps one Trilead SSH connection for a terminal session. The constructor opens the connection
 * and records the server info. connect authenticates with a configured key first, then with
 * password and keyboard-interactive in the order the caller prefers. requestShell or execCommand
 * then opens a PTY session: its stdout fills the buffer that receive returns, and its stdin takes
 * the bytes from send. The volatile connected flag gates send, ping and SFTP access, and
 * disconnect closes everything in a fixed order.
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

public class SSHWrapper {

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

	public SSHWrapper(ChannelListener listener, SSHConfig cfg) throws IOException {
		this.listener = listener;
		this.cfg = cfg;

		// identification is a static field of Connection, so this value applies to every
		// connection created afterwards in the JVM.
		Connection.identification = "SparkSSH1.1";
		conn = new Connection(cfg.server, cfg.port);
		ConnectionInfo info = conn.connect(null, 0, 0, cfg.localBindAddr);
		// Stores the server's reported info in the shared config object so callers can read it
		// once construction succeeds.
		this.cfg.serverInfo = info.serverInfo;
	}

	/**
	 * A configured password is used only for the first attempt. Each later attempt asks the
	 * callback, and the loop ends only on success or when the callback returns null. For example,
	 * a wrong stored password fails once, and then the browser is prompted.
	 */
	private boolean authPassword(AuthCallbackInterface callback) throws IOException {
		String[] password = null;
		// respond user's password provided when connecting to SSH server,
		// for password authentication.
		if (cfg.pwd != null && cfg.pwd.length() > 0) {
			password = new String[1];
			password[0] = cfg.pwd;
		}
		// when user's password is null, request password from browser.
		final String[] prompt = { "Password: " };
		final boolean[] echo = { false };
		boolean isAuthenticated = false;
		while (!isAuthenticated) {
			if (password == null) {
				password = callback.onAuth("password", null, null, prompt, echo);
			}

			if (password == null) {
				return false;
			}

			isAuthenticated = conn.authenticateWithPassword(cfg.username, password[0]);
			// Clearing the password forces the next pass to ask the callback instead of retrying
			// the same value.
			password = null;
		}
		return isAuthenticated;
	}

	/**
	 * Each round uses a fresh InteractiveLogic, so answered is reset. A failed round with complete
	 * answers is retried, but a failed round where the callback never answered fully stops the
	 * loop instead of repeating forever.
	 */
	private boolean authKeybaordInteractive(AuthCallbackInterface callback) throws IOException {
		boolean isAuthenticated = false;
		while (!isAuthenticated) {
			InteractiveLogic il = new InteractiveLogic(callback);
			isAuthenticated = conn.authenticateWithKeyboardInteractive(cfg.username, il);
			if (!isAuthenticated && !il.answered) {
				break;
			}
		}
		return isAuthenticated;
	}

	public static final String KEYBOARD_INTERACTIVE = "keyboard-interactive";

	/**
	 * Authentication order is: key first, returning early on success, then the two prompt-based
	 * methods. A method is tried only if the server lists it for this user, and connected is set
	 * only after a method succeeds.
	 */
	public boolean connect(AuthCallbackInterface callback, boolean isPreferInteractiveAuth) throws IOException {
		boolean isAuthenticated = false;

		String[] methods = conn.getRemainingAuthMethods(cfg.username);
		logger.info("Avaialble auth methods on " + cfg.server + ": " + String.join(",", methods));

		/**
		 * attempt to key file on connecting
		 */
		if (cfg.keyfile != null) {
			if (conn.isAuthMethodAvailable(cfg.username, "publickey")) {
				// may be key string
				if (cfg.keyfile.startsWith("-----BEGIN")) {
					isAuthenticated = conn.authenticateWithPublicKey(cfg.username, cfg.keyfile.toCharArray(), cfg.keyfilePwd);
				} else {
					File f = new File(cfg.keyfile);
					if (f.exists()) {
						isAuthenticated = conn.authenticateWithPublicKey(cfg.username, f, cfg.keyfilePwd);
					} else {
						logger.warning("keyFile not found:" + cfg.keyfile + ", wil try other auth methods.");
					}
				}
			} else {
				logger.warning("publickey auth is not available on SSH server: " + cfg.server);
			}
		}

		if (isAuthenticated) {
			connected = true;
			return connected;
		}

		// The flag only decides which prompt-based method runs first. The second one runs only if
		// the first fails or is unavailable.
		if (isPreferInteractiveAuth) {
			if (conn.isAuthMethodAvailable(cfg.username, KEYBOARD_INTERACTIVE)) {
				isAuthenticated = authKeybaordInteractive(callback);
			}
			
			if (isAuthenticated) {
				connected = true;
				return true;
			}

			if (conn.isAuthMethodAvailable(cfg.username, "password")) {
				isAuthenticated = authPassword(callback);
			}
		} else {
			if (conn.isAuthMethodAvailable(cfg.username, "password")) {
				isAuthenticated = authPassword(callback);
			}
			
			if (isAuthenticated) {
				connected = true;
				return true;
			}

			if (conn.isAuthMethodAvailable(cfg.username, KEYBOARD_INTERACTIVE)) {
				isAuthenticated = authKeybaordInteractive(callback);
			}
		}

		if (isAuthenticated) {
			connected = true;
		}
		return isAuthenticated;
	}

	public void requestShell() throws Exception {
		sess = conn.openSession(LENGTH_BUFFER);
		sess.getSessionChannel().setListener(listener);

		sess.requestPTY(cfg.terminalType, cfg.cols, cfg.rows, 0, 0, null);
		sess.startShell();

		inStream = sess.getStdout();
		// Stdout is read through a 4096-byte SimpleBuffer, which receive refills on each call.
		buf = new SimpleBuffer(4096, inStream);

		outStream = sess.getStdin();
	}

	public void execCommand(String cmd) throws Exception {
		sess = conn.openSession(LENGTH_BUFFER);
		sess.getSessionChannel().setListener(listener);

		sess.requestPTY(cfg.terminalType, cfg.cols, cfg.rows, 0, 0, null);
		sess.execCommand(cmd);
		inStream = sess.getStdout();
		buf = new SimpleBuffer(LENGTH_BUFFER, inStream);

		outStream = sess.getStdin();
	}

	public void sendSize() throws Exception {
		// Needs sess from requestShell or execCommand first, and sends whatever sizes are
		// currently in cfg, so update cfg before calling.
		sess.requestWindowChange(cfg.cols, cfg.rows, cfg.width, cfg.height);
	}

	/**
	 * Returns the same buffer object on every call, refilled by read. It returns null before a
	 * session exists or after disconnect.
	 */
	public BufferInterface receive() throws IOException {
		if (inStream != null) {
			buf.read();
			return buf;
		}
		return null;
	}

	public void disconnect() {
		// Without successful authentication only the connection is closed. A second call finds
		// conn null and connected false, so it does nothing.
		if (!connected && conn != null) {
			conn.close();
			conn = null;
		}
		if (connected) {
			connected = false;

			if (listener != null) {
				listener.onClose();
				// Gives the listener a short moment after onClose before the streams it may be
				// using are closed. Stream close errors are ignored so that teardown continues.
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
			
			try {
				if (inStream != null) {
					inStream.close();
					inStream = null;
				}
	
				if (outStream != null) {
					outStream.close();
					outStream = null;
				}
			} catch (Throwable t) {
			}
			
			if (sess != null) {
				sess.close();
				sess = null;
			}
	
			if (sftp != null) {
				if (sftp.isConnected()) {
					sftp.close();
					sftp = null;
				}
			}
	
			if (conn != null) {
				conn.close();
				conn = null;
			}
		}
	}

	public void send(byte[] buf, int offset, int len) throws IOException {
		// Writes are silently dropped when not connected, instead of failing on a closed stream.
		if (!connected) {
			return;
		}
		outStream.write(buf, offset, len);
	}

	/**
	 * answered records whether the callback returned exactly one response per prompt.
	 */
	class InteractiveLogic implements InteractiveCallback {
		private AuthCallbackInterface authCallback;
		private boolean answered = false;

		public InteractiveLogic(AuthCallbackInterface authCallback) {
			this.authCallback = authCallback;
		}

		@Override
		public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) throws IOException {
			if (numPrompts == 0) {
				return new String[0];
			}

			String[] responses = authCallback.onAuth("keyboard-interactive", name, instruction, prompt, echo);
			// On a missing or mismatched reply, each prompt gets an empty string and answered
			// stays false. For example, two prompts with one reply return two empty strings.
			if (responses == null || responses.length != numPrompts) {
				logger.severe("keyboard interactive login failed");
				String[] empty = new String[numPrompts];
				Arrays.fill(empty, "");
				return empty;
			}
			answered = true;
			return responses;
		}

	}

	/**
	 * Creates the SFTP client lazily and reuses it while it stays connected. If creation throws,
	 * the error is logged and the previous value, possibly null, is returned.
	 */
	public SFTPv3Client getSFTPClientInstance() {
		if (connected) {
			if (sftp == null || !sftp.isConnected()) {
				try {
					sftp = new SFTPv3Client(conn);
				} catch (IOException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}
		return sftp;
	}

	public void ping() throws IOException {
		if (connected) {
			// An ignore packet serves as a keepalive that the server discards.
			conn.sendIgnorePacket();
		}
	}
	
	public boolean runFilterPlugin(SessionInformation information) throws IOException {
		ManagerInterface pm = Config.getInstance().getPluginManager();
		// Only a plugin manager that implements Filterable gets the raw session streams. A true
		// result means pipe was called.
		if (pm != null && pm instanceof Filterable) {
			((Filterable)pm).pipe(this.inStream, this.outStream,information);
			return true;
		}
		return false;
	}
}
