/*
 * Supplies a gateway with plugin objects for handshakes, session events, users, servers, virtual
 * channels, remote apps, playback, shadowing, HTTP access and file monitoring, and most of their
 * callbacks just log what they receive. Getters create handshake, session, user and server objects
 * on first call and cache them in static fields, so every SimpleManager shares them. initialize
 * stores the configured sample server in a static field that the connection builders read, so it
 * must run before any connection is built. setSessionManager stores the session manager that
 * shadowing, user listing, IP-based termination and file callbacks rely on, so it must run before
 * any of those. pipe uses readUntil to drive a shell exchange over the session streams.
 */
package com.privitra.gateway.plugin;

import com.google.gson.Gson;
import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.client.SessionListenerExt;
import com.privitra.gateway.client.SessionReaderInterface;
import com.privitra.gateway.client.SessionWriterInterface;
import com.privitra.gateway.client.ThumbnailListenerInteface;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.RdpOption;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.protocol.HttpException;
import com.privitra.protocol.HttpHeader;
import com.privitra.recording.Merger;
import com.privitra.tools.ArrayUtils;
import com.privitra.websocket.handler.AccessException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.rdp.interfaces.SessionInfo;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * One object implements all five plugin interfaces; inner classes below carry the per-area
 * behaviour and, being non-static, each keeps a reference to the SimpleManager that created it.
 */
public class SimpleManager implements FileMonitorInterface, FileValidateInterface, Filterable, HttpAccessInterface, ManagerInterface {

	/** Address of the sample RDP server, the "sampleServer" setting of the gateway config. */
	private static String sampleServer;

	/**
	 * Static, so the first SimpleManager to call getHandshakePlugin creates the instance and later
	 * managers get that same object.
	 */
	private static SimpleHandshakePlugin handshake;

	@Override
	public HandshakeInterface getHandshakePlugin() {
	     System.out.println("getHandshakePlugin().start");
		if (handshake == null)
			handshake = new SimpleHandshakePlugin();
		return handshake;
	}

	/**
	 * onHandshake adds a recording-name entry to the request parameters and hands the same map
	 * back.
	 */
	class SimpleHandshakePlugin implements HandshakeInterface {
		@Override
		public Map<String, String> onHandshake(Map<String, String> parameters) throws ClientException {
			   // Or you can throw an exception to notify errors for the request
			   System.out.println("HandshakePlugin.onHandshake().start, parameters: "+parameters);
			   // Only the reference is copied, so the put below also changes the caller's
			   // parameters map.
			   Map<String, String> map = parameters;
			
			   // The value is a constant, so every handshake through this plugin gets the same
			   // recording name.
			   map.put("__record_name", "yourFileName"); 
			
			   // The following are what you might be interested in:
			   String token = parameters.get("token");
			   String id = parameters.get("id");
			   String ip = parameters.get("__ip");
			
			   return map;
		}
		
		private void verifyToken(String token) {
		}
		
		/**
		 * Ignores id and always points at the sample server on port 3389; server is null if
		 * initialize has not run yet, because static fields start as null.
		 */
		private Map<String, String> getComputerById(String id){
			HashMap<String,String> map = new HashMap<String, String>();
			map.put("server", sampleServer);
			map.put("port", "3389");
			return map;
		}
	}

	/**
	 * One instance is shared through the static session field, so recordFile holds the file of
	 * whichever session was created last.
	 */
	class SessionPlugin implements SessionInterface {
		
		private String recordFile;
		
