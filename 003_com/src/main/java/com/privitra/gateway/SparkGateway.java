/*
 * Starts and stops the gateway's web servers. main handles a "stop" or "UPDATE" argument first;
 * otherwise init builds the Config from command-line arguments or a Properties object, adds a
 * rotating file log handler unless console mode is set, and creates the primary WebServer. start
 * then loads the default license, registers the HTTP and WebSocket handlers by name, starts a
 * second WebServer on its own thread when the config lists more than one port, and runs the
 * primary server on the calling thread. init must run before start, because start and stop read
 * the static svr and cfg that init sets. gatewayListener links server connection events to
 * ClientManager, refusing new sessions when ClientManager.refuseNewConnection is true and adding
 * or removing session handlers as connections open and close.
 */
package com.privitra.gateway;

import com.privitra.SessionCacheHandler;
import com.privitra.SessionStatusHandler;
import com.privitra.CursorHandler;
import com.privitra.DownloadHandler;
import com.privitra.OAuth2CallbackHandler;
import com.privitra.OpenIdHandler;
import com.privitra.ServerHandler;
import com.privitra.SymlinkHandler;
import com.privitra.ProtocolListenable;
import com.privitra.ConfHandler;
import com.privitra.ReportingHandler;
import com.privitra.ReservedHolder;
import com.privitra.LoginHandler;
import com.privitra.PlaybackHandler;
import com.privitra.RdpWebSocketHandler;
import com.privitra.SshHandler;
import com.privitra.ServerListHandler;
import com.privitra.TelnetSessionHandler;
import com.privitra.VncHandler;
import com.privitra.RemoteFileManager;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.MaxNumberReachedException;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.http.WebServer;
import com.privitra.http.handler.HttpHandlerManager;
import com.privitra.license.License;
import com.privitra.LicenseManager;
import com.privitra.socket.ProtocolListener;
import com.privitra.tools.DateUtil;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.HandlerManager;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class SparkGateway {

	public static final String VER_NUMBER = "4.6";
	public static final Date BUILD_DATE = DateUtil.date(2015, 1, 12);
	
	/**
	 * init logs this twice: once before and once after the file handler is added to the root
	 * logger, so the second entry also reaches the log file.
	 */
	public static final String VER ="Gateway, Version: " + VER_NUMBER;
	/**
	 * When this bare argument is present, the argument form of initCfgAndLogger adds no file log
	 * handler.
	 */
	private static final String ARG_CONSOLE = "-console";
	private static final Logger logger=Logger.getLogger(SparkGateway.class.getName());

	/**
	 * Created by init and run on the caller's thread by start; stop dereferences it without a null
	 * check.
	 */
	private static WebServer svr;
	/**
	 * Stays null unless the config lists more than one port.
	 */
	private static WebServer secondSvr;
	private static Config cfg;
	

	/**
	 * These names are the keys that configHandlers registers with HttpHandlerManager.
	 */
	private static final String CLIP = "CLIP";
	public static final String OPENID = "OPENID";
	private static final String CACHE = "CACHE";
	private static final String SYMLINK = "SYMLINK";
	private static final String SERVER = "SERVER";
	private static final String OAUTH2 = "oauth2callback";
	private static final String CURSOR = "CURSOR";
	private static final String DOWNLOAD = "DOWNLOAD";
	
	private static Config initCfgAndLogger(String[] args){
		//args may be something like: "-u my_user_file" etc
		//port number may be given as the first parameter
		Map<String,String> map=argsToHashtable(args);
		
		// args[0] is always offered as a port even when it is an option; for "8443 -c=x" the port
		// becomes 8443, while for "-c=x" parseInt fails and the configured port is kept.
		cfg = overwriteCfg(map,args.length>0?args[0]:null);
		if(cfg==null){
			return null;
		}
		
		if(map.get(ARG_CONSOLE)==null){
			try{
				// The append flag is true, so the handler appends to the existing log and rotates
				// across getLogMaxFiles files of up to getLogMaxBytes bytes each.
				FileHandler fileHandler   = new FileHandler(cfg.getLogFile(),cfg.getLogMaxBytes(),cfg.getLogMaxFiles(),true);
				fileHandler.setFormatter(new SimpleFormatter());
				// reset removes every existing handler, including the default console one, so
				// output goes only to the file; it must happen before addHandler, or the new
				// handler would be removed too.
				if(cfg.isServiceMode || !cfg.isStderrLog()) {
					LogManager.getLogManager().reset();
				}

				Logger.getLogger("").addHandler(fileHandler) ;
		 	} catch(SecurityException e){
				e.printStackTrace();
			} catch(IOException e){
				e.printStackTrace();
			}
		}

		logger.info("Found and loaded gateway.conf from "+Config.configFile);
		logger.log(Level.INFO, cfg.prop.toString());

		return cfg;
	}
	/**
	 * Same steps as the argument form, except that the configuration comes from a Properties
	 * object, console mode is read from the config, and no command-line overrides are applied.
	 */
	private static Config initCfgAndLogger(Properties prop){
		cfg=Config.getInstance(prop);
		if(cfg==null){
			return null;
		}
		
		
		if(!cfg.isConsole()){
			try{
				FileHandler fileHandler   = new FileHandler(cfg.getLogFile(),cfg.getLogMaxBytes(),cfg.getLogMaxFiles(),true);
				
				fileHandler.setFormatter(new SimpleFormatter());
				
				if(cfg.isServiceMode || !cfg.isStderrLog()){
					LogManager.getLogManager().reset();
				}
				Logger.getLogger("").addHandler(fileHandler) ;
		 	} catch(SecurityException e){
				e.printStackTrace();
			} catch(IOException e){
				e.printStackTrace();
			}
		}
		return cfg;
	}
	/**
	 * Acts only when the single argument is exactly "UPDATE" and returns Config.update's result;
	 * if that result is false, main goes on to start the gateway.
	 */
	public static boolean updateConfigFileDir(String[] args){
		if(args.length!=1) return false;
		if(!"UPDATE".equals(args[0])){
			return false;
		}

		return Config.update();
	}

	private static boolean verifyStop(String[] args){
		// Returns true for a first argument of "stop" whether or not a server was running, so the
		// caller does nothing more; it can only stop the svr held by this process.
		if(args.length>0 && "stop".equals(args[0])){
			if(svr==null){
				logger.severe("Service is not started");
			}else{
				stop();
			}
			return true;
		}
		return false;
	}

	public static void main(String[] args) {
		if(verifyStop(args)){
			return;
		}
		if(updateConfigFileDir(args)){
			return;
		}

		// start does not return while the primary server is running.
		init(args);
		start();
	}
	
	/**
	 * The "-c" option selects the config file; with no arguments at all the loaded config is
	 * returned unchanged, so it keeps its stored service mode.
	 */
	private static final Config overwriteCfg(Map<String,String> map,String port){
		Config cfg=null;

		String v=map.get("-c");
		if(v!=null && v.length()>0){
			//config-file is given
			cfg = Config.getInstance(v);
		}else{
			cfg = Config.getInstance();
		}
		
		if(cfg==null){
			return null;
		}
		
		
		if(map.size()==0){
			return cfg;
		}

		// Once any argument is given, service mode is on only if a bare "start" argument is
		// present.
		cfg.isServiceMode = map.get("start")!=null;
		
		// Any parse failure is swallowed, leaving the port from the config file.
		try{
			if(port!=null)
				cfg.setPort(Integer.parseInt(port));
		}catch(Throwable t){
			//invalid port number would cause default port to be used
		}

		// Empty option values, as in "-u=", are ignored just like absent ones.
		v=map.get("-u");
		if(v!=null && v.length()>0){
			cfg.setUserFile(v);
		}
		v=map.get("-s");
		if(v!=null && v.length()>0){
			cfg.setServerFile(v);
		}
		v=map.get("-well");
		if(v!=null && v.length()>0){
			cfg.setExtra("well", v);
		}
		return cfg;
	}
	
	
	/**
	 * Splits each argument at its first '=' and trims both sides, so "-u = users.xml" maps "-u" to
	 * "users.xml", and "start" maps to ""; for a repeated key the last value wins.
	 */
	private static final Map<String,String> argsToHashtable(String[] args){
		Map<String,String> map=new HashMap<String,String>();
		for(String s:args){
			int i=s.indexOf('=');
			if(i==-1){
				map.put(s, "");
			}else{
				String k=s.substring(0,i);
				k=k.trim();
				String v=s.substring(i+1).trim();
				map.put(k, v);
			}
		}
		return map;
	}
	
	public static void init(String[] args){
		logger.info(VER);
		
		// verifyStop runs again here so that callers who invoke init directly also honour "stop".
		if(verifyStop(args)){
			return;
		}

		cfg=initCfgAndLogger(args);
		if(cfg==null){
			System.exit(1);
		}
		logger.info(VER);
		// This port may already have been replaced by overwriteCfg; any second port is read from
		// getPorts in start.
		int port = cfg.getPort();
		boolean ssl=cfg.isSSL();
		UserDataManager.init();
		svr = new WebServer(port);
		configServer(svr,ssl);

		svr.bindAddress = cfg.getBindAddress();
	}
	
	public static void init(Properties prop){
		logger.info(VER);
		cfg=initCfgAndLogger(prop);
		if(cfg==null){
			System.exit(1);
		}

		logger.info(VER);
		int port = cfg.getPort();
		boolean ssl=cfg.isSSL();
		UserDataManager.init();
		svr = new WebServer(port);
		configServer(svr,ssl);

		svr.bindAddress = cfg.getBindAddress();
	}

	public static void start(){
		Date d=BUILD_DATE;
		logger.info("Build date:"+(d==null?"Unknown":d.toString())+" Java version:"+System.getProperty("java.version"));

		try{
			// A license that cannot be loaded ends the process with status 1 before any handler is
			// registered.
			LicenseManager.loadDefaultLicense();
		}catch(Throwable t){
			logger.log(Level.SEVERE, t.getMessage(), t);
			System.exit(1);
			return;
		}

		// Handlers and the file manager's listener must be set before either server starts serving.
		configHandlers();
		RemoteFileManager.securityListener = gatewayListener;
		int[] ports = cfg.getPorts();
		// When the SSL list has only one entry, the second server runs without SSL; for ports {80,
		// 443} and SSL {true}, port 443 serves plain HTTP.
		boolean[] s = cfg.getSSLStatus();
		if(ports.length>1){
			boolean sslOfSecond = false;
			if(s.length>1){
				sslOfSecond = s[1];
			}
			Thread t;

			secondSvr = new WebServer(ports[1]);
			configServer(secondSvr,sslOfSecond);
			
			secondSvr.bindAddress = cfg.getBindAddress();
			
			// The second server gets its own thread because the primary server occupies the
			// calling thread.
			t=new Thread(secondSvr);
			t.setName("Spark2");
			t.start();
		}
		// Runs the primary server on the calling thread; start() returns only after run() returns.
		svr.run();

	}
	private static void configServer(WebServer svr, boolean ssl){
		// Reads Config.getInstance() rather than the static cfg.
		Config cfg = Config.getInstance();
		svr.useSsl = ssl;
		// Keystore, protocol, client-auth and cipher settings are copied only for SSL servers.
		if(ssl){
			svr.keyStorePath = cfg.getKeyStore();
			svr.keyStorePassword = cfg.getKeyStorePassword();
			svr.backlog = cfg.getBacklog();
			svr.sslProtocols = cfg.getSSLProtocols();
			svr.needClientAuth = cfg.needClientAuth();
			svr.cipherSuites = cfg.getCipherSuites();
		}
		svr.logHttpHeader = cfg.isLogHttpHeader();
		svr.enableLookups = cfg.enableLookups();
		svr.wwwRoot = cfg.getWWWRoot();
		svr.wwwDisposable = cfg.getWWWDisposable();
		svr.disposeWww = false;
		// Every server reports its connection events to the same gatewayListener.
		svr.protocolListener = gatewayListener;
		
		String defaultPage = cfg.getDefaultPage();
		if(defaultPage!=null){
			// Default pages and MIME types are static on WebServer, so configuring the second
			// server sets them again; "index.html;default.htm" yields two default pages.
			WebServer.setDefaultPages(defaultPage.split(";"));
		}
		WebServer.setMimeTypes(cfg.getMime());

	}
	/**
	 * Registers each name-to-class pair that the HTTP and WebSocket layers use to choose a
	 * handler, then sets the handler loader.
	 */
	private static void configHandlers(){
		//HTTP system config servlets
		HttpHandlerManager.register(CLIP, SessionStatusHandler.class);
		HttpHandlerManager.register(OPENID, OpenIdHandler.class);
		HttpHandlerManager.register(CACHE, SessionCacheHandler.class);
		HttpHandlerManager.register(SYMLINK, SymlinkHandler.class);
		HttpHandlerManager.register(SERVER, ServerHandler.class);
		HttpHandlerManager.register(OAUTH2, OAuth2CallbackHandler.class);
		HttpHandlerManager.register(CURSOR, CursorHandler.class);
		HttpHandlerManager.register(DOWNLOAD, DownloadHandler.class);
		
		//Web socket connection config handlers
		HandlerManager.register("RDP", RdpWebSocketHandler.class);
		HandlerManager.register("LIST", ServerListHandler.class);
		HandlerManager.register("LOGIN", LoginHandler.class);
		HandlerManager.register("GATEWAY", ReportingHandler.class);
		HandlerManager.register("PLAY", PlaybackHandler.class);
		HandlerManager.register("CONF", ConfHandler.class);

		HandlerManager.register("VNC", VncHandler.class);
		HandlerManager.register("SSH", SshHandler.class);
		HandlerManager.register("TELNET", TelnetSessionHandler.class);
		
		HandlerManager.handlerLoader=new ReservedHolder();
	}
	
	public static void stop(){
		// Stops the primary server first, then the second one if it was created.
		svr.stop();
		if(secondSvr!=null){
			secondSvr.stop();
		}
	}
	public static void destroy(){
		System.exit(0);
	}

	/**
	 * Returns a copy of the loaded license, or null if it cannot be loaded.
	 */
	public static final License getLicense(){
		// Reloads the default license on every call; load errors and clone failures are printed
		// and both result in null.
		License l=null;
		try{
			l=LicenseManager.loadDefaultLicense();
		}catch(Exception e){
			e.printStackTrace();
		}

		if(l!=null){
			try {
				l=(License)l.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				l = null;
			}
		}
		return l;
	}

	/**
	 * Only AbstractSessionHandler connections are counted or registered; any other handler passes
	 * through each callback unchanged.
	 */
	private static ProtocolListener gatewayListener=new ProtocolListener(){

		@Override
		public final void checkNewConnection(ProtocolListenable handler) throws Exception {
			if(handler instanceof AbstractSessionHandler){
				//Session starting
				if(ClientManager.getInstance().refuseNewConnection()){
					// Thrown back to the server code that asked, which prevents the session from
					// opening.
					throw new MaxNumberReachedException();
				}
			}
		}

		@Override
		public final void connectionOpened(ProtocolListenable handler) throws Exception {
			if(handler instanceof AbstractSessionHandler){
				// Registers the handler under its session id; connectionClosed uses the same key
				// to remove it.
				ClientManager.getInstance().addClient(
						((AbstractSessionHandler)handler).getSessionId(),
						(AbstractSessionHandler)handler);
			}
			
		}

		@Override
		public final void connectionClosed(ProtocolListenable handler) {
			if(handler instanceof AbstractSessionHandler){
				ClientManager.getInstance().removeClient(((AbstractSessionHandler)handler).getSessionId());

			}
		}

		@Override
		public final void connectionTerminated(ProtocolListenable client) {
			if(client instanceof AbstractSessionHandler){
				((AbstractSessionHandler)client).sessionStatus = 2;
			}
		}

		@Override
		public final void attackDetected(Throwable e) {
			// Logs the throwable at SEVERE and sends its message by email through Config.
			logger.log(Level.SEVERE, e.getMessage(), e);
			Config cfg = Config.getInstance();
			cfg.sendEmail("Attack warning (Spark View)", e.getMessage());
		}
	};
}
