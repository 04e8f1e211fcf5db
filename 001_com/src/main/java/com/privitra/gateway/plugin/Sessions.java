package com.privitra.gateway.plugin;

import com.privitra.AttackInfo;
import com.privitra.LicenseRecord;
import com.privitra.MonitorEvent;
import com.privitra.MonitorReporter;
import com.privitra.PacketSink;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.client.SessionReaderInterface;
import com.privitra.websocket.handler.AbstractSessionHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fans session events out in a fixed order: the plugin manager's session plugin, CSV log, monitor,
 * then registered listeners in the order added.
 */
public class Sessions {
    private static final Logger logger = Logger.getLogger(Sessions.class.getName());
    private static ManagerInterface pluginManager = Config.getInstance().getPluginManager();
    private static PacketSink csvWriter = Config.getInstance().getCSVWrtier();
    /**
     * Fixed once at class load; when no monitor host is configured, all monitor events are
     * dropped.
     */
    private static boolean noMonitor = Config.getInstance().getMonitorServerHost()==null;
    private static final String ACTION_LOGIN = "LOGIN";
    private static final String ACTION_CONNECT = "CONNECT";
    private static final String ACTION_DISCONNECT = "DISCONNECT";
    /**
     * The synchronized list guards single calls only; the loops below read the size first, so a
     * removal during a loop can make get fail.
     */
    private static List<SessionInterface> sessionListeners = Collections
	    .synchronizedList(new ArrayList<SessionInterface>());

    /**
     * Add a session listener. The plug-in manager will be called first when a
     * session event happends and then the listeners in order of when they are
     * added.
     * 
     * @param listener
     */
    public static void addSessionListener(SessionInterface listener) {
	sessionListeners.add(listener);
    }

    /**
     * Remove a session listener
     * 
     * @param listener
     */
    public static void removeSessionListener(SessionInterface listener) {
	// Removes only the first equal entry, so a listener added twice needs two removals.
	int index = sessionListeners.indexOf(listener);
	if (index!=-1) {
	    sessionListeners.remove(index);
	}
	else {
	    logger.warning("Can not find session listener");
	}
    }

    /**
     * Call all listerners and plugin when a session is created.
     * 
     * @param id
     *            session id
     * @param sessionDetails
     *            the host informaton
     */
    public static void create(String id, SessionInformation sessionDetails,
	    SessionReaderInterface sessionManager) {
	// The plugin is consulted on each event, so the manager may return a different plugin over
	// time.
	SessionInterface sessionListener = pluginManager == null ? null
		: pluginManager.getSessionPlugin();
	if (sessionListener != null)
	    sessionListener.onSessionCreated(id, sessionDetails, sessionManager);

	writeCSV(sessionDetails, ACTION_CONNECT);
	// monitor status 0: connected
	sendUserEventToMonitor(0, id, sessionManager);

	int size = sessionListeners.size();
	for (int i = 0; i < size; i++) {
	    SessionInterface sessionEventListener = sessionListeners.get(i);
	    sessionEventListener.onSessionCreated(id, sessionDetails,
		    sessionManager);
	}

    }

    /**
     * Call al listeners and plugin when a session is logged
     * 
     * @param id
     *            session id
     * @param sessionInfo
     *            the host information
     */
    public static void login(String id,
	    SessionInformation sessionInfo) {
	SessionInterface sessionListener = pluginManager == null ? null
		: pluginManager.getSessionPlugin();
	if (sessionListener != null)
	    sessionListener.onSessionLogin(id, sessionInfo);

	writeCSV(sessionInfo, ACTION_LOGIN);
	int size = sessionListeners.size();
	for (int i = 0; i < size; i++) {
	    SessionInterface sessionEventListener = sessionListeners.get(i);
	    sessionEventListener.onSessionLogin(id, sessionInfo);
	}
    }

    /**
     * Call al listeners and plugin when a session is terminated
     * 
     * @param id
     *            session id
     * @param sessionManager
     *            the session manager
     */
    public static void close(String id,
	    SessionReaderInterface sessionManager) {
	SessionInterface sessionListener = pluginManager == null ? null
		: pluginManager.getSessionPlugin();
	if (sessionListener != null)
	    sessionListener.onSessionTerminated(id, sessionManager);
	
	// The session info is looked up by id, so the session must still be known to the manager when
	// this runs.
	writeCSV(sessionManager.getSessionInfo(id), ACTION_DISCONNECT);
	// monitor status 2: session terminated
	sendUserEventToMonitor(2, id, sessionManager);
	int size = sessionListeners.size();
	for (int i = 0; i < size; i++) {
	    SessionInterface sessionEventListener = sessionListeners.get(i);
	    sessionEventListener.onSessionTerminated(id, sessionManager);
	}
    }
    
    /**
     * Notify the monitor server when a client is disconnected
     * 
     * @param id
     *            session id
     * @param sessionManager
     *            the session manager
     */
    public static void clientDisconnected(String id,
	    SessionReaderInterface sessionManager) {
	// monitor status 1: client disconnected
	sendUserEventToMonitor(1, id, sessionManager);
    }
    
    /**
     * Only AbstractSessionHandler instances can be written as CSV; others are skipped. Write
     * failures are ignored so that logging never stops session handling.
     */
    private static final void writeCSV(SessionInformation sessionInfo, String action) {
	if (csvWriter!=null && sessionInfo instanceof AbstractSessionHandler) {
	    byte[] data = ((AbstractSessionHandler)sessionInfo).toCSV(action)
		    .getBytes(StandardCharsets.UTF_8);
	    try {
		csvWriter.write(data, data.length);
	    } catch (IOException e) {
	    }
	}
    }
    
    public static void exit() {
	if (csvWriter!=null) {
	    csvWriter.close();
	}
    }
    
    private static void sendUserEventToMonitor (int status, String sessionId, SessionReaderInterface sessionManager) {
	if (noMonitor) return;
	// The session must still be found by id, since its config supplies the user name and server.
	SessionInformation sessionInfo = sessionManager.getSessionInfo(sessionId);
	try {
	    MonitorReporter.getInstance().enqueueEvent(
			new MonitorEvent(sessionInfo.getConfig().username, sessionInfo.getConfig().server, System.currentTimeMillis(), status));
	} catch (IOException e) {
	    logger.log(Level.SEVERE, e.getMessage(), e);
	}
    }
    
    /**
     * when an attacker is found and we will sent it to the monitor server
     * @param userId
     * @param hostId
     * @param ip
     * @param time
     */
    public static void sendAttackEventToMonitor(String userId, String hostId, String ip, long time) {
	if (noMonitor) return;
	try {
	    MonitorReporter.getInstance().enqueueRecord(
			new AttackInfo(time==0 ? System.currentTimeMillis() :time, userId, hostId, ip));
	} catch (IOException e) {
	    logger.log(Level.SEVERE, e.getMessage(), e);
	}
    }
    
    /**
     * write the max. concurrent session 
     * @param maxSessions
     * @param hostId
     */
    public static void sendLicenseEventToMonitor(int maxSessions, String hostId) {
	if (noMonitor) return;
	try {
	    MonitorReporter.getInstance().enqueueStatus(
			new LicenseRecord(System.currentTimeMillis(), maxSessions, hostId));
	} catch (IOException e) {
	    logger.log(Level.SEVERE, e.getMessage(), e);
	}
    }
}