		@Override
		public void onSessionCreated(String rdpSessionId, SessionInformation sContainer, SessionReaderInterface serverInfo) {
			// Remember the recording file of this session.
			recordFile = sContainer.getRecordingFile();
			
			// Join mode 1 is set before the listener is attached; an IOException or
			// AccessException is printed and session setup carries on.
			try {
				sContainer.setJoinMode(1);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (AccessException e) {
				e.printStackTrace();
			}
			// getUser() can return null, in which case an empty string is logged instead of the
			// user's session.
			System.out.println("SessionPlugin.onSessionCreated().start, rdpSessionId:"+rdpSessionId
					+ ", userSessionId: "+((sContainer.getUser() == null) ? "" :sContainer.getUser().session)
					+ ", server:"+sContainer.getConfig().server
					+ ", recorded file:"+recordFile
					+ ", can also get any parameter in the URL:"+sContainer.getProperties().get("token")
					);
			
			// Of the listener's twelve callbacks, only onLoggedin, onSessionPaused and
			// onRefuseControl do anything, and they only print.
			sContainer.setListener(new SessionListenerExt(){
				@Override
				public void onLoggedin(SessionInformation sessionInformation) {
					SessionConfig sc = sessionInformation.getConfig();
					// The instanceof check means non-RDP sessions log nothing at login.
					if( sc instanceof RdpConfig ){
						SessionInfo si = ((RdpConfig) sc).session;
						System.out.println(si.userName);
						System.out.println(si.domain);
						System.out.println(si.logId);
					}
					
				}

				@Override
				public void onClientDisconnected(SessionInformation sessionInformation) {
				}

				@Override
				public void onTakeBackControl(SessionInformation sessionInformation) {
				}

				@Override
				public void onSessionPaused(SessionInformation sessionInformation) {
					System.out.println("xxx sessino paused:"+sessionInformation.getNumericId());
				}

				@Override
				public void onRequestJoin(SessionInformation sessionInformation, SessionInformation requester) {
				}

				@Override
				public void onRequestControl(SessionInformation sessionInformation, SessionInformation requester) {
				}

				@Override
				public void onRefuseControl(SessionInformation sessionInformation) {
					System.out.println("xxx refuse contrl:"+sessionInformation.getNumericId());
				}

				@Override
				public void onJoinModeChange(int mode) {
				}

				@Override
				public void onJoinCloseModeChange(int mode) {
				}

				@Override
				public void onGiveControl(SessionInformation sessionInformation) {
				}

				@Override
				public void onCreate(SessionInformation sessionInformation) {
				}

				@Override
				public void onClose(SessionInformation sessionInformation) {
				}});
		}

		@Override
		public void onSessionTerminated(String sessionId, SessionReaderInterface serverInfo) {
			// Looks the session up by id; the same lookup is repeated below to reach the other
			// SessionInformation getters.
			int code = serverInfo.getSessionInfo(sessionId).getSessionStatus();
			
			System.out.println("SessionPlugin.onSessionTerminated() sessionId:"+sessionId+" sessioinStatus:"+code);
			// Status 2: the session was not terminated normally
			if(code == 2){
				System.out.println("user closed the browser directly wihout logging off or exiting the applicaiton, or the network between user and gateway are disconnected");
			}
			
			//Or you can get information by the respective methods in SessioinInformation
			SessionInformation si = serverInfo.getSessionInfo(sessionId);
			System.out.println("User has logged in: "+si.hasLoggedIn());
			System.out.println("xxxxxxxxx"+ si.getRecordingFile());

			
			// Session type 0 is cast straight to RdpConfig with no instanceof check, so it relies
			// on type 0 sessions carrying an RdpConfig.
			if(si.getSessioinType() == 0){
				SessionInfo session = ((RdpConfig)si.getConfig()).session;
				// A missing SessionInfo, or one whose random is null, is logged as a failed login
				// along with the client address from the "__ip" property.
				if( session == null || session.random == null  ){
					System.out.println("Failed login from:"+si.getProperties().get("__ip"));
				}
			}
		}

		@Override
		public void onSessionLogin(String sessionId, SessionInformation sessionInformation){
			if( sessionInformation.getConfig() instanceof RdpConfig){
				SessionInfo session = ((RdpConfig)sessionInformation.getConfig()).session;
				System.out.println("Session info, domain: "+session.domain+" user:"+session.userName+" id:"+session.logId);
			}

		}
	}

