package com.calvodex.appgateway.server.admin.plugin;

import com.calvodex.appgateway.server.admin.CommandServerDetails;
import com.calvodex.appgateway.server.connector.PAMHTTPSConnector;
import com.calvodex.appgateway.server.resources.ApplicationProperty;
import com.calvodex.appgateway.server.resources.dto.ServerDetails;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.client.SessionReaderInterface;
import com.privitra.gateway.client.SessionWriterInterface;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.gateway.plugin.HandshakeInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.PlayerInterface;
import com.privitra.gateway.plugin.RemoteAppInterface;
import com.privitra.gateway.plugin.SessionInterface;
import com.privitra.gateway.plugin.ShadowingInterface;
import com.privitra.websocket.handler.AccessException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.AbstractChannel;

import org.json.JSONObject;

public class SparkPAMHandshake implements ManagerInterface {
	/**
	 * Logger object for this class
	 */
	private final static Logger LOGGER = Logger.getLogger(SparkPAMHandshake.class.getName());

	private static HandshakePlugin handshake = null;
	private static SessionPlugin session = null;
	private static ShadowingPlugin shadowPlug = null;
	/**
	 * Plain HashMap shared by all session callbacks: entries are added on create and login and
	 * removed on terminate.
	 */
	private static HashMap<String, SessionInformation> sessionMap = new HashMap<>();

	/**
	 * sessionManager variable to use sessionManager functions
	 */
	public static SessionWriterInterface manager = null;

	/**
	 * Get an instance of a handshake plugin
	 * 
	 * @return an instance of HandshakeInterface
	 * @see HandshakePlugin
	 */
	public HandshakeInterface getHandshakePlugin() {
		if (handshake == null) {
			handshake = new HandshakePlugin();
		}
		return handshake;
	}

	/**
	 * Get an instance of a session plugin
	 * 
	 * @return an instance of SessionInterface
	 * @see SessionPlugin
	 */
	public SessionInterface getSessionPlugin() {
		if (session == null) {
			session = new SessionPlugin();
		}
		return session;
	}

	/**
	 * @see UserListInterface
	 */
	public UserListInterface getUsersPlugin() {
		return null;
	}

	/**
	 * @see ServerListInterface
	 */
	public ServerListInterface getServersPlugin() {
		return null;
	}

	/**
	 * @see RemoteAppInterface
	 */
	public RemoteAppInterface getRemoteAppPlugin() {
		return null;
	}

	/**
	 * @return an empty AbstractChannel array
	 */
	public AbstractChannel[] getChannels(String name) {
		return new AbstractChannel[0];
	}

	/**
	 * @see PlayerInterface
	 */
	public PlayerInterface getPlayerPlugin() {
		return null;
	}

	/**
	 * Initialization hook, nothing to do here
	 * 
	 * @param config gateway configuration
	 */
	public void initialize(Config config) {
	}

	/**
	 * Set sessionManager handle
	 * 
	 * @param sessionManager session writer instance
	 */
	public void setSessionManager(SessionWriterInterface sessionManager) {
		manager = sessionManager;
	}
	
	/**
	 * Get plugin that receives shadowing sessions events
	 * @return a ShadowingInterface object
	 */
	public ShadowingInterface getShadowingPlugin() {
		if (shadowPlug == null) {
			shadowPlug = new ShadowingPlugin();
		}
		return shadowPlug;
	}
	
	


