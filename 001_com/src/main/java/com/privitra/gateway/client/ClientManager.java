/*
 * Keeps the process-wide registry of live client sessions and tracks license use against it. Each
 * session is keyed both by its session id and by a random nine-digit numeric id. The numeric id is
 * reserved with getId, and license capacity is checked with checkLicenseNumber before addClient
 * registers the handler. clientDisconnected only marks a session and informs Sessions;
 * removeClient releases its numeric id, per-user count and join count. The clients and idPairs
 * maps are read concurrently by the lookup, notification, thumbnail and JSON listing methods.
 */
package com.privitra.gateway.client;

import com.privitra.LicenseManager;
import com.privitra.SessionCounters;
import com.privitra.TaskScheduler;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.plugin.Sessions;
import com.privitra.license.License;
import com.privitra.tools.DateUtil;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.HandlerInterface;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientManager implements SessionWriterInterface {

	private final static Logger logger = Logger.getLogger(ClientManager.class.getName());
	/**
	 * Built eagerly when the class loads, after the logger above, so the constructor's ping task
	 * and license loading run once.
	 */
	private final static ClientManager manager = new ClientManager();
	/**
	 * Maps session id to handler; its size is the concurrent connection count used for license
	 * checks and alerts.
	 */
	Map<String, AbstractSessionHandler> clients = new ConcurrentHashMap<String, AbstractSessionHandler>();
	/**
	 * Maps numeric id to session id: getId reserves a key with an empty value, addClient
	 * overwrites it with the real session id, and removeClient deletes it.
	 */
	private Map<Integer, String> idPairs = new ConcurrentHashMap<Integer, String>();
	// Number of open sessions per user account, only used with per-user licenses
	private Map<String, Integer> userSession = null;
	private SecureRandom random = new SecureRandom();
	private Config config = Config.getInstance();
	private AuthToken authToken;
	
	/**
	 * Counts registered joined sessions, so the logged "primary" figure is total minus this value.
	 */
	private AtomicInteger joinCounter = new AtomicInteger();
	
	/**
	 * Created on first request and reused afterwards.
	 */
	public AuthToken getAuthToken() {
		if(authToken == null){
			authToken = new AuthToken();
		}
		return authToken;
	}
	
	/**
	 * Intervals from 1 to 4999 ms are raised to 5000, while zero or negative disables pinging; a
	 * license load failure is only logged and leaves userSession null, so usage falls back to
	 * connection count.
	 */
	private ClientManager() {
		int pingInterval = config.getPingClient();
		if (pingInterval > 0) {
			if (pingInterval < 5000) {
				pingInterval = 5000;
			}
			TaskScheduler.getInstance().addTask(new ClientPingTask(pingInterval), pingInterval);
		}

		try {
			if (LicenseManager.loadLicense(false).isUser()) {
				userSession = new ConcurrentHashMap<String, Integer>();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

	}

	/**
	 * Zero lets the first check send an alert at once.
	 */
	private long alertTime = 0;

	/**
	 * Guarded by synchronizing on the list itself in the listener methods.
	 */
	List<ThumbnailListenerInteface> thumbnailListeners = new ArrayList<ThumbnailListenerInteface>();

	private int thumbnailWidth = config.getThumbnailWidth();
	private int thumbnailInterval = config.getThumbnailInterval();

	public int getThumbnailWidth() {
		return thumbnailWidth;
	}

	/**
	 * Draws up to 99 values in 100000000..999999999 and reserves the first one not already a key;
	 * the check and the placeholder insert share the lock on idPairs, so two callers drawing the
	 * same value cannot both reserve it.
	 */
	public int getId() {
		int id = 0;
		for (int i = 0; i < 99; i++) {
			id = 100000000 + random.nextInt(900000000);
			synchronized (idPairs) {
				if (!idPairs.containsKey(id)) {
					idPairs.put(id, "");
					break;
				}
			}
		}
		if (id > 0) {
			return id;
		} else {
			throw new RuntimeException("No numericId availalbe");
		}
	}

	public boolean hasId(String sessionId) {
		return clients.containsKey(sessionId);
	}

	/**
	 * Returns the parsed number only when the string has exactly nine characters and the id is not
	 * taken, otherwise 0; for example "123456789" gives 123456789 unless reserved, and a
	 * non-numeric string leaves 0.
	 */
	public int verifyNumericId(String user) {
		int numericId = 0;
		if (user.length() != 9) {
			return 0;
		}
		try {
			numericId = Integer.parseInt(user, 10);
		} catch (NumberFormatException e) {

		}
		user = idPairs.get(numericId);
		if (user != null) {
			return 0;
		}
		return numericId;
	}

	/**
	 * Sends at most one email per 86,400,000 ms (24 h); alertTime moves only when the config
	 * reports the usage as alert-worthy, so lower usage is re-checked on the next add.
	 */
	private void checkAlert() {
		long t = System.currentTimeMillis();

		if (t - alertTime < 24 * 60 * 60 * 1000) {
			return;
		}
		int c = clients.size();
		int max = LicenseManager.getLicense().arg1;
		if (config.alertLicenseUsage(c, max)) {
			alertTime = t;
			config.sendEmail("License usage alert", "Concurrent connection numbers:" + c + " total license number:" + max);
		}
	}

	public int getTotalConcurrentLicenseNumber() {
		License l = LicenseManager.getLicense();
		if (l != null) {
			return l.arg1;
		}
		return 0;
	}
	
	public int getUsedLicenseNumber() {
		License l = LicenseManager.getLicense();
		if (l != null) {
			return l.getUsedLicenseNumber();
		}
		return 0;
	}

	/**
	 * Returns 0 to admit and 1 to refuse; 2 and 3 come from the burst check. Under a per-user
	 * license, a null user or an account that already has a session is admitted, and a new account
	 * is refused once distinct accounts reach arg1. Otherwise, with arg1 = 10 and 9 clients, the
	 * request is admitted and 9 recorded; at 10 it tries burst seats if the license has an id and
	 * burst is enabled.
	 */
	public int checkLicenseNumber(String user) {
		License license = LicenseManager.getLicense();
		if (license.isUser()) {
			if (user != null) {
				if (!userSession.containsKey(user)) {
					if (userSession.size() >= license.arg1) {
						return 1;
					}
				} else {
					return 0;
				}
			} else {
				return 0;
			}
		} else {
			int used = clients.size();
			if (used < license.arg1) {
                license.setUsedLicenseNumber(used);
				return 0;
			} else {
				if (license.getLicenseID() != null && !config.isBurstLicenseDisabled()) {
					return checkEmergencyLicenseNumber(license.arg1, used, license);
				}
				return 1;
			}
		}
		return 0;
	}

	/**
	 * With arg1 = 10, 5 burst seats and 3 days: 14 used is admitted, but 15 returns 2. The first
	 * burst admission of each calendar day consumes one day while days remain, else returns 3;
	 * later admissions that day cost nothing. Zero burst seats or days returns 1.
	 */
	private int checkEmergencyLicenseNumber(int concurrentLicenseNumber, int usedConcurrentLicenseNumber, License license) {
		int burstLicenseNumber = license.getEmergencyLicenseNumber();
		int burstLicenseDays = license.getEmergencyLicenseDays();
		if (burstLicenseNumber == 0 || burstLicenseDays == 0) {
			return 1;
		}
		// the stored burst usage belongs to another license: reset it
		String licenseID = LicenseManager.getStoredLicenseId();
		if (!license.getLicenseID().equals(licenseID)) {
			LicenseManager.resetEmergencyLicense();
		}
		int days = LicenseManager.getUsedEmergencyDays();
		Date latestUseDate = LicenseManager.getLastEmergencyLicUse();
		if (usedConcurrentLicenseNumber < concurrentLicenseNumber + burstLicenseNumber) {
			if (!DateUtil.isToday(latestUseDate)) {
				if (days < burstLicenseDays) {
					LicenseManager.recordEmergencyLicUse();
					license.setUsedLicenseNumber(usedConcurrentLicenseNumber);
					logger.info("Days used for burst license:" + days + " of " + burstLicenseDays);
					return 0;
				} else {
					logger.severe("No more days left for burst license, days used:" + days);
					return 3;
				}
			}
			license.setUsedLicenseNumber(usedConcurrentLicenseNumber);
			return 0;
		}
		logger.severe("Runing out of burst license");
		return 2;
	}

	/**
	 * Putting into idPairs replaces the placeholder left by getId with the real session id.
	 */
	public void addClient(String sessionId, AbstractSessionHandler handler) throws Exception {
		checkAlert();
		clients.put(sessionId, handler);
		if (handler.usr != null) {
			handler.usr.sessionConnected(sessionId);
		}
		int numericId = handler.getNumericId();
		idPairs.put(numericId, sessionId);

		String userName = handler.getAccount();
		if (userName != null && userSession != null) {
			// The get-then-put increment is not atomic on its own, so it runs under the map's
			// lock.
			synchronized (userSession) {
				Integer company = userSession.get(userName);
				if (company == null) {
					company = 1;
				} else {
					company++;
				}
				userSession.put(userName, company);
			}
		}
		
		final boolean joined = handler.isJoinedSession();
    	// Non-joined sessions only read the count for the log line.
    	int joinCount = joined ? joinCounter.incrementAndGet() : joinCounter.get();
		int total = clients.size();
		logger.info("added client:" + sessionId + " total:" + total + " primary: " + (total - joinCount) + " join:" + joinCount);
		Sessions.create(sessionId, handler, this);
		handler.setThumbnail(thumbnailWidth, thumbnailInterval);

		if (SessionCounters.licenseUsage != null) {
	    	SessionCounters.licenseUsage.update((long) getLicenseUsed());
		}
	}

	/**
	 * The entry stays in clients, with status 2, until removeClient is called.
	 */
	public void clientDisconnected(String sessionId) {
		if (sessionId == null) {
			return;
		}
		AbstractSessionHandler handler = clients.get(sessionId);
		if (handler == null) {
			return;
		}
		handler.setSessionStaus(2);
		Sessions.clientDisconnected(sessionId, this);
	}

	/**
	 * The user callbacks, Sessions.close and the join decrement run only when idPairs still mapped
	 * the numeric id.
	 */
	public synchronized void removeClient(String sessionId) {
		if (sessionId == null) {
			return;
		}
		AbstractSessionHandler handler = clients.get(sessionId);
		if (handler == null) {
			return;
		}
		String userName = handler.getAccount();
		if (userName != null && userSession != null) {
			synchronized (userSession) {
				Integer company = userSession.get(userName);
				if (company != null) {
					company--;
					// Removing the account at zero keeps userSession.size() equal to the number of
					// accounts with open sessions.
					if (company <= 0) {
						userSession.remove(userName);
					} else {
						userSession.put(userName, company);
					}
				}
			}
		}

		int numericId = handler.getNumericId();

		String removedSession = idPairs.remove(numericId);
		
		int joinCount = joinCounter.get();
		
		if (removedSession != null) {
			if (handler.usr != null) {
				handler.usr.sessionDisconnected(sessionId);
				handler.usr.resetIdleTimer();
			}
			Sessions.close(sessionId, this);
			
			final boolean joined = handler.isJoinedSession();
			if (joined) {
				joinCount = joinCounter.decrementAndGet();
			}
		}
		clients.remove(sessionId);
		int total = clients.size();
		logger.info("removed client:" + sessionId + " total:" + total + " primary: " + (total - joinCount) + " join:" + joinCount);
	}

	public static final ClientManager getInstance() {
		return manager;
	}

	public HandlerInterface getHandler(String sessionId) {
		return clients.get(sessionId);
	}

	@Override
	public int getTotalClients() {
		return clients.size();
	}

	/**
	 * A non-empty callback is appended as a string field, e.g. "cb" gives
	 * {"connections":[...],"callback":"cb"}.
	 */
	public String toJson(String callback) {
		StringBuilder buf = new StringBuilder();
		buf.append("{\"connections\":[");
		boolean first = true;
		for (AbstractSessionHandler item : clients.values()) {
			if (first) {
				first = false;
			} else {
				buf.append(",");
			}
			buf.append(item.toJson());
		}
		buf.append("]");
		if (callback != null && callback.length() > 0) {
			buf.append(",\"callback\":\"");
			buf.append(callback);
			buf.append("\"");
		}
		buf.append("}");
		return buf.toString();
	}

	public String toJsonTable() {
		StringBuilder buf = new StringBuilder();
		buf.append("{\"cols\":[");
		buf.append("{\"name\":\"id\"}");
		buf.append(",{\"name\":\"server\"}");
		buf.append(",{\"name\":\"clientIp\"}");
		buf.append(",{\"name\":\"clientAgent\"}");
		buf.append(",{\"name\":\"startTime\"}");
		buf.append(",{\"name\":\"numericId\"}");
		buf.append(",{\"name\":\"user\"}");
		buf.append(",{\"name\":\"domain\"}");
		buf.append(",{\"name\":\"join\"}");
		buf.append(",{\"name\":\"protocol\"}");
		buf.append(",{\"name\":\"symlink\"}");
		buf.append(",{\"name\":\"thumbnail\"}");
		buf.append(",{\"name\":\"port\"}");
		buf.append(",{\"name\":\"timeout\"}]");
		// Size is read before iterating, so it can differ from the row count if sessions change
		// meanwhile.
		buf.append(",\"size\":" + clients.size());
		buf.append(",\"rows\":[");
		boolean first = true;
		for (AbstractSessionHandler item : clients.values()) {
			if (first) {
				first = false;
			} else {
				buf.append(",");
			}
			buf.append(item.toJsonTableRow());
		}
		buf.append("]");
		buf.append("}");
		return buf.toString();
	}

	/**
	 * Returns the live key view, which reflects later adds and removals.
	 */
	@Override
	public Set<String> getSessionIds() {
		return clients.keySet();
	}

	@Override
	public Set<Integer> getNumericIds() {
		return idPairs.keySet();
	}

	@Override
	public SessionInformation getSessionInfo(String sessionId) {
		return clients.get(sessionId);
	}

	/**
	 * Returns null with a warning when the numeric id is not mapped.
	 */
	@Override
	public SessionInformation getSessionInfo(int numericId) {
		String sessionId = idPairs.get(numericId);
		if (sessionId == null) {
			logger.warning("Session not found, id:" + numericId);
			return null;
		}
		return clients.get(sessionId);
	}

	/**
	 * Makes up to three passes, stopping once a live match is found. Status 1 is accepted when no
	 * user is given or the handler's config accepts the credentials. Status 2 is remembered as a
	 * fallback and pinged. Later matches overwrite earlier ones, and null is returned when nothing
	 * matches.
	 */
	public SessionInformation getSessionInfoBySymlink(String symlink, String user, String password) {
		AbstractSessionHandler aliveHandler = null;
		AbstractSessionHandler deadHandler = null;
		for (int i = 0; i < 3; i++) {
			for (AbstractSessionHandler item : clients.values()) {
				if (symlink.equals(item.getProperties().get("symlink"))) {
					switch (item.getAliveStatus()) {
					case 1:
						if (user == null) {
							aliveHandler = item;
						} else if (item.getConfig().isUser(user, password)) {
							aliveHandler = item;
						}
						break;
					case 2:
						deadHandler = item;
						deadHandler.pingClientAndServer(0);
						break;
					default:
						break;
					}
				}
			}
			if (aliveHandler != null) {
				break;
			}
		}
		if (aliveHandler != null) {
			return aliveHandler;
		}
		return deadHandler;
	}

	/**
	 * Matches only sessions that have a parent, comparing the argument with their "id" property.
	 */
	public SessionInformation getJoinedSessionByJoinId(String symlink) {
		for (AbstractSessionHandler item : clients.values()) {
			if (item.getParent() != null) {
				if (symlink.equals(item.getProperties().get("id"))) {
					return item;
				}
			}
		}
		return null;
	}

	@Override
	public boolean terminateSession(String sessionId) {
		logger.warning("Terminating session:" + sessionId);
		AbstractSessionHandler handler = clients.get(sessionId);
		if (handler == null) {
			return false;
		}
		// A failure to show the message is ignored so the session still exits.
		try {
			handler.showMessage("Your session was terminated by Administrator");
		} catch (IOException e) {
		}
		handler.exit();
		return true;
	}

	public void processThumbnail(String sessionId, String thumbnail) {
		// Unlocked fast path; the loop walks backwards, so the newest listener is called first.
		if (thumbnailListeners.isEmpty()) {
			return;
		}
		synchronized (thumbnailListeners) {
			for (int i = thumbnailListeners.size() - 1; i >= 0; i--) {
				ThumbnailListenerInteface listener = thumbnailListeners.get(i);
				listener.onThumbnailAvailable(sessionId, thumbnail);
			}
		}
	}

	@Override
	public void addThumbnailListener(ThumbnailListenerInteface listener) {
		synchronized (thumbnailListeners) {
			thumbnailListeners.add(listener);
		}
		if (thumbnailListeners.size() == 1) {
			setThumbnail(thumbnailWidth, thumbnailInterval);
		}
	}

	@Override
	public void removeThumbnailListener(ThumbnailListenerInteface listener) {
		synchronized (thumbnailListeners) {
			thumbnailListeners.remove(listener);
		}
		if (thumbnailListeners.size() == 0) {
			setThumbnail(0, 0);
		}
	}

	/**
	 * An IOException for one session is logged and the loop continues with the rest.
	 */
	private void setThumbnail(int w, int interval) {
		for (Object item : clients.values()) {
			try {
				((AbstractSessionHandler) item).setThumbnail(w, interval);
			} catch (IOException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
	}

	/**
	 * Only nine-character strings are parsed; anything else, including null or a parse failure,
	 * yields 0.
	 */
	public static int toNumericId(String id) {
		int numericId = 0;
		if (id != null && id.length() == 9) {
			try {
				numericId = NumberUtil.parseInt(id);
			} catch (NumberFormatException e) {

			}
		}
		return numericId;
	}

	@Override
	public String getSessionIdByNumericId(int id) {
		return idPairs.get(id);
	}

	public String toStrID(String id) {
		// Ids shorter than ten characters are resolved through idPairs; longer ones are returned
		// unchanged as session ids.
		if (isNumericId(id)) {
			return idPairs.get(ClientManager.toNumericId(id));
		} else {
			return id;
		}
	}

	public boolean hasSession(Connection connection) {
		if (connection == null) {
			return false;
		}
		for (AbstractSessionHandler item : clients.values()) {
			if (connection.equals(item.connectingTo())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isNumericId(String id) {
		if (id.length() < 10) {
			return true;
		}
		return false;
	}

	/**
	 * A null or empty array targets every current session, and empty entries or unparsable numeric
	 * ids are skipped. An IOException from showMessage stops the remaining notifications.
	 */
	public void notify(String msg, String sessions[]) throws IOException {
		if (sessions == null || sessions.length == 0) {
			Set<String> set = clients.keySet();
			sessions = set.toArray(new String[clients.size()]);
		}
		for (String sessionId : sessions) {
			if (sessionId.length() == 0) {
				continue;
			}
			SessionInformation info = null;
			if (isNumericId(sessionId)) {
				try {
					info = getSessionInfo(NumberUtil.parseInt(sessionId));
				} catch (NumberFormatException e) {
				}
			} else {
				info = getSessionInfo(sessionId);
			}
			if (info != null) {
				info.showMessage(msg);
			}
		}
	}

	public void terminateSessionsBySymlink(String symlink) {
		for (AbstractSessionHandler item : clients.values()) {
			if (symlink.equals(item.getProperties().get("symlink"))) {
				// Every Throwable is swallowed so one failing session does not stop the others
				// from being terminated.
				try {
					try {
						item.showMessage("You session has expired.");
					} catch (Throwable e) {
					}
					logger.warning("Terminating expired symlink session:" + item.getSessionId());
					item.exit();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * A session matches only if every condition equals its property value; a null condition value
	 * never matches, and empty conditions match all. Here `first` means a row was already written.
	 */
	public String query(Map<String, String> conditions) {
		StringBuilder buf = new StringBuilder();
		buf.append("[");
		boolean first = false;
		for (AbstractSessionHandler item : clients.values()) {
			Set<String> keys = conditions.keySet();
			boolean match = true;
			for (String key : keys) {
				String val = conditions.get(key);
				if (val == null || !val.equals(item.getProperties().get(key))) {
					match = false;
					break;
				}
			}
			if (match) {
				if (first) {
					buf.append(',');
				} else {
					first = true;
				}
				buf.append(item.toJson());
			}
		}
		buf.append("]");
		return buf.toString();
	}
	
	@Override
	public int getLicenseUsed(){
		if(userSession == null){
			return clients.size();
		}
		return userSession.size();
	}

}