	private static SessionPlugin session;

	@Override
	public SessionInterface getSessionPlugin() {
		System.out.println("getSessionPlugin().start");
		if (session == null)
			session = new SessionPlugin();
		return session;
	}

	/**
	 * A single User shared by every lookup; each call overwrites its name (and password), so
	 * earlier callers see the new values too.
	 */
	private static User fakeUser = null;

	class UserList implements UserListInterface {
		/**
		 * Builds the shared user once, allowed only the server id "mycfg1"; later calls leave it
		 * as is.
		 */
		private void initUser() {
			if (fakeUser == null) {
				fakeUser = new User();
				String[] serverIds = { "mycfg1" };
				fakeUser.setServers(serverIds);
			}
		}

		@Override
		public User getUserByName(String name, String password) {
			System.out.println("UsersPlugin.getUserByName() name:"+name);
			initUser();
			SimpleManager.fakeUser.name = name;
			SimpleManager.fakeUser.password = password;
			return SimpleManager.fakeUser;
		}

		@Override
		public boolean hasUsers() {
			System.out.println("UsersPlugin.hasUsers()");
			return true;
		}

		@Override
		public User getUserByName(String name) {
			System.out.println("UsersPlugin.getUserByName() name:"+name);
			initUser();
			SimpleManager.fakeUser.name = name;
			return SimpleManager.fakeUser;
		}

		@Override
		public void update(UserListInterface ul) {
			System.out.println("UsersPlugin.update()");		
		}

		@Override
		public void onLogin(User user){
			System.out.println("UsersPlugin.onLogin(), user: "+user+", user.session: "+user.session);	
		}
	}

	private static UserList ul;

	@Override
	public UserListInterface getUsersPlugin() {
		System.out.println("getUsersPlugin().start");
		if (ul == null)
			ul = new UserList();
		return null;
	}

	class ServerList implements ServerListInterface {
		/**
		 * Builds a new Connection for any id, e.g. id "a1" gives displayName "Dislplay Name a1",
		 * protocol "rdp", the sample server address and fixed RDP login options with colour value
		 * 16.
		 */
		private Connection fakeConnection(String id){
			Connection c = new Connection();
			c.id = id;
			c.displayName = "Dislplay Name "+id;
			c.protocols = "rdp";
			
			c.server = sampleServer;
					
			RdpOption rdp = new RdpOption();
			rdp.username="demouser";
			rdp.password="secret";
			rdp.color=16;
			c.rdp=rdp;
			return c;
		}
		
		@Override
		public Connection getConnectionById(String id) {
			System.out.println("ServersPlugin.getConnectionById(id: "+id+")");
			return fakeConnection(id);
		}

		/**
		 * The argument is treated purely as an id; no server-name lookup happens.
		 */
		@Override
		public Connection getConnectionByIdOrServer(String idOrServer) {
			System.out.println("ServersPlugin.getConnectionByIdOrServer(idOrServer: "+idOrServer+")");
			return fakeConnection(idOrServer);
		}

		@Override
		public List<Connection> getConnectionsByIds(List<String> ids) {
			return null;
		}

		@Override
		public String getListType() {
			return "NORMALLIST";
		}

		@Override
		public boolean isAllowed(String id) {
			return true;
		}

		/**
		 * True only when date is zero or negative, e.g. 0 gives true and any positive timestamp
		 * gives false.
		 */
		@Override
		public boolean modifiedSince(long date) {
			if (date > 0)
				return false;
			return true;
		}

		@Override
		public boolean isDisplay() {
			return true;
		}

		@Override
		public String toJson() {
			Gson g = new Gson();
			return g.toJson(this, UserList.class);
		}

		@Override
		public String toJsonNotConnected() {
			return null;
		}

		@Override
		public void updateServerUsageInfo(String serverId,
				String serverNumericId, long date, boolean connected) {
		}

		@Override
		public void createUsageUpdateTask() {
		}
	}

