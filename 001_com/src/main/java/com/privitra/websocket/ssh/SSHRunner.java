/*
 * Runs one SSH session on its own thread. run checks the port, connects through SSHWrapper (with
 * this object as the authentication and channel callback), requests a shell, and then loops,
 * passing each received output buffer to the SSHDataProcessor. Client keystrokes come in through
 * sendResponse, which can check each typed line against cfg.cmdList and a plugin filter before it
 * reaches the server. onAuth and addAnswer/exit use cfg as a shared monitor to hand prompt answers
 * from the client to the authenticating thread. Most desktop-style Runner operations have no
 * effect here.
 */
package com.privitra.websocket.ssh;

import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.CommandFilterInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.Sessions;
import com.privitra.gateway.tool.PortCheker;
import com.privitra.tools.BufferInterface;
import com.privitra.tools.JSON;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.trilead.ssh2.channel.ChannelListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

public class SSHRunner extends Runner implements AuthCallbackInterface, ChannelListener {

	/**
	 * Set by run once the port check passes and cleared by exit. It makes exit do its cleanup only
	 * once, and it ends the receive loop.
	 */
	private volatile boolean keepRunning;

	/**
	 * Set to null by exit and at the end of run. sendResponse, sendReSize and ping check for null
	 * so that they do nothing after disconnect.
	 */
	SSHWrapper vsl;
	private SSHConfig cfg;
	private boolean connected;
	/**
	 * Holds the most recent buffer received from the server, so addShadowProcessor can replay it
	 * to a viewer that joins late.
	 */
	private BufferInterface history;
	private SFTPFileManager fileManger;
	/**
	 * Filled by addAnswer and read by onAuth after its wait. It is created by the first onAuth
	 * that reaches the wait, so addAnswer must not come before that.
	 */
	private volatile List<String> answers;
	/**
	 * Counts onAuth calls; only the first keyboard-interactive call can be answered with the
	 * stored password.
	 */
	private int timesOfAuth = 0;

	/**
	 * Non-null only when a command list is configured; sendResponse uses null here to skip command
	 * checking altogether.
	 */
	private StringBuilder currentLine;

	public SSHRunner(DataProcessor processor, SSHConfig config) {
		super(processor);
		setName("SSHRunner");
		cfg = config;
		if (cfg.cmdList != null) {
			currentLine = new StringBuilder();
		}
	}

	@Override
	public void sendMouse(int flags, int x, int y) {
	}

	@Override
	public void sendScancode(int flags, int keyCode, int time) {
	}

	@Override
	public void sendUnicode(int code) {
	}

	@Override
	public void sendKeyboardSynchronize(boolean scrollLock, boolean numLock, boolean capsLock, int kanaMode) {
	}

	@Override
	public void exit() {
		// Makes repeated calls harmless, and does nothing if run stopped at the port check before
		// keepRunning was set.
		if (keepRunning) {
			keepRunning = false;
			connected = false;
			history = null;
			// Wakes an onAuth blocked on cfg so it does not wait out its two-minute timeout once
			// the session is closing.
			synchronized (cfg) {
				cfg.notifyAll();
			}
			
			if (fileManger != null) {
				fileManger.exit();
			}
			
			if (vsl != null) {
				vsl.disconnect();
				vsl = null;
			}
			super.exit();
		}
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
	}

	@Override
	public void refresh(int flags, int left, int top, int width) {
	}

	@Override
	public void reconnect(int delay, int backoff) {
	}

	@Override
	public int getReconnectDelay() {
		return 0;
	}

	@Override
	public void syncKeyboard(int flags, int modifier) {
	}

	@Override
	public void keepAlive() {
	}

