package com.privitra.gateway.client;

import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.connection.User;
import com.privitra.http.RequestHeader;
import com.privitra.websocket.handler.AccessException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Information about a session a client may connect to
 * 
 */
public interface SessionInformation {

	/**
	 * Status codes are plain ints, so any int can reach a caller that expects a status; 0 is the
	 * unknown state.
	 */
	public static final int SESSION_STATUS_UNKOWN = 0;
	public static final int SESSION_STATUS_CONNECTED = 1;
	public static final int SESSION_STATUS_CLIENT_DISCONNECTED = 2;
	public static final int SESSION_STATUS_SERVER_DISCONNECTED = 3;
	public static final int SESSION_STATUS_LOGOFF = 4;

	// join mode
	public static final int JOIN_MODE_ALL_CONTROL = 0;
	public static final int JOIN_MODE_ONE_CONTROL = 1;

	public int getSessioinType();

	/**
	 * Session type codes are ints starting at 0. They are separate from the lowercase protocol
	 * name strings in Connection, so the two cannot be compared directly.
	 */
	public static final int TYPE_RDP = 0;
	public static final int TYPE_VNC = 1;
	public static final int TYPE_SSH = 2;
	public static final int TYPE_TELNET = 3;

	/** sessionId to send to client */
	public String getSessionId();

	/** the user identifier which establish the session */
	public int getNumericId();

	/** the user who establish the session */
	public User getUser();

	/**
	 * @return the session configuration
	 * */
	public SessionConfig getConfig();

	public Map<String,String> getProperties();
	
	public Map<String,String> getClientProperties();

	
	/** 
	 * recording file
	 */
	public String getRecordingFile();
	
	
	// ---------- session sharing ---------------
	/** 
	 * The session which this one joined
	 */
	public SessionInformation getParent();
	
	/** sessions which joined this one */
	public List<SessionInformation> getJoinedSessions();

	/**
	 * @return true if this session has control of the client
	 */
	public boolean hasControl();

	/** give control to this session */
	public void giveControl() throws IOException;

	/** join mode */
	public int getJoinMode();
	
	/**
	 * Unlike most setters here, this can also fail with AccessException, which callers must handle
	 * apart from I/O failures.
	 */
	public void setJoinMode(int joinMode) throws IOException, AccessException;

	/** take back control */
	public void takeBackControl() throws IOException;

	/** joined user requests control */
	public void requestControl(SessionInformation joiningSession) throws IOException;

	/** user asks to join */
	public void requestJoin(SessionInformation source) throws IOException;
	
	/** refuse the control request  */
	public void refuseControl() throws IOException;

    public void showMessage (String message) throws IOException;
    
    public InputInterface getInput();

    public void setListener(SessionListener listener);

    public void setThumbnail(int level, int quality) throws IOException;
    
    /**
     * an option to enable saving session thumbnails or movie
     */
    public void setSaveSession(SessionSaveInfo registration);

    public SessionSaveInfo getSaveSession();

	public int getSessionStatus();
	
	/**
	 * Declared to throw any Exception, so callers have to catch broadly.
	 */
	public void allowJoin(boolean b) throws Exception;

	/**
	 * @param b 
	 * 	true: pause <br>
	 * 	false: resume
	 * */
	public void pauseSession(boolean b) throws IOException;
	
	public boolean isSessionPaused();

	/** 
	 * can this session be joined */
	public boolean isJoinable();

	public RequestHeader getHeader();

	/** true for a session that joined another one */
	public boolean isJoinedSession();

	/** the sessions joined to this one's main session, the main session first */
	public List<SessionInformation> getJoinedSessionsWithParent();

	public int getJoinCloseMode();

	/**
	 * Same contract as setJoinMode: the change can fail with AccessException as well as
	 * IOException.
	 */
	public void setJoinCloseMode(int mode) throws IOException, AccessException;

	public void disableClipboard();

	public String getThumbnail();

	public void setReadOnly(boolean readOnly, boolean allowMouseMove);

	public void exit();

	/** whether the client and the server of this session still answer */
	public int getAliveStatus();

	public boolean pingClientAndServer(int interval);

	/** whether the user has signed in to the remote session */
	public boolean hasLoggedIn();

	/** the session as JSON, as the SESSION list shows it */
	public String toJson();

	// ---------- session recording ---------------
	public void startRecording();

	/** starts recording this session to the named file at the given level */
	public void startRecording(String name, int level, long startTime);

	public void stopRecording();

	public boolean isRecording();
}