	private static ServerList sl;

	@Override
	public ServerListInterface getServersPlugin() {
		System.out.println("getServersPlugin().start");
		if (sl == null)
			sl = new ServerList();
		return null;
	}

	@Override
	public void initialize(Config serverConfig) {
		System.out.println("** plugin init");
		// Reads the "sampleServer" extra that fakeConnection and getComputerById use; the
		// Exception after this line is only created to print the current call stack and is never
		// thrown.
		sampleServer = serverConfig.getExtra("sampleServer");
		(new Exception("StackTraceCheck")).printStackTrace();
	}

	@Override
	public AbstractChannel[] getChannels(String name) {
		AbstractChannel[] result = new AbstractChannel[1];
		result[0] = new MyChannel();
		return null;
	}

	/**
	 * Echoes each received message back on the same channel with "-RDP" and a zero byte appended.
	 */
	class MyChannel extends AbstractChannel{

		@Override
		public String getName() {
			return "cname";
		}
		
		@Override
		public int getFlags() {
			return 0xC0200000;
		}
		
		@Override
		public void process( DataView data ) throws IOException, InterruptedException, CryptoException {
			// Counts the unread bytes from the current position to the end of the view.
			int size = data.getEnd() - data.getPosition();
			// The bytes pass through a String with the platform default charset, which can change
			// their length, so bytes.length rather than size sizes the new buffer.
			byte[] bytes = new String(data.getBytes(size)).getBytes();
			DataView dv = new DataView( bytes.length + 5 ); // +5 for the trailing "-RDP\0" marker
			dv.setBytes(bytes);
			dv.setBytes(new byte[]{'-', 'R', 'D', 'P', 0});
			dv.markEnd();
			sendData(dv);
		}

		@Override
		public void open() {
		}

		@Override
		public void close() {
		}

	}
	
	/**
	 * beforeExecute indexes exe[0] to exe[2], so the array must hold at least executable,
	 * arguments and working directory.
	 */
	class RemoteAppPlugin implements RemoteAppInterface {

		@Override
		public void beforeExecute(String[] exe, String sessionId) {
			System.out.println("---- exe RemoteApp, exe:"+exe[0]+" args:"+exe[1]+" dir:"+exe[2] + " session:"+sessionId);
		}

		@Override
		public void onClose(String exe, String args, String sessionId) {
			System.out.println("---- close RemoteApp, exe:"+exe+" args:"+args+" session:"+sessionId);
		}
	}
	
	private RemoteAppPlugin appPlugin = new RemoteAppPlugin();

	@Override
	public RemoteAppInterface getRemoteAppPlugin() {
		return null;
	}

	/**
	 * Set by setSessionManager; ShadowingPlugin, getAllUsers and terminateSessionWithIp
	 * dereference it, so the setter must be called first.
	 */
	private SessionWriterInterface manager;
	
	@Override
	public void setSessionManager(SessionWriterInterface manager){
		this.manager = manager;
		// Two separate thumbnail listeners are registered, so each thumbnail is logged twice, once
		// with each label.
		this.manager.addThumbnailListener(new ThumbnailListenerInteface(){
			@Override
			public void onThumbnailAvailable(String sessionId,
					String thumnail) {
				System.out.println("listener 1 sessionid:"+sessionId + " thumnail, len="+thumnail.length());
			}});

		this.manager.addThumbnailListener(new ThumbnailListenerInteface(){
					@Override
					public void onThumbnailAvailable(String sessionId,
							String thumnail) {
						System.out.println("listener 2 sessionid:"+sessionId + " thumnail, len="+thumnail.length());
					}});

		
	}
	
	/**
	 * getInputStream ignores idInfo, reads a fixed recording file into memory and returns it as a
	 * byte stream with its length; on any exception it prints the trace and returns a StreamInfo
	 * with input left unset.
	 */
	class MyPlayer implements PlayerInterface {