	/**
	 * Checks the port only when portCheckTimes is positive. It reports an unknown host or a closed
	 * port to the client and returns false; failures while sending that message are ignored.
	 */
	private boolean verifyPort() {
		if (cfg.portCheckTimes > 0) {
			PortCheker checker = new PortCheker(cfg.server, cfg.port, cfg.portCheckTimes, cfg.portCheckInterval);
			checker.run();
			if (checker.isUnknownHost) {
				logger.severe("Checker: Unknown host: " + cfg.server);
				try {
					processor.showMessge(Information.ERROR_UNKNOW_HOST, null);
				} catch (IOException e) {
				}
				return false;
			}
			
			if (!checker.connected) {
				logger.severe("Checker: Port: " + cfg.port + " is not open");
				try {
					processor.showMessge(Information.ERROR_CONNECTION_REFUSED, null);
				} catch (IOException e) {
				}
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void run() {
		// Returns before keepRunning is set, so no exit or disconnect is needed here.
		if (!verifyPort()) {
			return;
		}
		keepRunning = true;
		try {
			vsl = new SSHWrapper(this, cfg);
			logger.info("Connecting to SSH server, server:" + cfg.server + " port:" + cfg.port + " user:" + cfg.username
					+ " keyfile:" + (cfg.keyfile != null));
			connected = vsl.connect(this,Config.getInstance().isPreferInteractive());
			if (connected) {
				Sessions.login(this.sessionId,this.processor.getParent());
				vsl.requestShell();
			} else {
				((SSHDataProcessor) processor).onAuthenticationException();
				exit();
				return;
			}
		} catch (UnknownHostException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			try {
				this.processor.showMessge(Information.ERROR_UNKNOW_HOST, cfg.server);
			} catch (IOException e1) {
			}
			exit();
			return;

		} catch (Throwable t) {
			logger.log(Level.SEVERE, t.getMessage(), t);
			try {
				this.processor.showMessge(Information.ERROR_GENERAL, getErrMsg(t));
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
			exit();
			return;
		}

		// Assumes the processor is an SSHDataProcessor, as the authentication-failure path above
		// also does.
		SSHDataProcessor p = (SSHDataProcessor) processor;
		try {
			processor.send(getReadyMessage());
		} catch (IOException e1) {
			logger.log(Level.SEVERE, e1.getMessage(), e1);
		}

		try {
			this.vsl.runFilterPlugin(this.processor.getParent());
		} catch (IOException e2) {
			logger.log(Level.SEVERE, "Failed to run filter plugin", e2);
			try {
				processor.showMessge(Information.ERROR_GENERAL, e2.toString());
				Thread.sleep(300);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to run filter plugin", e);
			}
			exit();
			return;
		}
		
		// Ends on a receive error, a null buffer, a processing failure, or exit clearing
		// keepRunning; empty buffers are skipped.
		while (keepRunning) {
			try {
				history = vsl.receive();
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			if (history == null) {
				break;
			}
			
			if (history.getLength() > 0) {
				try {
					p.process(history.getData(), history.getLength());
				} catch (IOException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
					break;
				}
			}
		}

		// keepRunning stays set here so that exit() still closes the processor and its recording
		if (vsl != null) {
			vsl.disconnect();
			vsl = null;
		}
		exit();
	}

	/**
	 * Forwards client bytes to the shell. When filtering is on and a typed line is rejected on
	 * '\r', it sends one DEL (127) per character of that line instead of the incoming bytes. For
	 * example, if "ls" was typed key by key (so each key was already sent) and then '\r' is
	 * rejected, n is 2 and two DELs go out in place of the Enter key, erasing the text on the
	 * remote line.
	 */
	public void sendResponse(byte[] data, int offset, int len) throws IOException {
		
		if (vsl == null) {
			return;
		}
		
		// process command; a rejected line is erased with DEL characters
		if (currentLine != null) {
			// Any bytes after a rejected '\r' in the same chunk are replaced too, since only the
			// DELs are sent.
			int n = verifyNewChars(data, offset, len);
			if (n > 0) {
				len = n;
				offset = 0;
				data = new byte[len];
				Arrays.fill(data, (byte) 127);
			}
		}
		
		try {
			vsl.send(data,offset,len);
		} catch (IOException e) {
			processor.send(e.getMessage());
			logger.log(Level.SEVERE, "Send", e);
			exit();
		}
		if (cfg.sessionRecord > 0 && processor != null) {
			processor.recordSshKey(Arrays.copyOfRange(data, offset, data.length));
		}
	}

	/**
	 * Lets a plugin manager that implements CommandFilterInterface override the command-list
	 * verdict; without one, the verdict passes through unchanged.
	 */
	private boolean onCommand(String cmd,boolean isAllowed) {
		ManagerInterface pm = Config.getInstance().getPluginManager();
		if (pm != null && pm instanceof CommandFilterInterface) {
			CommandFilterInterface cf = (CommandFilterInterface) pm;
			isAllowed = cf.onCommand(cmd,isAllowed, processor.getParent());
		}
		return isAllowed;
	}

	/**
	 * Returns 0 when no rejected line was completed in this chunk. Otherwise it returns the
	 * rejected line's length, and the line buffer is reset in both cases. Every non-'\r' byte is
	 * appended as a char, so editing keys such as backspace become part of the checked text. A
	 * rejected empty line returns 0, so the caller still sends the original bytes.
	 */
	private final int verifyNewChars(byte[] buf, int offset, int len) throws IOException {
		byte b;
		for (int i = 0; i < len; i++) {
			b = buf[offset + i];
			if (b == '\r') {
				String cmd = currentLine.toString();
				boolean isAllowed = cfg.cmdList.isAllowed(cmd);
				isAllowed = onCommand(cmd, isAllowed);
				if (!isAllowed) {
					String msg = "\"" + currentLine.toString() + "\" is not allowed. ";
					logger.info(msg);
					processor.showMessge(Information.ERROR_GENERAL, msg + cfg.cmdList.toString());
				}
				int n = currentLine.length();
				currentLine.setLength(0);
				if (isAllowed) {
					continue;
				}
				return n;
			} else {
				currentLine.append((char) b);
			}
		}
		return 0;
	}

	/**
	 * Expects value to hold cols, rows, width and height in that order. It echoes the updated
	 * config to the client as "3E7" plus JSON, then resizes the remote terminal only when exactly
	 * four values were given.
	 */
	public void sendReSize(String[] value, SessionInformation information) throws IOException {
		if (vsl == null) {
			return;
		}
		cfg.cols = NumberUtil.parseInt(value[0]);
		cfg.rows = NumberUtil.parseInt(value[1]);
		cfg.width = NumberUtil.parseInt(value[2]);
		cfg.height = NumberUtil.parseInt(value[3]);
		
		String json = cfg.toJson();
		processor.send("3E7" + json, information);
		
		try {
			if (value != null && value.length == 4) {
				vsl.sendSize();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public SessionConfig getConfig() {
		return cfg;
	}

	@Override
	public void suppressOutput(boolean allow, int desktopWidth, int desktopHeight, int pduWidth, int pduHeight) {
	}

	@Override
	public boolean ping() {
		// Always returns true. A failed ping ends the session through exit instead of changing the
		// result.
		if (vsl != null) {
			try {
				vsl.ping();
			} catch (IOException e) {
				logger.severe(e.getMessage());
				exit();
			}
		}
		return true;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void addShadowProcessor(AbstractSessionHandler processor) {
		// Replays the latest server output so that the new viewer's screen is not blank until the
		// next output arrives.
		if (history != null && history.getLength() > 0) {
			try {
				processor.getOutput().send(history.getData(), 0, history.getLength());
			} catch (IOException e) {
			}
		}
		super.addShadowProcessor(processor);
	}

	/**
	 * SFTP
	 * @param data
	 */
	public void addFile(byte[] data) {
		// The SFTP manager is created lazily on the connection's SFTP client, rooted at "/", and
		// re-created whenever the previous one reports it is not connected.
		if (connected && cfg.enableSFTP) {
			if (fileManger == null || !fileManger.isConnected()) {
				fileManger = new SFTPFileManager(Paths.get("/"), this.processor, false, processor.getFirstChild(), vsl.getSFTPClientInstance());
			}
			fileManger.add(data);
		}
	}

	public long getSFTPFileSize(String path) {
		// Requires addFile to have created the manager first.
		return fileManger.getFileSize(path);
	}

	public boolean getSFTPFileStream(OutputStream out, String path) {
		return fileManger.getFileStream(out, path);
	}
	
	@Override
	public void disableClipboard() {
		
	}

	/**
	 * Builds the ready message:
	 * 0F{"thumbnail":{"width":...,"interval":...}, "protocolVersion":...}
	 * @return json
	 */
	public String getReadyMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append("0F");
		sb.append("{");
		sb.append("\"thumbnail\":");
		sb.append("{");
		sb.append("\"width\":").append(Config.getInstance().getThumbnailWidth());
		sb.append(",\"interval\":").append(Config.getInstance().getThumbnailInterval());
		sb.append("}");
		
		sb.append(", \"protocolVersion\":").append(cfg.getServerVersion());
		
		sb.append("}");
		return sb.toString();
	}
	
	@Override
	public void onClose() {
		try {
			processor.send("3EC", null);
		} catch (Exception e) {
		}
		exit();
	}
	
	@Override
	public String[] onAuth(String method,String name,String instruction,String[] prompt,boolean[] echo) {
		timesOfAuth ++;
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("on login callback, method: " + method + " name: " + name + " instruction: " + instruction + " prompt: " + prompt[0] + " echo: " + echo[0] + " times:" + timesOfAuth);
		}
		
		String[] response = null;
		// respond user's password automatically when user provided when connecting to SSH server, for keyboard-interactive authentication.
		if (timesOfAuth == 1 && SSHWrapper.KEYBOARD_INTERACTIVE.equals(method) && 
				(cfg.pwd != null && cfg.pwd.length() > 0)) {
				response = new String[1];
				response[0] = cfg.pwd;
				return response;
		}
		
		try {
			// Forwards the server's prompts to the client as "5D" plus JSON, with name,
			// instruction, prompts and echo flags; the answers arrive later through addAnswer.
			processor.send("5D" + "{\"name\":" + "\"" + JSON.escape(name) + "\",\"instruction\":" + "\"" + JSON.escape(instruction) + "\""
					+ ",\"prompt\":" + JSON.toJSON(prompt) 
					+ ",\"echo\":" + JSON.toJSON(echo) + "}"
					);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(),e);
			return null;
		}
		
		// answers is reset while holding the cfg lock, and wait releases that lock, so addAnswer
		// can add and notify only after the reset. A timeout or exit leaves the list empty, which
		// returns null.
		synchronized (cfg) {
			if (answers == null) {
				answers = new ArrayList<String>();
			} else {
				answers.clear();
			}
			try {
				cfg.wait(120000);
			} catch (InterruptedException e) {
				logger.warning("No user response in 2 minutes. sessoin terminated");
			}
		}
		if (answers.size() == 0) {
			return null;
		}
		return answers.toArray(new String[answers.size()]);
	}
	
	/**
	 * Splits one message on tabs into one answer per prompt; for example, "secret\t123456" gives
	 * two answers. It then wakes the waiting onAuth.
	 */
	public void addAnswer(String message) {
		if (message != null) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Answer received");
			}
			synchronized (cfg) {
				String[] args = message.split("\t");
				for (String v : args) {
					answers.add(v);
				}
				cfg.notifyAll();
			}
		}
	}
}
