/*
 * Implements the gateway plugin manager with handlers that mostly log their calls to standard
 * output. The handshake, session, users and servers handlers are created on first request and kept
 * in static fields shared by every instance. The remote-app, player and shadowing handlers are
 * per-instance. The session writer given to setSessionManager is kept for the shadowing handler,
 * which uses it to look up the session being joined, so it has to be set before any shadowing
 * handshake.
 */
package com.privitra.gateway.plugin;

import com.google.gson.Gson;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.client.SessionListener;
import com.privitra.gateway.client.SessionReaderInterface;
import com.privitra.gateway.client.SessionWriterInterface;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.RdpOption;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.http.RequestHeader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.rdp.interfaces.SessionInfo;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class SimpleManager implements ManagerInterface {
	private static HandshakePlugin handshake;

	@Override
	public HandshakeInterface getHandshakePlugin() {
		System.out.println("getHandshakePlugin().start");

		// Built on the first call and reused afterwards; because the field is static, every
		// SimpleManager returns the same object.
		if (handshake == null) {
			handshake = new HandshakePlugin();
		}
		return handshake;
	}

	final class HandshakePlugin implements HandshakeInterface {

		@Override
		public final Map<String, String> onHandshake(Map<String, String> params)
				throws ClientException {
			System.out.println("HandshakePlugin.onHandshake().start"
					+ ", parameters: " + params);
			String token = params.get("token");
			String userName = params.get("id");
			String ip = params.get("__ip");
			System.out.println("header:" + params.get("__httpHeader"));
			// Returns the map it was given, unchanged, and never throws ClientException, so every
			// handshake proceeds.
			return params;
		}
	}

	private static SessionPlugin session;

	public final class SessionPlugin implements SessionInterface {

		@Override
		public final void onSessionCreated(String sessionId,
				SessionInformation sessioninfo, SessionReaderInterface sri) {
			String recordingFile = sessioninfo.getRecordingFile();
			System.out
					.println("SessionPlugin.onSessionCreated().start, rdpSessionId:"
							+ sessionId
							+ ", userSessionId: "
							+ (sessioninfo.getUser() != null ? sessioninfo
									.getUser().session : "") + ", server:"
							+ sessioninfo.getConfig().server
							+ ", recorded file:"
							+ sessioninfo.getRecordingFile()
							+ ", can also get any parameter in the URL:"
							+ sessioninfo.getProperties().get("token")

					);
			RequestHeader header = sessioninfo.getHeader();
			// Prints each header of the request that opened the session.
			for (Iterator<String> it = header.getHeaderNames(); it.hasNext();) {
				String name = it.next();
				System.out.println("Header name:" + name + " value:"
						+ header.getHeader(name));
			}

			// One listener is registered per created session; the argument is null-checked because
			// it is printed by numeric id.
			sessioninfo.setListener(new SessionListener() {
				@Override
				public final void onClientDisconnected(
						SessionInformation sessioninfo) {
					System.out
							.println("xxxx client disconnect:"
									+ (sessioninfo == null ? "null"
											: sessioninfo.getNumericId()));
				}
			});

			String recordingFile1 = sessioninfo.getRecordingFile();
			System.out.println("aaa record file" + recordingFile1);
		}

		@Override
		public final void onSessionTerminated(String sessionId,
				SessionReaderInterface sri) {
			int status = sri.getSessionInfo(sessionId).getSessionStatus();
			System.out.println("SessionPlugin.onSessionTerminated() "
					+ "sessionId:" + sessionId + " sessioinStatus:" + status);
			// Only status 2 gets the extra explanation line; every other status is just logged.
			if (status == 2) {
				System.out
						.println("user closed the browser directly wihout logging off or exiting the applicaiton, "
								+ "or the network between user and gateway are disconnected");
			}
			String recordingFile = sri.getSessionInfo(sessionId)
					.getRecordingFile();
			System.out.println("zzz record file" + recordingFile);
		}

		@Override
		public final void onSessionLogin(String serverSessionId,
				SessionInformation sid) {
			// Only RDP configurations carry the SessionInfo with domain, user name and log id;
			// other configuration types log nothing.
			if (sid.getConfig() instanceof RdpConfig) {
				RdpConfig config = (RdpConfig) sid.getConfig();
				SessionInfo si = config.session;
				System.out.println("Session info, domain: " + si.domain
						+ " user:" + si.userName + " id:" + si.logId);
			}
		}

	}

	@Override
	public SessionInterface getSessionPlugin() {
		System.out.println("getSessionPlugin().start");

		if (session == null) {
			session = new SessionPlugin();
		}
		return session;
	}

	/**
	 * A single User shared by every lookup; each getUserByName call overwrites its name (and
	 * password), so a User handed out earlier changes on the next lookup.
	 */
	private static User fakeUser = null;

	class UsersPlugin implements UserListInterface {
		private static void ensureFakeUser() {
			if (fakeUser == null) {
				fakeUser = new User();
				// Every user is given the same one-entry server list.
				fakeUser.servers = new String[] { "mycfg1" };
			}
		}

		@Override
		public User getUserByName(String user, String password) {
			System.out.println("UsersPlugin.getUserByName() name:" + user);
			ensureFakeUser();
			fakeUser.name = user;
			fakeUser.password = password;

			return fakeUser;
		}

		@Override
		public boolean hasUsers() {
			System.out.println("UsersPlugin.hasUsers()");
			return true;
		}

		@Override
		public User getUserByName(String name) {
			System.out.println("UsersPlugin.getUserByName() name:" + name);
			ensureFakeUser();
			fakeUser.name = name;
			return fakeUser;

		}

		@Override
		public void update(UserListInterface user) {
			System.out.println("UsersPlugin.update()");
		}

		@Override
		public void onLogin(User user) {
			System.out.println("UsersPlugin.onLogin(), user: " + user
					+ ", user.session: " + user.session);
		}
	}

	private static UsersPlugin userList;

	@Override
	public UserListInterface getUsersPlugin() {
		System.out.println("getUsersPlugin().start");

		if (userList == null) {
			userList = new UsersPlugin();
		}
		return null;
	}

	final class ServersPlugin implements ServerListInterface {

		/**
		 * Builds a new Connection on every call; only the id and display name depend on serverId,
		 * while the host, protocol, RDP credentials and 16-bit colour are fixed.
		 */
		private static Connection buildConnection(String serverId) {
			Connection con = new Connection();
			con.id = serverId;
			con.displayName = "Dislplay Name " + serverId;
			con.protocols = "rdp";
			con.server = "192.168.0.118";
			RdpOption ro = new RdpOption();
			ro.username = "demouser";
			ro.password = "secret";
			ro.color = 16;// means 16bbp
			con.rdp = ro;
			return con;
		}

		@Override
		public final Connection getConnectionById(String id) {
			System.out.println("ServersPlugin.getConnectionById(id: " + id
					+ ")");
			return buildConnection(id);
		}

		@Override
		public final Connection getConnectionByIdOrServer(String idOrServer) {
			System.out
					.println("ServersPlugin.getConnectionByIdOrServer(idOrServer: "
							+ idOrServer + ")");
			// Behaves exactly like getConnectionById, so an id and a server name resolve the same
			// way.
			return buildConnection(idOrServer);
		}

		@Override
		public final String getListType() {
			return "NORMALLIST";
		}

		@Override
		public final boolean isAllowed(String nameOrIP) {
			return true;
		}

		@Override
		public final boolean modifiedSince(long time) {
			// Reports a change only for time <= 0: modifiedSince(0) is true, modifiedSince(1) is
			// false.
			if (time > 0)
				return false;
			return true;
		}

		@Override
		public final boolean isDisplay() {
			return true;
		}

		@Override
		public final String toJson() {
			return new Gson().toJson(this, UsersPlugin.class);
		}

		@Override
		public final String toJsonNotConnected() {
			return null;
		}

	}

	private static ServersPlugin serverList;

	@Override
	public ServerListInterface getServersPlugin() {
		System.out.println("getServersPlugin().start");

		if (serverList == null) {
			serverList = new ServersPlugin();
		}
		return null;
	}

	@Override
	public void initialize(Config config) {
		System.out.println("** plugin init");
	}

	/**
	 * Lowers or raises both the logger and each handler attached directly to it; a record must
	 * pass both levels to be written. Handlers of parent loggers are left as they are.
	 */
	public static void setLogLevel(Level level, Logger logger) {
		for (Handler h : logger.getHandlers()) {
			h.setLevel(level);
		}
		logger.setLevel(level);
	}

	/**
	 * Echo channel that sends back each message it receives with "-RDP" and a zero byte appended.
	 */
	final class RdpPrefixChannel extends AbstractChannel {
		@Override
		public final String getName() {
			return "cname";
		}

		@Override
		public final int getFlags() {
			return 0xc0200000;
		}

		@Override
		public final void process(DataView data) throws IOException,
				InterruptedException, CryptoException {
			// Counts only the unread bytes between the position and the end.
			int len = data.getEnd() - data.getPosition();

			// Decodes and re-encodes with the platform default charset in both directions.
			String text = new String(data.getBytes(len));
			byte[] bs = text.getBytes();
			// Sized for the text plus the five suffix bytes: "hi" becomes the 7 bytes "hi-RDP"
			// followed by 0.
			DataView bb = new DataView(bs.length + 5);
			bb.setBytes(bs);
			bb.setBytes(new byte[] { '-', 'R', 'D', 'P', 0 });
			bb.markEnd();
			sendData(bb);
		}

		@Override
		public final void open() {
		}

		@Override
		public final void close() {
		}
	}

	@Override
	public AbstractChannel[] getChannels(String sessionId) {
		AbstractChannel[] channels = new AbstractChannel[] { new RdpPrefixChannel(), };
		return null;
	}

	final class RemoteAppPlugin implements RemoteAppInterface {

		@Override
		public final void beforeExecute(String[] exeArgDir, String session) {
			// exeArgDir must hold at least three entries: executable, arguments and working
			// directory.
			System.out.println("---- exe RemtoeApp, exe:" + exeArgDir[0]
					+ " args:" + exeArgDir[1] + " dir:" + exeArgDir[2]
					+ " session:" + session);
		}

		@Override
		public final void onClose(String exe, String applicationName,
				String session) {
			System.out.println("---- close RemtoeApp, exe:" + exe + " args:"
					+ applicationName + " session:" + session);
		}
	}

	private RemoteAppPlugin appPlugin = new RemoteAppPlugin();
	private SessionWriterInterface manager;

	@Override
	public RemoteAppInterface getRemoteAppPlugin() {
		return appPlugin;
	}

	@Override
	public void setSessionManager(SessionWriterInterface manager) {
		this.manager = manager;
	}

	final class RecordingPlayer implements PlayerInterface {

		@Override
		public final StreamInfo getInputStream(Map<String, String> params) {
			System.out.println(" ###########  getINputStream called " + params);
			StreamInfo si = new StreamInfo();
			try {
				// Reads the whole recording into memory; the length is cast to int, so the file
				// must fit in an int-sized array.
				RandomAccessFile file = new RandomAccessFile(new File(
						"D:\\apps\\w_2008_Administrator.rdpv"), "r");
				long size = file.length();
				byte[] data = new byte[(int) size];
				file.read(data);
				si.input = new ByteArrayInputStream(data);
				si.length = size;
				file.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return si;
		}
	}

	private RecordingPlayer player = new RecordingPlayer();

	@Override
	public PlayerInterface getPlayerPlugin() {
		return null;
	}

	final class ShadowingPlugin implements ShadowingInterface {
		@Override
		public final void onHandshake(Map<String, String> options)
				throws ClientException {
			System.out.println("shadowing:" + options);
			String req = options.get("id");
			// Written into the caller's map, so whoever invoked the handshake sees the added
			// client properties.
			options.put("__clientProperties",
					"name=xxx&bbb=ccc");
			SessionInformation si;
			// a nine-character id is the numeric session id
			if (req.length() == 9) {
				si = manager.getSessionInfo(Integer.parseInt(req));
			} else {
				si = manager.getSessionInfo(req);
			}
			// Any exception here, including a NullPointerException when no session was found, is
			// rethrown as ClientException.
			try {
				si.setJoinMode(1);
			} catch (Exception e) {
				throw new ClientException(e);
			}
		}

		@Override
		public final void onJoin(SessionInformation si) {

		}

		@Override
		public final void onExit(SessionInformation si) {

		}
	}

	private ShadowingPlugin shadowing = new ShadowingPlugin();

	@Override
	public ShadowingInterface getShadowingPlugin() {
		return shadowing;
	}
}
