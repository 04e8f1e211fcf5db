/*
 * Serves a websocket file-browsing session backed by either an SMB share or an SFTP connection.
 * processHandShake fills a FileConfig from the handshake parameters, then initSMB or initSFTP
 * opens the remote side and sets rootDir and fileManager. Binary frames go to that manager and
 * text frames carry control commands. The ssh field is set only on the SFTP path, and several
 * methods branch on it to pick the backend. exit releases the file manager and the SSH connection
 * before the base class shuts the session down, while recording, runner, joining and copy-to-text
 * return empty or null results.
 */
package com.privitra.websocket.handler;

import com.privitra.FileTransferHandler;
import com.privitra.ResultHolder;
import com.privitra.SMBFileManager;
import com.privitra.FileStreamType;
import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.smb2.filesystem.SMB2FileSystem;
import com.privitra.smb2.filesystem.SMB2FileSystemProvider;
import com.privitra.tools.DateUtil;
import com.privitra.tools.JSON;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.file.PathTool;
import com.privitra.websocket.file.FileConfig;
import com.privitra.websocket.file.FileParameter;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.ssh.AuthCallbackInterface;
import com.privitra.websocket.ssh.SFTPFileManager;
import com.privitra.websocket.ssh.SSHConfig;
import com.privitra.websocket.ssh.SSHWrapper;
import com.trilead.ssh2.channel.ChannelListener;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileServiceHandler extends AbstractSessionHandler
		implements AuthCallbackInterface, ChannelListener {

	private FileConfig cfg;
	private Path rootDir;
	private SSHWrapper ssh;
	private FileTransferHandler fileManager;
	private static final Logger logger = Logger.getLogger(FileServiceHandler.class.getName());

	public FileServiceHandler() {
		// Marks the session as not joinable, in line with isJoinedSession returning false.
		this.joinable = false;
	}
	
	@Override
	public int getSessioinType() {
		return 4;
	}

	@Override
	public User getUser() {
		// No User object is kept; the logged-in name is read from cfg in getLoggedinUserName.
		return null;
	}

	@Override
	public SessionConfig getConfig() {
		return cfg;
	}

	@Override
	public void onText(String msg) throws Exception {
		processClientTextInput(msg);
	}
	
	@Override
	public void onBinaryReceived(byte[] data) throws Exception {
		// The first byte, masked to 0..255, is the control code; only 58 is routed, and the whole
		// frame including that byte goes to the file manager while other codes are dropped. An
		// empty frame throws ArrayIndexOutOfBoundsException here.
		int ctrl = data[0] & 255;

		switch (ctrl) {
		case 58:
			fileManager.add(data);
			break;
		}
	}
	
	protected void processClientTextInput(final String message) throws IOException, AccessException {

		// The first two characters are a hex command code and the rest is the payload, e.g.
		// "87abc" gives 0x87 = 135 with payload "abc"; a message shorter than two characters
		// throws StringIndexOutOfBoundsException.
		int ctrl = NumberUtil.parseHexInt(message.substring(0, 2));

		// in read-only mode only command 142 is handled
		if (readOnly && ctrl != 142) {
			return;
		}

		String p = message.substring(2);

		if (logger.isLoggable(Level.FINER))
			logger.finer(message);

		switch (ctrl) {
		case 135:

			// The first 135 command records the user agent; every later one must carry the same
			// string or the session is ended.
			if (userAgent == null) {
				userAgent = p;
				logger.info("Session agent:" + getSessionId() + " user agent:" + p);
			} else {
				if (!userAgent.equals(p)) {
					logger.severe("Session terminated:" + getSessionId() + ", unmatched user agents, expected:" + userAgent + " actual:" + p
							+ ", client connection is terminated");
					exit();
				}
			}
			break;

		case 133:
			// The disconnect notification runs before exit so it happens while the session is
			// still open.
			onClientDisconnected();
			exit();
			break;
		}

	}

	@Override
	public Runner getRunner() {
		return null;
	}

	@Override
	public void startRecording(String recordPath, int dollarAtFrameBeginning, long fileDate) {
	}

	@Override
	public String getRecordingFile() {
		return null;
	}

	@Override
	public boolean isJoinedSession() {
		return false;
	}
	
	@Override
	public ResultHolder getCopyToText(String message, int maxLength) {
		return null;
	}
	
	@Override
	public String toJsonTableRow() {
		// Builds one JSON array row in fixed column order: id, server, client IP, agent, start
		// time, numeric id, user, domain, parent session id, protocol label, symlink, thumbnail,
		// port and remaining link time; the numeric id and port are written unquoted.
		StringBuilder sb = new StringBuilder();
		sb.append("[\"");
	

		sb.append(getSessionId());

		String s = cfg == null || cfg.server == null ? "" : cfg.server;
		sb.append("\",\"");
		sb.append(s);

		sb.append("\",\"");
		sb.append(userIp);
		sb.append("\",\"");
		sb.append(JSON.escape(userAgent));
		sb.append("\",\"");
		sb.append(new Date(startTime).toString());
		sb.append("\",");
		sb.append(getNumericId());

		String user = cfg.username;
		String domain = cfg.domain;

		sb.append(",\"");
		sb.append(user);
		sb.append("\",\"");
		sb.append(domain);

		SessionInformation i = getParent();
		s = i == null ? "" : i.getSessionId();

		sb.append("\",\"");
		sb.append(s);
		sb.append("\",\"");
		sb.append("FILE");
		// The backend label follows ssh, which initSFTP sets and initSMB leaves null.
		if(ssh != null)
			sb.append("(SFTP)");
		else
			sb.append("(SMB)");
		String symlink = properties.get("symlink");
		s = symlink;
		s = s == null ? "" : s;
		sb.append("\",\"");
		sb.append(s);

		String thumbnail = getThumbnail();
		sb.append("\",\"");
		sb.append(JSON.escape(thumbnail));

		sb.append("\",");
		sb.append(cfg.port);

		sb.append(",\"");
		String remain = "";
		// s holds the symlink name or "", so remain stays empty unless the name matches a known
		// link, in which case it is the time from now until the link's validTo, formatted as hours
		// and minutes.
		if (s != null) {
			SymLink link = UserDataManager.getSymLinkList().getSymLink(s);
			if (link != null) {
				
				remain = DateUtil.formatHourMinute(link.getValidTo().getTime() - System.currentTimeMillis());				
			}
		}

		sb.append(remain);
		sb.append("\"");
		sb.append("]");

		return sb.toString();
	}

	@Override
	public String toJson() {

		// Writes the same session fields as an object, plus hostId fixed at 0 and startTime2 as
		// raw epoch milliseconds next to the formatted startTime.
		StringBuilder sb = new StringBuilder();
		sb.append("{\"id\":\"");
		sb.append(getSessionId());

		String s = cfg == null || cfg.server == null ? "" : cfg.server;
		sb.append("\",\"server\":\"");
		sb.append(s);

		sb.append("\",\"clientIp\":\"");
		sb.append(userIp);
		sb.append("\",\"clientAgent\":\"");
		sb.append(JSON.escape(userAgent));

		String thumbnail = getThumbnail();
		sb.append("\",\"thumbnail\":\"");
		sb.append(JSON.escape(thumbnail));

		sb.append("\",\"startTime\":\"");
		sb.append(new Date(startTime).toString());

		sb.append("\",\"numericId\":");
		sb.append(getNumericId());

		String user = cfg.username;
		String domain = cfg.domain;

		sb.append(",\"user\":\"");
		sb.append(user);
		sb.append("\",\"domain\":\"");
		sb.append(domain);

		sb.append("\",\"hostId\":");
		sb.append(0);

		sb.append(",\"startTime2\":");
		sb.append(startTime);

		sb.append(",\"port\":");
		sb.append(cfg.port);

		sb.append("}");

		return sb.toString();
	}

	@Override
	public void exit() {
		// The manager is nulled after its exit so a second exit call does not stop it again.
		if(fileManager != null) {
			fileManager.exit();
			fileManager = null;
		}
		
		if(ssh != null)
			ssh.disconnect();
		
		super.exit();
	}
	
	@Override
	protected String getLoggedinUserName() {
		if(cfg == null)
			return null;
		return cfg.username;
	}
	
	@Override
	public String getProtocol() {
		return "FILE";
	}

	@Override
	public Path getFile(String file) {
		// Local Path lookup works only for SMB and returns null for SFTP; the name is made
		// relative, resolved against rootDir and normalized, and a name whose ".." segments climb
		// above rootDir lands outside it and yields null.
		if (rootDir == null || ssh != null)
			return null;
		Path parent = rootDir.resolve(PathTool.toRelative(file)).normalize();
		if(parent.startsWith(rootDir))
			return parent;
		return null;
	}

	@Override
	public boolean getFileStream(OutputStream out, String file) {
		// Streaming is offered only for SFTP, where fileManager is an SFTPFileManager; SMB
		// sessions get false.
		if (ssh != null) {
			return ((SFTPFileManager) fileManager).getFileStream(out, file);
		}

		return false;
	}

	@Override
	public FileStreamType getFileStreamType(String file) {
		// Size comes from the SFTP manager or from Files.size on the SMB path given by getFile; an
		// IOException is rethrown unchecked.
		long size = 0;
		if (ssh != null) {
			size = ((SFTPFileManager) fileManager).getFileSize(file);
		} else {
			try {
				size = Files.size(getFile(file));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		return new FileStreamType(file, size);
	}
	
	@Override
	public void processHandShake(String uri, Map<String, String> p) throws Exception {
		// cfg must be filled before the backend init, which reads it, and session info is sent
		// only after init returns, so a failing init sends nothing.
		Config config = Config.getInstance();
		cfg = new FileConfig();

		FileParameter.toConfig(p, cfg, config);

		if (cfg.isSMB())
			initSMB();
		else if (cfg.isSFTP())
			initSFTP();
		else
			throw new ClientException("Inlvaid type: " + cfg.type + ", expected SMB or SFTP");

		sendSessionInfo(false);
	}

	private void initSMB() throws IllegalArgumentException, IOException {
		SMB2FileSystemProvider provider = new SMB2FileSystemProvider();
		// Opens the share with the server, port, credentials, domain and share from cfg; rootDir
		// is the share root, or cfg.path converted to Windows form.
		SMB2FileSystem smbfs = (SMB2FileSystem) provider.newFileSystem(cfg.server, cfg.port, cfg.username, cfg.pwd, cfg.domain, cfg.share);

		rootDir = cfg.path == null ? smbfs.getPath("\\") : smbfs.getPath(PathTool.toWindowsPath(cfg.path));

		DataProcessor<FileServiceHandler> dataProcess = new FileDataProcessor(this);

		// The manager is bound to rootDir, shows the share name and allows uploads per
		// cfg.uploadable.
		fileManager = new SMBFileManager(rootDir, dataProcess, false, this);
		fileManager.setDisplayName(cfg.share);
		fileManager.setUpload(cfg.uploadable);
	}

	private void initSFTP() throws IOException, ClientException {
		SSHConfig sshcfg = new SSHConfig();

		// Copies the connection settings into an SSH config with SFTP enabled; this handler is
		// passed as the owner, and again to connect.
		sshcfg.localBindAddr = header.getLocalBindAddr();
		sshcfg.server = cfg.server;
		sshcfg.port = cfg.port;
		sshcfg.username = cfg.username;
		sshcfg.pwd = cfg.pwd;
		sshcfg.enableSFTP = true;
		sshcfg.keyfile = cfg.keyfile;
		sshcfg.keyfilePwd = cfg.keyfilePwd;

		ssh = new SSHWrapper(this, sshcfg);

		// A failed login throws ClientException before rootDir and fileManager are set.
		if (!ssh.connect(this, Config.getInstance().isPreferInteractive())) {
			throw new ClientException("Failed to log in");
		}

		DataProcessor<FileServiceHandler> dataProcess = new FileDataProcessor(this);

		// SFTP paths use Unix form, with "/" when no path is given.
		rootDir = cfg.path == null ? Paths.get("/") : Paths.get(PathTool.toUnixPath(cfg.path));		

		fileManager = new SFTPFileManager(rootDir, dataProcess, false, this, ssh.getSFTPClientInstance());
	}

	/**
	 * Data processor handed to both file managers; onReset does nothing here.
	 */
	final class FileDataProcessor extends DataProcessor<FileServiceHandler> {

		private FileServiceHandler handler;
		
		public FileDataProcessor(FileServiceHandler handler) {
			super(handler);
			this.handler = FileServiceHandler.this;
		}

		@Override
		public final void onReset(int width, int height, int nColor, int session_id, boolean replay) throws IOException {
		}
	}

	@Override
	public void onClose() {
		try {
			// Sends "3EC" to the client on close; any send failure is swallowed.
			out.send("3EC");
		} catch (Exception e) {
			
		}
	}

	@Override
	public String[] onAuth(String name, String instruction, String prompt, String[] respnses, boolean[] isEcho) {
		return null;
	}
}