	static class HandshakePlugin implements HandshakeInterface {
		/**
		 * @return java.util.Map
		 */
		public Map<String, String> onHandshake(Map<String, String> paramMap) throws ClientException {
			// fetch PAM handshake details

			String pmpRdpIdentifier = paramMap.get("PMPRDPIDENTIFIER");
			// Returning null when the lookup reports no success ends the handshake without
			// connection details.
			JSONObject myPAMResponse = PAMHTTPSConnector.getConnectionDetails(pmpRdpIdentifier);
			if (!myPAMResponse.optBoolean("IS_SUCCESS")) {
				// connection details could not be fetched
				return null;
			}
			myPAMResponse.remove("IS_SUCCESS");

			// The PAM response overwrites request parameters with the same key. The gateway
			// address is also added here.
			loadJSONIntoHashMap(myPAMResponse, paramMap); // loading JSONObject into Map

			boolean mspAdmin;
			String mspAdminVariable = paramMap.get("isMSPAdmin");
			// Normalizes the flag to "true" or "false"; a missing or unrecognized value becomes
			// "false".
			mspAdmin = Boolean.parseBoolean(mspAdminVariable);
			paramMap.put("isMSPAdmin", String.valueOf(mspAdmin));
			String accountID = paramMap.get("accountId");
			// A secondary DNS name replaces the server unless it is empty or the literal text
			// "null".
			String dnsName = paramMap.containsKey("secDnsName") ? paramMap.get("secDnsName") : "";
			if (dnsName != null && !dnsName.isEmpty() && !"null".equals(dnsName)) {
				paramMap.put("server", dnsName);
			}
			// An account id of "-1" copies the password into pwd.
			if ("-1".equals(accountID)) {
				paramMap.put("pwd", paramMap.get("password")); // mapping password to pwd
			}
			// if user value is null, get value from username

			if ((!paramMap.containsKey("user") || paramMap.get("user").isEmpty())) {
				paramMap.put("user", paramMap.get("username"));
			}

			if ((!paramMap.containsKey("domain") || paramMap.get("domain").isEmpty())
					&& paramMap.containsKey("domainname") && !"null".equals(paramMap.get("domainname"))) {
				paramMap.put("domain", paramMap.get("domainname"));
			}

			// Debug mode logs the handshake properties, masking the sensitive ones.
			if (ApplicationProperty.getBoolean("spark.handshake.debug", false)) {
				LOGGER.log(Level.INFO, "---");
				Set<Map.Entry<String, String>> set = paramMap.entrySet();
				for (Map.Entry<String, String> entry : set) {
					if ("pwd".equals(entry.getKey()) || "__httpHeader".equals(entry.getKey())
							|| "args".equals(entry.getKey())
							|| "orgId".equals(entry.getKey())
							|| "sessionIdFromSSO".equals(entry.getKey())
							|| "_PARAM_SESSION_ID".equals(entry.getKey())
							|| "_PARAM_NUMERIC_ID".equals(entry.getKey())
							|| "keyfile".equals(entry.getKey())
							|| "keyfilePwd".equals(entry.getKey())
							|| "password".equals(entry.getKey())) {
						LOGGER.log(Level.INFO, "Key=" + entry.getKey() + ", Value=********");
						continue;
					}
					LOGGER.log(Level.INFO, "Key=" + entry.getKey() + ", Value=" + entry.getValue());
				}
				LOGGER.log(Level.INFO, "---");
			}

			return paramMap;
		}

