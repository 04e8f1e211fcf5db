/*
 * Keeps the process-wide registry of live client sessions keyed by session id, plus a map from
 * random nine-digit numeric ids to those session ids. Sessions enter through addClient and leave
 * through removeClient, which both update the maps, the per-account counts and the Sessions
 * plugin, while clientDisconnected only marks a session and tells Sessions. License checks compare
 * the live count, or the per-account count under a user license, against the license limit, with a
 * time-limited burst allowance. Lookup, JSON export, messaging, termination and thumbnail listener
 * fan-out all iterate the same clients map.
 */
package com.privitra.gateway.client;

import com.privitra.LicenseManager;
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
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientManager implements SessionWriterInterface{
	private static final Logger logger=Logger.getLogger(ClientManager.class.getName());
	/**
	 * Runs once, from the static manager initializer; field initializers such as config and
	 * userSession=null run before this body, so config is already set here. A client ping period
	 * under 5000 ms is raised to 5000 (2000 becomes 5000), and 0 or less schedules no ping task.
	 * userSession is created only under a user license, and stays null otherwise or if the license
	 * query throws.
	 */
	private ClientManager(){
		int ping=config.getPingClient();
		if(ping>0){	
			if(ping<5000)
				ping=5000;
			TaskScheduler.getInstance().addTask(new ClientPingTask(ping), ping);
		}
		try{
			if(LicenseManager.getInstance().isUser())
				userSession = new ConcurrentHashMap<>();
		}catch(Exception e){
			logger.log(Level.SEVERE,e.getMessage(),e);
		}
	}
	
	/**
	 * Declared after logger, so the logger is already initialized when this eager singleton runs
	 * the constructor.
	 */
	private static final ClientManager manager=new ClientManager();
	/**
	 * Live sessions keyed by session id; a concurrent map, so lookups and iteration can run
	 * alongside adds and removes.
	 */
	Map<String,AbstractSessionHandler> clients = new ConcurrentHashMap<String,AbstractSessionHandler>();
	
	//numeric id to session id
	private Map<Integer,String> idPairs=new ConcurrentHashMap<Integer,String>();
	/**
	 * Open session count per account email; null unless the license is a user license.
	 */
	private Map<String,Integer> userSession=null;
	
	private Random random=new SecureRandom();
	private Config config=Config.getInstance();

	/**
	 * Time of the last license usage email in ms; 0 lets the first check send one.
	 */
	private long alertTime=0;
	List<ThumbnailListenerInteface> thumbnailListeners=new ArrayList<ThumbnailListenerInteface>();
	private int thumbnailWidth = config.getThumbnailWidth();
	private int thumbnailInterval =config.getThumbnailInterval();
	private AuthToken authToken;

	public AuthToken getAuthToken() {
		if(authToken==null)
			authToken=new AuthToken();
		return authToken;
	}

	public int getThumbnailWidth() {
		return thumbnailWidth;
	}

	/**
	 * Draws 100000000 plus nextInt(900000000), so every id lies in 100000000..999999999 and has
	 * nine digits. It reserves the id in idPairs with an empty session id until addClient stores
	 * the real one. Up to 99 draws are tried, and the check and put share one lock on idPairs, so
	 * two callers cannot reserve the same id.
	 */
	public int getId(){
		int id = 0;
		for (int i = 0; i < 99; i++) {
			id = 100000000 + random.nextInt(900000000);		
			synchronized(idPairs){
				if(idPairs.containsKey(id)==false){
					idPairs.put(id,"");
					break;
				}
			}
		}
		if(id>0)
			return id;
		throw new RuntimeException("No numericId availalbe");
	}

	public boolean hasId(String id){
		return clients.containsKey(id);
	}
	
	/**
	 * Returns the parsed id only when guid is exactly nine characters, parses in base 10 and is
	 * neither reserved nor in use; otherwise 0. For example "123456789" with no entry yields
	 * 123456789, while the same string for a reserved id yields 0.
	 */
	public int verifyNumericId(String guid){
		int id = 0;
		if(guid.length()!=9)
			return id;
		try{
		    id= Integer.parseInt(guid,10);
		}catch(NumberFormatException e){	    
		}
		if(idPairs.get(id)!=null)
			id = 0;
		return id;
	}

	/**
	 * Sends at most one usage email per 86400000 ms (24 hours); alertTime advances only when
	 * Config says the usage warrants an alert, so otherwise the check runs again for the next
	 * client.
	 */
	private void checkAlert(){
		long now=System.currentTimeMillis();
		if(now-alertTime<86400000)//alert once per day
			return;
		int concurrentNumber=clients.size();
		int totalConcurrentNumber=LicenseManager.getLicense().arg1;
		if(config.alertLicenseUsage(concurrentNumber,totalConcurrentNumber)){
			alertTime=now;
			config.sendEmail("License usage alert", "Concurrent connection numbers:"+concurrentNumber +" total license number:"+totalConcurrentNumber);
		}
	}
	
	public int getTotalConcurrentLicenseNumber(){
		int ret=0;
		License license=LicenseManager.getLicense();
		if(license!=null)
			ret=license.arg1;
		return ret;
	}
	
	public int getUsedLicenseNumber(){
		int ret=0;
		License license=LicenseManager.getLicense();
		if(license!=null)
			ret=license.getUsedLicenseNumber();
		return ret;
	}
	
	/**
	 * Returns 0 when the new session fits, 1 when the limit arg1 is reached with no burst, or the
	 * code from checkEmergencyLicenseNumber. Under a user license only a new email counts: an
	 * email that already holds sessions gets 0, and a null email is not checked. Otherwise the
	 * live session count is compared: with arg1 = 10 and 10 clients it goes to burst handling only
	 * if the license has an ID and burst is not disabled.
	 */
	public int checkLicenseNumber(String email){
		License license=LicenseManager.getLicense();
		if(license.isUser()){
			if(email!=null){
				if(userSession.containsKey(email)==false && userSession.size() >=license.arg1) {				
					return 1;
				}else {
					return 0;
				}
			}			
			return 0;
		}
		int licenseNumber=clients.size();
		if(licenseNumber>=license.arg1){
			if(license.getLicenseID() ==null || config.isBurstLicenseDisabled()) {
				return 1;
			}else{
				return checkEmergencyLicenseNumber(license.arg1, licenseNumber,license);
			}
		}
		// Records the live count on the license; getUsedLicenseNumber reports it.
		license.setUsedLicenseNumber(licenseNumber);
		return 0;
	}
	
	/**
	 * Returns 1 when the license has no burst seats or days, and 2 when used reaches arg1 plus the
	 * burst seats (10 + 5 with 15 used). It returns 3 once all burst days are used, and 0
	 * otherwise. A burst day is counted at most once per calendar day: the first overflow on a new
	 * day increments the stored day count.
	 */
	private int checkEmergencyLicenseNumber(int licenseNumberTotal,int usedLicenseNumber,License license){
		int burstLicenseNumber=license.getEmergencyLicenseNumber();
		int daysLeft=license.getEmergencyLicenseDays();
		if(burstLicenseNumber==0 || daysLeft==0)	//no burst license
			return 1;
		String currentId=LicenseManager.getLicenseId();
		// Day counters belong to one license id, so a different license resets them before they
		// are read.
		if(license.getLicenseID().equals(currentId)==false)			
			LicenseManager.resetLicense();
		int daysUsed=LicenseManager.getDaysUsed();
		Date lastUsedDate=LicenseManager.getLastUsedDate();

		if(usedLicenseNumber >= burstLicenseNumber +licenseNumberTotal){
			logger.severe("Runing out of burst license");
			return 2;
		}
		if(DateUtil.isToday(lastUsedDate)){	//today already counted
			license.setUsedLicenseNumber(usedLicenseNumber);
			return 0;
		}
		if(daysUsed < daysLeft){
			LicenseManager.incrementDaysUsed();
			license.setUsedLicenseNumber(usedLicenseNumber);
			logger.info("Days used for burst license:"+daysUsed+" of "+daysLeft);
			return 0;
			
		}
		logger.severe("No more days left for burst license, days used:"+daysUsed);
		return 3;
	}
	
	/**
	 * The handler's numeric id is mapped here to this session, replacing the empty placeholder
	 * left by getId. The per-email count is read and written under the userSession lock, so
	 * concurrent adds for one account are not lost. Sessions.create runs after the maps are
	 * filled, and the new session gets the configured thumbnail width and interval.
	 */
	public void addClient(String sessionId, AbstractSessionHandler info) throws Exception {
		checkAlert();
		clients.put(sessionId, info);
		if(info.usr!=null)
			info.usr.sessionConnected(sessionId);
		int id=info.getNumericId();
		idPairs.put(id, sessionId);
		
		//user
		String email=info.getAccount();
		if(email!=null && userSession!=null){
			synchronized (userSession) {
				Integer account=userSession.get(email);
				if(account==null)
					account=1;
				else
					account=account+1;
				userSession.put(email, account);
			}
		}
		logger.info("added client:"+sessionId+" total:"+clients.size());
		Sessions.create(sessionId, info,this);
		info.setThumbnail(thumbnailWidth,thumbnailInterval);
	}

	/**
	 * Only marks the session with status 2 and tells Sessions; the maps keep the entry until
	 * removeClient.
	 */
	public void clientDisconnected(String sessionId) {
		if(sessionId==null)
			return;
		AbstractSessionHandler info=clients.get(sessionId);
		if(info==null)
			return;
		info.setSessionStaus(2);
		Sessions.clientDisconnected(sessionId, this);
	}
	
	/**
	 * The email count drops by one, and the entry goes at zero. The user callbacks and
	 * Sessions.close run only when the numeric id was still mapped. The clients entry is removed
	 * last, so lookups by session id still find it during those calls.
	 */
	public synchronized void removeClient(String sessionId) {
		if(sessionId==null)
			return;
		AbstractSessionHandler info=clients.get(sessionId);
		if(info==null)
			return;
		String email=info.getAccount();
		if(email!=null && userSession!=null){
			synchronized (userSession) {
				Integer account=userSession.get(email);
				if(account!=null){
					account=account-1;
					if(account<=0)
						userSession.remove(email);
					else
						userSession.put(email, account);
				}
			}
		}
		int id=info.getNumericId();
		String removed = idPairs.remove(id);
		if(removed!=null){
			if(info.usr!=null){		
				info.usr.sessionDisconnected(sessionId);
				info.usr.resetIdleTimer();
			}
			Sessions.close(sessionId, this);
		}
		clients.remove(sessionId);		
		logger.info("removed client:"+sessionId+" total:"+clients.size());
	}

	public static final ClientManager getInstance(){
		return manager;
	}

	public HandlerInterface getHandler(String sessionId) {
		return clients.get(sessionId);
	}
	public int getTotalClients() {
		return clients.size();
	}

	/**
	 * Builds {"connections":[...]} from each handler's own toJson, and adds a "callback" field
	 * with the given text as-is when it is non-empty.
	 */
	public String toJson(String callback){
		StringBuilder sb=new StringBuilder();
		sb.append("{\"connections\":[");
		boolean first = true;
		for(AbstractSessionHandler ah:clients.values()){
			if (first) {
				first = false;
			} else {
				sb.append(",");
			}

			sb.append(ah.toJson());
		}
		sb.append("]");
		if(callback!=null && callback.length()>0){
			sb.append(",\"callback\":\"");
			sb.append(callback);
			sb.append("\"");
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Emits a fixed column list, the session count as size, and one row per handler from
	 * toJsonTableRow.
	 */
	public String toJsonTable() {
		StringBuilder sb = new StringBuilder();

		sb.append("{\"cols\":[");
		sb.append("{\"name\":\"id\"}");
		sb.append(",{\"name\":\"server\"}");
		sb.append(",{\"name\":\"clientIp\"}");
		sb.append(",{\"name\":\"clientAgent\"}");
		sb.append(",{\"name\":\"startTime\"}");
		sb.append(",{\"name\":\"numericId\"}");
		sb.append(",{\"name\":\"user\"}");
		sb.append(",{\"name\":\"domain\"}");
		sb.append(",{\"name\":\"join\"}");
		sb.append(",{\"name\":\"protocol\"}");
		sb.append(",{\"name\":\"symlink\"}");
		sb.append(",{\"name\":\"thumbnail\"}");
		sb.append(",{\"name\":\"port\"}");
		sb.append(",{\"name\":\"timeout\"}");
		sb.append("]");
		sb.append(",\"size\":" + clients.size());
		sb.append(",\"rows\":[");
		
		boolean first = true;
		for (AbstractSessionHandler ah : clients.values()) {
			if (first) {
				first = false;
			} else {
				sb.append(",");
			}

			sb.append(ah.toJsonTableRow());
		}

		sb.append("]");

		sb.append("}");
		return sb.toString();
	}

	@Override
	public Set<String> getSessionIds() {
		// Returns the live key view of clients, not a copy, so it reflects later adds and removes.
		return clients.keySet();
	}

	@Override
	public Set<Integer> getNumericIds() {
		// Includes ids only reserved by getId as well as ids bound to sessions.
		return idPairs.keySet();
	}

	@Override
	public SessionInformation getSessionInfo(String sessionId) {
		return clients.get(sessionId);
	}

	@Override
	public SessionInformation getSessionInfo(int id) {
		// A reserved id maps to "", finds no client and yields null without the warning.
		String sessionId = idPairs.get(id);
		if (sessionId == null) {
			logger.warning("Session not found, id:"+id);
			return null;
		}
    	return clients.get(sessionId);
	}
	/**
	 * Makes up to three passes over sessions whose symlink property equals symlink, which must not
	 * be null. Alive status 1 is preferred: it matches any session when user is null, or else only
	 * a session whose config accepts the user. Status 2 sessions are pinged and kept as a
	 * fallback. Within a pass the last match wins, and the loop stops once a status 1 match
	 * exists.
	 */
	public SessionInformation getSessionInfoBySymlink(String symlink, String user, String domain){
		AbstractSessionHandler info1=null;
		AbstractSessionHandler info2=null;
		for(int i=0;i<3;i++){
			for(AbstractSessionHandler info:clients.values()){
				if(symlink.equals(info.getProperties().get("symlink"))==false)
					continue;
				switch(info.getAliveStatus()){
					case 1:
						if(user==null)
							info1=info;
						else if(info.getConfig().isUser(user,domain))
							info1=info;	//there might be a better match
						break;
					case 2:
						info2=info;
						info.pingClientAndServer(0);
						break;
				}
			}
			if(info1!=null)
				break;
		}
		if(info1!=null)
			return info1;
		return info2;
	}
	
	
	/**
	 * Only sessions with a parent are considered, matched on their id property; joinId must not be
	 * null.
	 */
	public SessionInformation getJoinedSessionByJoinId(String joinId){
		for(AbstractSessionHandler info:clients.values()){
			if(info.getParent()==null)
				continue;
			if(joinId.equals(info.getProperties().get("id")))
				return info;
		}
		return null;
	}
	
	@Override
	public boolean terminateSession(String sessionId){
		logger.warning("Terminating session:"+sessionId);
		AbstractSessionHandler info=clients.get(sessionId);
		if(info==null)
			return false;
		try{
			info.showMessage("Your session was terminated by Administrator");
		}catch(IOException e){			
		}
		info.exit();
		return true;
	}
	
	/**
	 * Listeners are called newest first while the list lock is held; the isEmpty check outside the
	 * lock just skips the work when nobody listens.
	 */
	public void processThumbnail(String id, String data){
		if(thumbnailListeners.isEmpty())
			return;
		synchronized(thumbnailListeners){
			for(int i=thumbnailListeners.size()-1;i>=0;i--)
				thumbnailListeners.get(i).onThumbnailAvailable(id, data);
		}
	}
	
	@Override
	public void addThumbnailListener(ThumbnailListenerInteface tl){
		synchronized(thumbnailListeners){
			thumbnailListeners.add(tl);
		}
		if(thumbnailListeners.size()==1)
			setThumbnail(thumbnailWidth,thumbnailInterval);
	}
	
	@Override
	public void removeThumbnailListener(ThumbnailListenerInteface tl){
		synchronized(thumbnailListeners){
			thumbnailListeners.remove(tl);
		}
		if(thumbnailListeners.size()==0) {
			setThumbnail(0,0);
		}
	}
	
	/**
	 * An IOException from one session is logged, and the remaining sessions still get the setting.
	 */
	private void setThumbnail(int thumbnailWidth, int interval){
		for(AbstractSessionHandler sih:clients.values()){
			try{
				sih.setThumbnail(thumbnailWidth, interval);
			}catch(IOException e){
				logger.log(Level.WARNING, e.getMessage(),e);
			}
		}
	}

	/**
	 * Accepts only nine-character strings; anything else, or a parse failure, gives 0.
	 */
	public static int toNumericId(String str) {
    	int id = 0;
    	if (str != null && str.length() == 9) {
    		try {
    			id = NumberUtil.parseInt(str);
    		} catch (NumberFormatException e) {
    			
    		}
    	}
		
		return id;
	}
	
	/**
	 * Treats any id shorter than ten characters as numeric without checking for digits; id must
	 * not be null.
	 */
	public static boolean isNumericId(String id){
		if (id.length() < 10) {
			return true;
		} else {
			return false;
		}		
	}

	@Override
	public String getSessionIdByNumericId(int id){
    	return idPairs.get(id);
	}

	/**
	 * A short id that is not nine characters becomes 0 through toNumericId and is looked up as 0.
	 */
	public String toStrID(String id) {
		if (isNumericId(id) == true) {
			return idPairs.get(toNumericId(id));
		} else {
			return id;
		}
	}

	/**
	 * True when any session's connectingTo equals conn.
	 */
	public boolean hasSession(Connection conn) {
		if(conn==null)
			return false;
		for(AbstractSessionHandler sih:clients.values()){
			if(conn.equals(sih.connectingTo()))
				return true;
		}
		return false;
	}

	/**
	 * With no ids, every live session gets the message. Empty ids are skipped, short ids are
	 * parsed as numeric ids, ids that fail to parse are skipped and unknown ids are ignored. An
	 * IOException from showMessage stops the loop and is thrown.
	 */
	public void notify(String message, String[] ids) throws IOException {
		if(ids==null ||ids.length ==0 ) 
			ids=clients.keySet().toArray(new String[clients.size()]);			
		for(String id:ids) {
			if(id.length()==0)
				continue;
			SessionInformation si = null;
			if(isNumericId(id)){
				try{
					si = getSessionInfo(NumberUtil.parseInt(id));
				}catch(NumberFormatException ne){
				}
			}else
				si = getSessionInfo(id);
			if (si != null) {
				si.showMessage(message);
			}
		}
	}
	
	/**
	 * Each session is handled in its own try, so a failure on one does not stop the rest, and a
	 * failed message still lets exit run.
	 */
	public void terminateSessionsBySymlink(String symlink) {		
		for (AbstractSessionHandler asc: clients.values()) {
			if(symlink.equals(asc.getProperties().get("symlink")) ==false)
				continue;
			try {
				try {
					asc.showMessage("You session has expired.");
				}catch (Throwable t){
				}
				logger.warning("Terminating expired symlink session:"+asc.getSessionId());
				asc.exit();
			}catch (Throwable t){
			}
		}		
	}
	
	/**
	 * Returns a JSON array of the sessions whose properties equal every key/value in map; a null
	 * value never matches, and an empty map matches every session. The flag named first becomes
	 * true once an entry is written, so commas go only between entries.
	 */
	public String query(Map<String,String> map){
		StringBuilder sb=new StringBuilder();
		sb.append("[");
		boolean first=false;
		
		Collection<AbstractSessionHandler> connections=clients.values();
		AbstractSessionHandler sih;
		Set<String> keys=map.keySet();
		for(Iterator<AbstractSessionHandler> it=connections.iterator();it.hasNext();){
			sih=it.next();
			boolean match=true;
			for(String str:keys){
				String value=map.get(str);
				if(value==null || value.equals(sih.getProperties().get(str))==false){
					match=false;
					break;
				}
			}
			if(match){
				if(first)
					sb.append(',');
				else
					first=true;
				sb.append(sih.toJson());
			}
		}
		sb.append("]");
		return sb.toString();
	}
}