		@Override
		public StreamInfo getInputStream(Map<String, String> idInfo) {
			System.out.println(" ###########  getINputStream called "+idInfo);
			StreamInfo r = new StreamInfo();
			try {
				RandomAccessFile ra = new RandomAccessFile(new File("C:\\workspace\\HTML5Client\\temp\\test.vncv"), "r");
				byte[] b = new byte[(int)ra.length()];
				long len = ra.length();
				ra.read(b);
				// The array goes through Merger.fix before it is wrapped, so whatever Merger.fix
				// leaves in it is what gets streamed.
				Merger.fix(b);
				r.input = new ByteArrayInputStream(b);
				r.length = len;
				ra.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return r;
		}
		
	}
	
	private MyPlayer player = new MyPlayer();
	
	@Override
	public PlayerInterface getPlayerPlugin() {
		return player;
	}
	
	/**
	 * onHandshake finds the session named by the "id" parameter and sets join mode 1 on it,
	 * reporting failures as ClientException.
	 */
	class ShadowingPlugin implements ShadowingInterface{

		@Override
		public void onHandshake(Map<String, String> parameters) throws ClientException {
			System.out.println("shadowing:"+parameters);
			SessionInformation si = null;
			String id = parameters.get("id");
			// A nine-digit id is the numeric session id
			if( id.length() == 9 ){
				int vid = Integer.parseInt(id);
				si = manager.getSessionInfo(vid);
			}else{
				si = manager.getSessionInfo(id);
			}
			
			// If neither lookup found a session, si is null and the resulting NullPointerException
			// is caught here and rethrown as ClientException.
			try {
				si.setJoinMode(1);
			} catch (Exception e) {
				throw new ClientException(e);
			}
		}

		@Override
		public void onJoin(SessionInformation sessionInformation) {
			
		}

		@Override
		public void onExit(SessionInformation sessionInformation) {
			
		}
		
	}
	
	private ShadowingPlugin shadowing = new ShadowingPlugin();

	@Override
	public ShadowingInterface getShadowingPlugin() {
		return shadowing;
	}
	
	/**
	 * The private constructor means only code inside SimpleManager can create this channel;
	 * process passes each message straight back through sendData.
	 */
	class MyGatewayChannel extends AbstractGatewayChannel{

		private MyGatewayChannel() {
		}

		@Override
		public String getName() {
			return "gwc";
		}

		@Override
		public int getFlags() {
			return 0;
		}