		/**
		 * JSONObject to map
		 * 
		 * @param responseJSON PAM response JSONObject
		 * @param map          Map with all the handshake details required for RDP proxy Connection
		 */
		private static void loadJSONIntoHashMap(JSONObject responseJSON, Map<String, String> map) {
			Iterator<String> keys = responseJSON.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// getString throws for values that are not strings, so the response must hold
				// string values only.
				map.put(key, responseJSON.getString(key));
			}
			ServerDetails sparkServerDetails = CommandServerDetails.getSparkServerDetails();
			// The https scheme is fixed here, with the spark wss port. A null from
			// getSparkServerDetails makes this throw.
			map.put("gatewayAddr", "https://" + sparkServerDetails.hostname() +":"+sparkServerDetails.wssPort());

		}
	}

	static class SessionPlugin implements SessionInterface {

		/**
		 * Works on session created event
		 * 
		 * @param sessionId The id of the session
		 * @param sInfo     SessionInformation instance
		 * @param sReader   SessionReaderInterface instance
		 */
		public void onSessionCreated(final String sessionId, SessionInformation sInfo,
				SessionReaderInterface sReader) {
			try {
				String pmpRdpIdentifier = sInfo.getProperties().get("PMPRDPIDENTIFIER");
				String auditID = sInfo.getProperties().get("auditId");
				// Stores the audit id and recording file in the session properties so the
				// terminate handler can read them back.
				sInfo.getProperties().put("RecordedSessionAuditID", auditID);
				final String finalFileName = sInfo.getRecordingFile();
				final int numericId = sInfo.getNumericId();
				String orgId = sInfo.getProperties().get("orgId");
				String isMspAdmin = sInfo.getProperties().get("isMSPAdmin");
				sInfo.getProperties().put("FILENAME", finalFileName);

				// Without an audit id no recording is reported and the link id is left unchanged,
				// but the session is still saved.
				if (auditID != null) {
					if ("1".equals(sInfo.getProperties().get("sessionRecord"))) {

						String targetSystem = sInfo.getProperties().get("server");

						boolean sessionTerminate = PAMHTTPSConnector.onSessionCreated(auditID, finalFileName, numericId,
								sessionId, targetSystem, orgId, isMspAdmin, pmpRdpIdentifier);
						// A false result from the connector means the session must be ended.
						if (!sessionTerminate) {
							LOGGER.log(Level.SEVERE, "Session terminate invoked from onSessionCreated");
							terminateConnection(sessionId);
						}
					}

					String sessionLinkId = sInfo.getProperties().get("SESSION_LINK_ID");

					if (sessionLinkId != null && !"".equals(sessionLinkId)) {
						LOGGER.log(Level.INFO, "");
					} else if ("".equals(sessionLinkId)) {
						sInfo.getProperties().remove("SESSION_LINK_ID");
					}
				}

				// saving session
				synchronized (sessionMap) {
					sessionMap.put(sessionId, sInfo);
				}

			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				synchronized (sessionMap) {
					sessionMap.put(sessionId, sInfo);
				}
				terminateConnection(sessionId);
			}

		}

		/**
		 * Works on session login event
		 * 
		 * @param sessionId The id of the session
		 * @param sInfo     SessionInformation instance
		 */
		public void onSessionLogin(String sessionId, SessionInformation sInfo) {
			// mark the session as logged in
			sInfo.getProperties().put("ISCORRECTSESSION", "true");
			// saving session
			synchronized (sessionMap) {
				sessionMap.put(sessionId, sInfo);
			}
			// Most of these values are read but not used; only the PMP identifier goes to the
			// connector.
			String resourceId = sInfo.getProperties().get("resourceId");
			String accountName = sInfo.getProperties().get("user");
			String userName = sInfo.getProperties().get("operatedBy");
			String ipAddress = sInfo.getProperties().get("ipAddress");
			String connectionType = sInfo.getProperties().get("protocol");
			String targetSystem = sInfo.getProperties().get("server");
			String clientTypeStr = sInfo.getProperties().get("clientType");
			int clientType = 1;
			if (clientTypeStr != null && !"".equals(clientTypeStr)) {
				// A value that is not a number throws NumberFormatException, and nothing here
				// catches it.
				clientType = Integer.parseInt(clientTypeStr);
			}
			String orgId = sInfo.getProperties().get("orgId");
			String isMspAdmin = sInfo.getProperties().get("isMSPAdmin");
			String pmpRdpIdentifier = sInfo.getProperties().get("PMPRDPIDENTIFIER");

			boolean sessionTerminate = PAMHTTPSConnector.onSessionLogin(sessionId, pmpRdpIdentifier);

			if (!sessionTerminate) {
				LOGGER.log(Level.SEVERE, "Session terminate invoked from onSessionLogin");
				terminateConnection(sessionId);
			}
		}

		/**
		 * works on session termination event
		 * 
		 * @param sessionId The id of the session
		 * @param sReader   SessionReaderInterface instance
		 */
		public void onSessionTerminated(String sessionId, SessionReaderInterface sReader) {

			SessionInformation sInfo;
			synchronized (sessionMap) {
				sInfo = sessionMap.get(sessionId);
			}
			// A session that was never saved here (for example one ended from onSessionCreated
			// before it was saved) is still held by the session reader while it terminates.
			if (sInfo == null) {
				sInfo = sReader.getSessionInfo(sessionId);
			}
			// The session counts as valid only if a login was seen.
			boolean isValidSession = sInfo.getProperties().containsKey("ISCORRECTSESSION");
			String fileName = sInfo.getProperties().get("FILENAME");
			final String auid = sInfo.getProperties().get("auditId");
			final String pmpRdpIdentifier = sInfo.getProperties().get("PMPRDPIDENTIFIER");
			final boolean isRecordingEnabled = "1".equals(sInfo.getProperties().get("sessionRecord"));
			fileName = fileName == null ? "" : fileName;
			final String finalFileName = fileName;

			synchronized (sessionMap) {
				sessionMap.remove(sessionId);
			}
			// report the termination after a short delay, with the recording file length
			final ScheduledExecutorService scheduleExecutor = Executors.newSingleThreadScheduledExecutor();
			scheduleExecutor.schedule(new Runnable() {

				@Override
				public void run() {
					long sessionLogLength = 0l;
					if (isRecordingEnabled) {
						File file = new File(finalFileName);
						// Reads the file length when the report runs, not at termination. A
						// missing file gives 0.
						sessionLogLength = file.length();
					}
					PAMHTTPSConnector.onSessionTerminate(sessionId, auid, sessionLogLength, finalFileName,
							isValidSession, pmpRdpIdentifier);

				}
			}, 5, TimeUnit.SECONDS);
			scheduleExecutor.shutdown();
		}

	}
	
	static class ShadowingPlugin implements ShadowingInterface {

		/**
		 * On handshake. Throw a ClientException to cancel the shadowing session.
		 * 
		 * @param properties the properties
		 * @throws ClientException the client exception
		 */
		@Override
		public void onHandshake(Map<String, String> properties) throws ClientException {
			String id = properties.get("id");
			String sessionIdentifier = properties.get("sessionIdentifier");
			SessionInformation si= null;
			// A 9-character id is looked up as a numeric id and any other id as a string. A
			// 9-character id that is not a number throws NumberFormatException.
			if(id.length()==9)
			{
				si = SparkPAMHandshake.manager.getSessionInfo(Integer.parseInt(id));
			}
			else{
				si = SparkPAMHandshake.manager.getSessionInfo(id);
			}
		
			// The join request is checked only after the lookup, so a bad id can throw before this
			// check.
			if(!PAMHTTPSConnector.isValidJoinRequest(id, sessionIdentifier)) {
				// invalid join request
				throw new ClientException("Invalid join request");
			}
			try {
				// A null session from the lookup lands in the generic catch and becomes a
				// ClientException.
				si.setJoinMode(1);
			} catch (IOException ex) {
				LOGGER.log(Level.SEVERE, "IO Exception", ex);
				throw new ClientException(ex);
			} catch (AccessException ex) {
				LOGGER.log(Level.SEVERE, "Access Exception", ex);
				throw new ClientException(ex);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "exception in onHandShake ", e);
				throw new ClientException(e);
			}
		}

		@Override
		public void onJoin(SessionInformation sessionInformation) {
			LOGGER.log(Level.FINEST, "On shadow plugin join");
		}

		@Override
		public void onExit(SessionInformation sessionInformation) {
			LOGGER.log(Level.FINEST, "On shadow plugin exit");
		}
	}
	
	public static void terminateConnection(String id){
			// Throws if the session manager has not been set yet.
			manager.terminateSession(id);
	}
}
