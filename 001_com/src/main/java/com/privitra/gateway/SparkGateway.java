/*
 * Starts and stops a web gateway. Command-line arguments or a Properties object are turned into a
 * static Config, logging is set up, and the primary WebServer is created and bound. start() then
 * checks the license, registers HTTP and websocket handlers, runs an optional second server on its
 * own thread, and runs the primary server on the calling thread. The static fields svr, secondSvr,
 * cfg and monitor are shared by every method, so init must run before start or stop.
 * gatewayListener enforces license counts before each websocket handshake and keeps
 * ClientManager's client list in step with session lifetimes.
 */
package com.privitra.gateway;

import com.privitra.BuildInfo;
import com.privitra.LicenseManager;
import com.privitra.LogFormatter;
import com.privitra.CacheCreateHandler;
import com.privitra.ClipboardHandler;
import com.privitra.LoginRedirectHandler;
import com.privitra.CursorHandler;
import com.privitra.FileDownloadHandler;
import com.privitra.ControlHandler;
import com.privitra.AttackEventReporter;
import com.privitra.OAuthCallbackHandler;
import com.privitra.OAuthLoginHandler;
import com.privitra.ProxyHandler;
import com.privitra.SamlResponseHandler;
import com.privitra.SamlLoginHandler;
import com.privitra.http.handler.ServerHandler;
import com.privitra.SessionListHandler;
import com.privitra.ShadowInvitationHandler;
import com.privitra.SymLinkHandler;
import com.privitra.ImageException;
import com.privitra.LicenseListener;
import com.privitra.MonitorSink;
import com.privitra.FileTransferHandler;
import com.privitra.RandomServerAssignmentHandler;
import com.privitra.ReuseServerAssignmentHandler;
import com.privitra.WeightServerAssignmentHandler;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.ClientStore;
import com.privitra.gateway.client.MaxEmergencyLicenseDaysReachedException;
import com.privitra.gateway.client.MaxEmergencyLicenseNumberReachedException;
import com.privitra.gateway.client.MaxNumberReachedException;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.plugin.Sessions;
import com.privitra.SmartCardChannelHandler;
import com.privitra.MessageChannelHandler;
import com.privitra.http.RequestHeader;
import com.privitra.http.WebServer;
import com.privitra.http.handler.HttpHandlerManager;
import com.privitra.license.License;
import com.privitra.protocol.HttpHeader;
import com.privitra.protocol.ProtocolHandlerInterface;
import com.privitra.protocol.ProtocolListener;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.AuthHandler;
import com.privitra.websocket.handler.ConfigHandler;
import com.privitra.websocket.handler.DeploymentHandler;
import com.privitra.websocket.handler.FileServiceHandler;
import com.privitra.websocket.handler.GatewayHandler;
import com.privitra.websocket.handler.HandlerManager;
import com.privitra.websocket.handler.JoinManager;
import com.privitra.websocket.handler.LoginHandler;
import com.privitra.websocket.handler.PlayHandler;
import com.privitra.websocket.handler.RdpHandler;
import com.privitra.websocket.handler.SSHHandler;
import com.privitra.websocket.handler.SSOHandler;
import com.privitra.websocket.handler.ServerListHandler;
import com.privitra.websocket.handler.SessionDashboardHandler;
import com.privitra.websocket.handler.ShadowHandler;
import com.privitra.websocket.handler.TelnetHandler;
import com.privitra.websocket.handler.VncHandler;
import com.trilead.ssh2.crypto.cipher.BlockCipherFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class SparkGateway {
	
	private static final String ARG_CONSOLE="-console";
	private static final Logger logger=Logger.getLogger(SparkGateway.class.getName());
	private static WebServer svr;
	private static WebServer secondSvr;
	private static Config cfg;
	private static MonitorSink monitor;
	private LicenseListener licenseChange;
	private static final String CLIP="CLIP";
	public static final String OPENID="OPENID";
	private static final String CACHE="CACHE";
	private static final String SYMLINK="SYMLINK";
	private static final String SERVER="SERVER";
	private static final String OAUTH2="oauth2callback";
	private static final String SAML="SAML";
	private static final String SAMLCALLBACK="samlcallback";
	private static final String CURSOR="CURSOR";
	private static final String DOWNLOAD="DOWNLOAD";
	private static final String SESSION="SESSION";
	private static final String CONTROL="CONTROL";
	private static final String CONNECT="CONNECT";
	private static final String SHADOW="SHADOW";
	private static final String MONITOR="MONITOR";
	/**
	 * args[0] is passed to overwriteCfg as the port string, so a first argument such as "8443"
	 * sets the port, while a non-numeric first argument is ignored there. Unless "-console" is
	 * given, a rotating, appending FileHandler is added to the root logger. The configured level
	 * and formatter are then applied to every root handler, so the file and any remaining console
	 * handler share one format.
	 */
	private static Config initCfgAndLogger(String[] args){
		Map<String, String> map=argsToHashtable(args);
		cfg=overwriteCfg(map, args.length>0 ? args[0] : null);
		if(cfg==null){
			return null;
		}
		// "-console" has no '=', so argsToHashtable maps it to "" rather than null, and that
		// selects console mode.
		if(map.get(ARG_CONSOLE)==null){
			try{
				FileHandler fh = new FileHandler(cfg.getLogFile(), cfg.getLogMaxBytes(),cfg.getLogMaxFiles(), true);
				Logger log=Logger.getLogger("");
				if(cfg.isServiceMode||!cfg.isStderrLog()){
					// getHandlers returns an array, so removing handlers inside this loop does not
					// disturb the iteration.
					for(Handler h : log.getHandlers()){
						if(h instanceof ConsoleHandler){
							log.removeHandler(h);
						}
					}
				}
				log.addHandler(fh);
			}catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			System.out.println("Console mode");
		}
		
		Formatter formatter=null;
		Level level=null;
		if(cfg.getLogLevel()!=null){
			try{
				// Level.parse accepts names such as "FINE" or numeric values. A bad value is
				// swallowed and level stays null, which leaves the existing logger and handler
				// levels unchanged.
				level=Level.parse(cfg.getLogLevel());
			}catch(Throwable t){
				
			}
		}
		if(cfg.isSimpleFormatter()){
			formatter=new SimpleFormatter();
		}else{
			formatter=new LogFormatter();
		}
		
		Logger log=Logger.getLogger("");
		if(level!=null){
			log.setLevel(level);
		}
		for(Handler handler: log.getHandlers()){
			handler.setFormatter(formatter);
			if(level!=null){
				handler.setLevel(level);
			}
		}
		logger.info(new StringBuilder().append("Found and loaded gateway.conf from ").append(Config.configFile).toString());
		logger.log(Level.INFO, cfg.cloneSafe().toString());
		return cfg;
	}
	/**
	 * Used by init(Properties). Console mode comes from cfg.isConsole() instead of an argument. A
	 * LogManager reset drops every root handler, console ones included, before the file handler is
	 * added. Only the file handler gets a formatter here, and no configured level is applied.
	 */
	private static Config initCfgAndLogger(Properties prop){
		cfg=Config.getInstance(prop);
		if(cfg==null){
			return null;
		}
		if (!cfg.isConsole()) {
			try {
				FileHandler fh = new FileHandler(cfg.getLogFile(), cfg.getLogMaxBytes(),
						cfg.getLogMaxFiles(), true);
				SimpleFormatter formatter = new SimpleFormatter();
				fh.setFormatter(formatter);
				if (cfg.isServiceMode || !cfg.isStderrLog()) {
					LogManager.getLogManager().reset();
				}

				Logger.getLogger("").addHandler(fh);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return cfg;
	}
	/**
	 * Returns true only for exactly one argument equal to "UPDATE", and then only if
	 * Config.update() succeeds. For example, {"UPDATE"} runs the update, while {"UPDATE","x"}
	 * returns false without calling it. When this returns false, main goes on to start the
	 * gateway.
	 */
	public static boolean updateConfigFileDir(final String[] args){
		if(args.length!=1){
			return false;
		}
		final String updateArg="UPDATE";
		if(!updateArg.equals(args[0])){
			return false;
		}
		return Config.update();
	}
	/**
	 * Returns true whenever the first argument is "stop", even when nothing was stopped, so that
	 * main does not go on to start a server. In a fresh process svr is still null at this point,
	 * so only the severe message is logged.
	 */
	private static boolean verifyStop(final String[] args){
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
	/**
	 * The order matters. A stop request and an update request each end the program before init.
	 * init must precede start because start uses cfg and svr, and start blocks in svr.run().
	 */
	public static void main(String[] args) {
		if(verifyStop(args)){
			return;
		}
		if(updateConfigFileDir(args)){
			return;
		}
		init(args);
		start();
	}
	
	//args specified in command line override config
	private static final Config overwriteCfg(Map<String, String> map, String portStr){
		Config config=null;
		String file=map.get("-c");
		if(file!=null && file.length()>0){
			config=Config.getInstance(file);
		}else{
			config=Config.getInstance();
		}
		if(config==null){
			return null;
		}
		if(map.size()==0){
			return config;
		}
		config.isServiceMode=map.get("start")!=null;
		try{
			if(portStr!=null){
				config.setPort(Integer.parseInt(portStr));
			}
		}catch(Throwable t){
			
		}
		file=map.get("-u");
		if(file!=null && file.length()>0){
			config.setUserFile(file);
		}
		file=map.get("-s");
		if(file!=null && file.length()>0){
			config.setServerFile(file);
		}
		file=map.get("-well");
		if(file!=null && file.length()>0){
			config.setExtra("well", file);
		}
		return config;
	}
	/**
	 * Each argument is split at its first '=' and both sides are trimmed, so "-c= gw.conf" becomes
	 * "-c" mapped to "gw.conf", and "a=b=c" becomes "a" mapped to "b=c". An argument with no '='
	 * maps to "". If a key repeats, the later value replaces the earlier one.
	 */
	private static final Map<String, String> argsToHashtable(String args[]){
		Map<String, String> h=new HashMap<String, String>();
		for(String rec: args){
			int i=rec.indexOf('=');
			if(i==-1){
				h.put(rec, "");
			}else{
				h.put(rec.substring(0, i).trim(), rec.substring(i+1).trim());
			}
		}
		return h;
	}
	public static void init(String[] args){
		logger.info("Gateway, Version: 6.2.0");
		if(verifyStop(args)){
			return;
		}
		initCfgAndLogger(args);
		// Without a config nothing else can run, so the process exits with status 1.
		if(cfg==null){
			System.exit(1);
		}
		initSnmpMonitor();
		logger.info("Gateway, Version: 6.2.0");
		try {
			java.security.Security.setProperty("jdk.tls.disabledAlgorithms", "");
		} catch (Throwable t) {
			logger.warning(t.getMessage());
		}
		initServer();
	}
	/**
	 * A failure in UserDataManager.init is only logged, and startup continues. The server is bound
	 * here but does not accept requests until start() calls run().
	 */
	private static void initServer(){
		int port=cfg.getPort();
		boolean withSSL=cfg.isSSL();
		try{
			UserDataManager.init();
		}catch(Exception e){
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		svr=new WebServer(port);
		configServer(svr, withSSL);
		svr.bind(cfg.getBindAddress());
	}
	/**
	 * The monitor class is loaded by name and built through its Config constructor. On any
	 * failure, or when SNMP is disabled, monitor stays null, and every user of monitor checks for
	 * null first.
	 */
	private static final void initSnmpMonitor(){
		if(cfg.snmpEnabled()){
			try{
				monitor= (MonitorSink)Class.forName("com.privitra.monitor.Monitor").getConstructor(new Class[]{Config.class}).newInstance(new Object[]{cfg});
			}catch(Exception e){
				logger.log(Level.SEVERE, "monitor", e);
			}
		}
	}
	/**
	 * Same sequence as init(String[]), but without the stop check and the TLS property change, and
	 * using the Properties-based logging setup.
	 */
	public static void init(Properties prop){
		logger.info("Gateway, Version: 6.2.0");
		initCfgAndLogger(prop);
		if(cfg==null){
			System.exit(1);
		}
		initSnmpMonitor();
		logger.info("Gateway, Version: 6.2.0");
		initServer();
	}
	public static void start(){
		String buildDate = "Unknown";
		Date date = BuildInfo.expiryDate;
		if (date != null) {
			buildDate = date.toString();
		}
		logger.info("Build date:" + buildDate 
				+ " Java version:" + System.getProperty("java.version")
				+ " java.vendor:" + System.getProperty("java.vendor")
				+ " os.name:" + System.getProperty("os.name")
				+ " os.version:" + System.getProperty("os.version"));
		if(logger.isLoggable(Level.FINEST)){
			Properties sysinfo = System.getProperties();
			StringWriter sw=new StringWriter();
			sysinfo.list(new PrintWriter(sw));
			logger.finest(sw.getBuffer().toString());
		}
		// If the license check fails, start returns before any handler is registered and before
		// run(), so the bound server never serves requests.
		try{
			LicenseManager.checkLicense();
		}catch(ImageException e){
			logger.severe("License expired.");
			return;
		}catch(Throwable t){
			logger.log(Level.SEVERE, t.getMessage(), t);
			return;
		}
		BuildInfo.loadBuildInfo(logger);
		// These values are copied into cfg only after loadBuildInfo has filled them.
		cfg.put("buildTime", BuildInfo.buildTime);
		cfg.put("buildNumber", BuildInfo.buildNumber);
		configHandlers();
		configGlobals();
		int[] ports=cfg.getPorts();
		boolean[] withSSL=cfg.getSSLStatus();
		// The second server uses ports[1] and, when present, the SSL flag withSSL[1], otherwise
		// false. For example, ports {8080, 8443} with status {false, true} put a second server
		// with SSL on 8443. It runs on a thread named "Spark2", while run() below blocks the
		// calling thread.
		if(ports.length>1){
			boolean ssl2=false;
			if(withSSL.length>1){
				ssl2=withSSL[1];
			}
			SparkGateway.secondSvr=new WebServer(ports[1]);
			SparkGateway.configServer(secondSvr, ssl2);
			SparkGateway.secondSvr.bind(cfg.getBindAddress());
			Thread secondServer=new Thread(secondSvr);
			secondServer.setName("Spark2");
			secondServer.start();
		}
		svr.run();
	}
	/**
	 * The file transfer handler reports through the same listener as the servers. The default SSH
	 * block cipher list is replaced only when the config supplies a non-empty list.
	 */
	private static void configGlobals(){
		FileTransferHandler.listener=gatewayListener;
		String[] ciphers=cfg.getSSHCiphers();
		if(ciphers!=null && ciphers.length>0){
			BlockCipherFactory.setDefaultCipherList(ciphers);
		}

	}
	/**
	 * Settings are read from Config.getInstance(); the local cfg hides the static field. With SSL,
	 * the keystore, backlog, protocols, client authentication and cipher suites are set. Without
	 * SSL, only the redirect to HTTPS and its target SSL port are set. Everything after this
	 * branch applies to both kinds of server.
	 */
	private static void configServer(WebServer svr, boolean withSSL){
		Config cfg=Config.getInstance();
		svr.setSSL(withSSL);
		if(withSSL){
			svr.setKeyStore(cfg.getKeyStore(), cfg.getKeyStorePassword());
			svr.setBacklog(cfg.getBacklog());
			svr.setSSLProtocols(cfg.getSSLProtocols());
			svr.setNeedClientAuth(cfg.needClientAuth());
			svr.setEnabledCipherSuites(cfg.getCipherSuites());
		}else{
			svr.setRedirectToHttps(cfg.isRedirectToHttps());
			svr.setSslRedirectPort(cfg.getSSLPort());
		}
		svr.setTrustStore(cfg.getTrustStore(), cfg.getTrustStorePassword());
		svr.setBasicAuth(cfg.isBasicAuthorization());
		svr.setDNSLookup(cfg.enableLookups());
		svr.setRootDir(cfg.getWWWRoot());
		svr.setConnectingTimeout(cfg.getConnectingTimeout());
		if(!cfg.isKeepPrinting()){
			svr.setDisposableDir(cfg.getWWWDisposable());
		}
		svr.setUseMemoryMap(cfg.useMemoryMap());
		svr.setListener(gatewayListener);
		String pages=cfg.getDefaultPage();
		if(pages!=null){
			// Default pages are separated by ';', so "index.html;default.htm" gives two entries.
			svr.setDefaultPages(pages.split(";"));
		}
		svr.addMimeTypes(cfg.getMime());
		String headers=cfg.getHeaders();
		if(headers!=null){
			svr.setHeaders(headers);
		}
		svr.setHttpProxy(cfg.isHttpProxy());
		// This is a static field shared by every server, and each call to configServer writes the
		// same configured value again.
		RequestHeader.MAX_SIZE_HEADER=cfg.getMaxRequestBytes();
	}
	/**
	 * Each handler class is registered under a key that the HTTP or websocket layer looks up. The
	 * shadow, proxy, deploy and file handlers are registered only when their feature is enabled in
	 * the config.
	 */
	private static void configHandlers(){
		//register http handlers
		HttpHandlerManager.register(CLIP, ClipboardHandler.class);
		HttpHandlerManager.register(OPENID, OAuthLoginHandler.class);
		HttpHandlerManager.register(SAML, SamlLoginHandler.class);
		HttpHandlerManager.register(SAMLCALLBACK, SamlResponseHandler.class);
		HttpHandlerManager.register(CACHE, CacheCreateHandler.class);
		HttpHandlerManager.register(SYMLINK, SymLinkHandler.class);
		HttpHandlerManager.register(SERVER, ServerHandler.class);
		HttpHandlerManager.register(OAUTH2, OAuthCallbackHandler.class);
		HttpHandlerManager.register(CURSOR, CursorHandler.class);
		HttpHandlerManager.register(DOWNLOAD, FileDownloadHandler.class);
		HttpHandlerManager.register(SESSION, SessionListHandler.class);
		HttpHandlerManager.register(CONTROL, ControlHandler.class);
		HttpHandlerManager.register(CONNECT, LoginRedirectHandler.class);
		HttpHandlerManager.register(MONITOR, AttackEventReporter.class);
		//create shadow session invitation
		if(cfg.isNativeShadowing()){
			HttpHandlerManager.register(SHADOW, ShadowInvitationHandler.class);
		}
		if(cfg.isHttpProxy()){
			HttpHandlerManager.register("PXY", ProxyHandler.class);
		}
		//register websocket sub protocol handlers
		HandlerManager.register("RDP", RdpHandler.class);
		HandlerManager.register("LIST", ServerListHandler.class);
		HandlerManager.register("LOGIN", LoginHandler.class);
		HandlerManager.register("AUTH", AuthHandler.class);
		HandlerManager.register("GATEWAY", GatewayHandler.class);
		HandlerManager.register("PLAY", PlayHandler.class);
		HandlerManager.register("CONF", ConfigHandler.class);
		HandlerManager.register("DASHBOARD", SessionDashboardHandler.class);
		if(cfg.isNativeShadowing()){
			HandlerManager.register("SHADOW", ShadowHandler.class);
		}
		HandlerManager.register("VNC", VncHandler.class);
		HandlerManager.register("SSH", SSHHandler.class);
		HandlerManager.register("TELNET", TelnetHandler.class);
		HandlerManager.register("SSO", SSOHandler.class);
		if(cfg.isDeployment()){
			HandlerManager.register("DEPLOY", DeploymentHandler.class);
		}
		if(cfg.isFileService()){
			HandlerManager.register("FILE", FileServiceHandler.class);
		}
		HandlerManager.register("SERVERASSIGNMENT_RANDOM", RandomServerAssignmentHandler.class);
		HandlerManager.register("SERVERASSIGNMENT_WEIGHT", WeightServerAssignmentHandler.class);
		HandlerManager.register("SERVERASSIGNMENT_REUSE", ReuseServerAssignmentHandler.class);
		//channels
		HandlerManager.registerChannel("SCARDSTB", SmartCardChannelHandler.class);
		HandlerManager.registerChannel("MESSGSTB", MessageChannelHandler.class);
		// JoinManager is installed as the handler loader after all registrations are in place.
		HandlerManager.handlerLoader=new JoinManager();
	}
	/**
	 * ClientStore is closed only when the two-factor setting is non-zero, and any error from
	 * closing it is ignored. svr must already exist here: verifyStop calls stop only when svr is
	 * set. The servers stop first, then sessions, then the monitor if one exists.
	 */
	public static void stop(){
		if(Config.getInstance().getTwoFA()!=0){
			try{
				ClientStore.getInstance().close();
			}catch(Throwable t){
				//ignored
			}
		}
		svr.stop();
		if(secondSvr!=null){
			secondSvr.stop();
		}
		Sessions.exit();
		if(monitor!=null){
			monitor.exit();
		}
	}
	/**
	 * Ends the JVM with status 0 directly, without running stop().
	 */
	public static void destroy(){
		System.exit(0);
	}
	/**
	 * Returns a clone of the license reported by LicenseManager. It returns null if the check
	 * throws or if cloning fails, and both errors are printed rather than thrown.
	 */
	public static final License getLicense(){
		License li=null;
		try {
			li= LicenseManager.checkLicense();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(li!=null){
			try {
				return (License)li.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * One listener instance is shared by both servers and by FileTransferHandler.
	 */
	private static ProtocolListener gatewayListener= new ProtocolListener(){
		@Override
		public final boolean denyHTTP(HttpHeader header){
			return false;
		}
		@Override
		public final void beforeHandshake(ProtocolHandlerInterface phi) throws Exception {
			
			// Only session handlers are checked. The current counts go to the monitor before the
			// decision. Code 0 lets the handshake proceed. Codes 1 to 3 send an email and a
			// monitor event, then throw a specific exception that rejects the handshake. Any other
			// code throws a generic exception.
			if(phi instanceof AbstractSessionHandler){
				ClientManager svr=ClientManager.getInstance();
				Config cfg=Config.getInstance();
				int errorCode=svr.checkLicenseNumber(((AbstractSessionHandler)phi).getAccount());
				int concurrent=svr.getTotalClients();
				if(monitor!=null){
					int security=svr.getTotalConcurrentLicenseNumber();
					monitor.onLicenseChange(concurrent, security);
				}
				String msg;
				switch(errorCode){
				case 0:
					break;
				case 1:
					msg="Maximum number of license is reached: Concurrent session number: "+concurrent;
					cfg.sendEmail("Spark View: Maximum number of license is reached.",
							"Concurrent session number: "+concurrent);
					Sessions.sendLicenseEventToMonitor(1, msg);
					throw new MaxNumberReachedException(concurrent);
				case 2:
					msg="Maximum number of emergency license is reached: Concurrent session number: "+concurrent;
					cfg.sendEmail("Spark View: Maximum number of emergency license is reached.",
							"Concurrent session number: "+concurrent);
					Sessions.sendLicenseEventToMonitor(2, msg);
					throw new MaxEmergencyLicenseNumberReachedException(svr.getTotalClients());
				case 3:
					msg="Maximum days of emergency license is reached: Concurrent session number: "+concurrent;
					cfg.sendEmail("Spark View: Maximum days of emergency license is reached.",
							"Concurrent session number: "+concurrent);
					Sessions.sendLicenseEventToMonitor(3, msg);
					throw new MaxEmergencyLicenseDaysReachedException();
				default:
					throw new Exception("Unknown license check result.");
				}
			}
		}
		@Override
		public final void afterHandshake(ProtocolHandlerInterface phi) throws Exception{
			// A client is registered under its session id only after a successful handshake.
			// onClose removes it again, so the totals read in beforeHandshake cover only sessions
			// that are between these two calls.
			if(phi instanceof AbstractSessionHandler){
				ClientManager svr=ClientManager.getInstance();
				svr.addClient(((AbstractSessionHandler)phi).getSessionId(), (AbstractSessionHandler)phi);
			}
		}
		@Override
		public final void onClose(ProtocolHandlerInterface phi) {
			if(phi instanceof AbstractSessionHandler){
				ClientManager svr=ClientManager.getInstance();
				svr.removeClient(((AbstractSessionHandler)phi).getSessionId());
			}
		}
		@Override
		public final void onClientDisconnected(ProtocolHandlerInterface phi) {
			// A disconnect is reported to ClientManager separately from onClose, keyed by the same
			// session id.
			if(phi instanceof AbstractSessionHandler){
				ClientManager svr=ClientManager.getInstance();
				svr.clientDisconnected(((AbstractSessionHandler)phi).getSessionId());
			}
		}
		@Override
		public final void onAttack(Throwable t, String IOId){
			logger.log(Level.SEVERE, t.getMessage(), t);
			Config.getInstance().sendEmail("Attack warning (Spark View)", t.getMessage());
			Sessions.sendAttackEventToMonitor(t.getMessage(), IOId, null, System.currentTimeMillis());
			if(monitor!=null){
				monitor.onAttack(IOId, null, null, t.getMessage());
			}
		}
		@Override
		public final boolean denyTCP(String server, int port){
			// This inverts allowTcpConnection: the connection is denied, and true returned, only
			// when the address and port are not allowed.
			boolean validServerAddr=UserDataManager.allowTcpConnection("TCP", server, port, false);
			if(!validServerAddr){
				return true;
			}
			return false;
		}
	};

}