		@Override
		public void process(DataView data) {
			System.out.println(data.getEnd());
			try {
				super.sendData(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void open() {
			System.out.println("open");
		}

		@Override
		public void close() {
		}
		
	}

	/**
	 * Produces one entry per session id: "user@domain" for RDP sessions (e.g. "u1@d1"), otherwise
	 * "non RDP session @" followed by the numeric id.
	 */
	public List<String> getAllUsers() {
		Iterator<String> i = manager.getSessionIds().iterator();
		List<String> users = new ArrayList<String>();
		while (i.hasNext()) {
			SessionInformation sc = manager.getSessionInfo(i.next());
			SessionConfig sottoTipo = sc.getConfig();
			
			if( sottoTipo instanceof RdpConfig ){
				SessionInfo s = ((RdpConfig)sottoTipo).session;
				users.add(s.userName + "@"+s.domain);
			}else{
				users.add("non RDP session @"+sc.getNumericId());
			}
		}
		return users;
	}

	/**
	 * Terminates only the first session whose "__ip" property equals ip and returns true, or
	 * returns false if none matches; a session without "__ip" makes equals throw
	 * NullPointerException.
	 */
	public boolean terminateSessionWithIp(String ip) {
		Iterator<String> i = manager.getSessionIds().iterator();
		while (i.hasNext()) {
			String id = i.next();
			SessionInformation sc = manager.getSessionInfo(id);
			Map<String, ?> m = sc.getProperties();
			String actual = (String) m.get("__ip");
			if( actual.equals(ip)){
				manager.terminateSession(id);
				return true;
			}
		}
		return false;
	}

	/**
	 * Polls the stream until one chunk contains pattern and returns that chunk. It sleeps 300 ms
	 * whenever nothing is available and throws TimeoutException once 30 seconds have passed since
	 * the call started. It returns null at end of stream or after repeated empty reads. Each chunk
	 * is searched on its own, so a pattern split across two reads is not matched.
	 */
	private byte[] readUntil(InputStream ir, String pattern) throws IOException, TimeoutException{
		byte[] re = pattern.getBytes();
		long now = System.currentTimeMillis();
		int zeroLength = 0;
		while (true){
			
			if( System.currentTimeMillis() - now >= 30000){
				throw new TimeoutException();
			}
			
			int len = ir.available();
			if( len <= 0 ){
				try{Thread.sleep(300);}catch(InterruptedException ie){}
				continue;
			}
			byte[] buffer = new byte[len];
			int readed = ir.read(buffer);
			if( readed == -1 ){
				return null;
			}else if(readed == 0 ){
				if( zeroLength > 2){
					return null;
				}
				zeroLength++;
			}
			int index = ArrayUtils.indexOf(buffer, re);
			if( index != -1 ){
				// Only the readed bytes are copied, since read may fill less of the buffer than
				// available() promised.
				byte[] c = new byte[readed];
				System.arraycopy(buffer, 0, c, 0, readed);
				return c;
			}
		}
	}
	@Override
	public void pipe(InputStream ir, OutputStream or, SessionInformation sessionInformation) throws IOException {
		// Drops output already waiting, such as a login banner, so the searches below only see
		// replies to the commands sent here.
		int len = ir.available();
		ir.skip(len);
		System.out.println("skipped "+len);
		
		or.write("pwd\n".getBytes());
		try {
			// A null result (stream ended) and a timeout both end the session through exit().
			byte[] pwdResult = readUntil(ir, "/root");
			if( pwdResult == null ){
				sessionInformation.exit();
			}
		} catch (TimeoutException e) {
			sessionInformation.exit();
		}
		or.write("ls\n".getBytes());
		//Read until next prompt
		byte[] result = null;
		try {
			result = readUntil(ir, "[root@");
		} catch (TimeoutException e) {
			sessionInformation.exit();
		}
		if( result == null ){
			sessionInformation.exit();
			return ;
		}
		or.write("ls".getBytes());
	}
	
	/**
	 * Any error status or message can be returned to client by throwing HttpException.
	 */
	@Override
	public void onAccess(HttpHeader requestHeader) throws HttpException {
		System.out.println("------------"+requestHeader.toString());
		
		//Client security logic goes here.
	}

	@Override
	public void afterAccess(HttpHeader requestHeader) {
	}

	@Override
	public void onFileOperation(String actualFileName, Operation op,
			SessionInformation sc) {
		System.out.println("----- fileop, fileName:"+actualFileName+" op:"+op+" id:"+sc.getSessionId());
	}

	@Override
	public void onFileRename(Path oldPath, Path newPath,
			SessionInformation sc) {
		System.out.println("----- fileRename, old:"+oldPath+" new:"+newPath + " id:"+sc.getSessionId());
	}

	/**
	 * write, open and close only log the call and always return null.
	 */
	@Override
	public InterceptionResponse write(String fileName, byte[] dt,
			int udx, SessionInformation sc) {
		System.out.println(".........write "+fileName + " udx:"+udx + sc.getSessionId());
		return null;
	}

	@Override
	public InterceptionResponse open(String fileName, long size,
			long date, SessionInformation sc) {
		System.out.println(".........open "+fileName+" length:"+size + " time:"+date + sc.getSessionId());
		return null;
	}

	@Override
	public InterceptionResponse close(String fileName,
			SessionInformation sc) {
		System.out.println(".........close "+fileName+" "+sc.getSessionId());
		return null;
	}
}
