/*
 * Single registry of live session handlers, keyed by session id, with a second map from each
 * handler's numeric id back to its session id. The gateway's protocol listener calls
 * refuseNewConnection before a session opens, then addClient and removeClient as connections open
 * and close; these keep both maps, the user's session bookkeeping and the optional session plugin
 * in step. Lookups, JSON listings, message broadcasts and termination read from these maps. New
 * sessions get the configured thumbnail width and interval, and these values, or 0 and 0, are
 * pushed to every session when the first thumbnail listener arrives or the last one leaves.
 */
package com.privitra.gateway.client;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.plugin.SessionInterface;
import com.privitra.LicenseManager;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.HandlerInterface;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread safe session manager.
 * All sessions are registered into a map.
 *
 */
public class ClientManager implements SessionWriterInterface{
	private static final Logger logger = Logger.getLogger(ClientManager.class.getName());
	
	/**
	 * Created eagerly when the class loads; its field initializers read Config at that moment.
	 */
	private static final ClientManager manager=new ClientManager();
	
	
	/**
	 * Concurrent map, so connection threads can add and remove entries while listings iterate over
	 * it.
	 */
	Map<String, AbstractSessionHandler> clients = new ConcurrentHashMap<String, AbstractSessionHandler>();
	
	/**
	 * Numeric id to session id index
	 */
	private Map<Integer,String> idPairs = new ConcurrentHashMap<Integer,String>();
	private Random random=new SecureRandom();
	
	private ClientManager(){
		
	}
	
	/**
	 * Time of the last usage email in milliseconds; starting at 0 lets the first check through.
	 */
	private long alertTime=0;
	
	List<ThumbnailListenerInteface> thumbnailListeners = Collections.synchronizedList(new ArrayList<ThumbnailListenerInteface>());
	
	private Config config = Config.getInstance();
	/**
	 * Read once at construction, so later config changes do not reach these values.
	 */
	private int thumbnailWidth = config.getThumbnailWidth();
	private int thumbnailInterval = config.getThumbnailInterval();
	/**
	 * A 9 digit random number from 100 million to 999 million range
	 */
	public int getId(){
		// nextInt(900000000) gives 0 to 899,999,999, so ids run from 100,000,000 to 999,999,999,
		// always nine digits; ids already in idPairs are redrawn, and the id is only recorded once
		// addClient stores the handler's numeric id.
		while(true){
			int id=100000000;
			id += random.nextInt(900000000);
			if(!idPairs.containsKey(id)){
				return id;
			}
		}
	}

	private void checkAlert(){
		long now=System.currentTimeMillis();
		// Once an email has been sent, no more are sent for 86,400,000 ms (24 hours); alertTime
		// changes only when alertLicenseUsage returns true.
		if(now-alertTime<86400000){
			return;
		}
		// addClient calls this before its put, so the count excludes the client being added.
		int current=clients.size();
		int max=LicenseManager.getLicense().arg1;
		if(config.alertLicenseUsage(current, max)){
			alertTime=now;
			config.sendEmail("License usage alert", "Concurrent connection numbers:"+current+" total license number:"+max);
		}
	}
	
	public boolean refuseNewConnection(){
		// With a limit of 25 and 25 live sessions, the 26th is refused.
		if(clients.size() >= LicenseManager.getLicense().arg1){
			return true;
		}else{
			return false;
		}
	}

	public void addClient(String id, AbstractSessionHandler client) throws Exception{
		checkAlert();
		// A repeated id replaces the earlier handler in clients.
		clients.put(id, client);
		if(client.user != null){
			client.user.sessionConnected(id);
		}
		
		int n=client.getNumericId();
		idPairs.put(n, id);

		logger.info("added client:"+id+" numericId:"+n+" total:"+clients.size());
		
        // The plugin manager may be absent, in which case no plugin is told.
        SessionInterface sp = config.getPluginManager()==null ? null : config.getPluginManager().getSessionPlugin();

        if(sp!= null) {
        	sp.onSessionCreated(id, client, this);
		}
        
        // Any IOException here propagates to the caller after the session has already been
        // registered.
        client.setThumbnail(thumbnailWidth, thumbnailInterval);
	}
    
	public void removeClient(String id){
		if(id == null) {
			return;
		}
		// Unknown and null ids return early, so a second removal does nothing.
		AbstractSessionHandler c=clients.get(id);
		//In case there's a double disconnect() call, the 2nd one will be ignored
		if(c==null){
			return;
		}

		int n = c.getNumericId();
		String cc=idPairs.remove(n);
		// User and plugin callbacks run only if the numeric id was still indexed.
		if(cc!=null){
			if(c.user != null){
				c.user.sessionDisconnected(id);
				c.user.resetIdleTimer();
			}
			
            SessionInterface sp = config.getPluginManager()==null ? null : config.getPluginManager().getSessionPlugin();

            if(sp!= null) {
            	sp.onSessionTerminated(id, this);
    		}
		}
		
		// Removed from clients last, so lookups by session id keep working during the callbacks.
		clients.remove(id);
		
		logger.info("removed client:"+id+" numericId:"+n+" total:"+clients.size());
	}	

	public static final ClientManager getInstance(){
		return manager;
	}

	public HandlerInterface getHandler(String sessionId){
		return clients.get(sessionId);
	}
	public int getTotalClients(){
		return clients.size();
	}

	/**
	 * The callback is added as a field, not a wrapper: with no sessions and callback "cb" the
	 * result is {"connections":[],"callback":"cb"}.
	 */
	public String toJson(String jsoncallback) {
		StringBuilder sb=new StringBuilder();
		sb.append("{\"connections\":[");

		Iterator<AbstractSessionHandler> ir= clients.values().iterator();
		
		boolean first=true;
		while(ir.hasNext()){
			if(!first){
				sb.append(",");
			}else{
				first=false;
			}
			sb.append(ir.next().toJson());
		}
		sb.append("]");
		if(jsoncallback != null && jsoncallback.length()>0) {
			sb.append(",\"callback\":\"");
			sb.append(jsoncallback);
			sb.append("\"");
		}
		sb.append("}");
		return sb.toString();
	}

	public String toJsonTable() {
		StringBuilder sb=new StringBuilder();
		// The column order must match the fields that each toJsonTableRow emits.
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

		
		sb.append("]");
		sb.append(",\"size\":"+clients.size());
		sb.append(",\"rows\":[");
		
		Iterator<AbstractSessionHandler> ir= clients.values().iterator();
		
		boolean first=true;
		while(ir.hasNext()){
			if(!first){
				sb.append(",");
			}else{
				first=false;
			}
			sb.append(ir.next().toJsonTableRow());
		}
		sb.append("]");
		sb.append("}");
		return sb.toString();
	}

	@Override
	public Set<String> getSessionIds() {
		return clients.keySet();
	}
	
	@Override
	public  Set<Integer> getNumericIds() {
		return idPairs.keySet();
	}

	@Override
	public SessionInformation getSessionInfo(String id) {
		return clients.get(id);
	}
	
	@Override
	public SessionInformation getSessionInfo(int numericId) {
		// Resolves numeric id to session id to handler, logging a warning and returning null if
		// the numeric id is unknown.
		String id = idPairs.get(numericId);
		if(id == null){
			logger.warning("Session not found, id:"+numericId);
			return null;
		}
		return clients.get(id);
	}


	@Override
	public boolean terminateSession(String id) {
		logger.warning("Terminating session:"+id);
		AbstractSessionHandler client = clients.get(id);
		
		if(client == null){
			return false;
		}else{
			// Only asks the handler to exit; it stays in both maps until removeClient runs.
			client.exit();
			return true;
		}

	}

	public void processTumbnail(String id, String base64) {
		// Calls listeners from last to first; with none registered, thumbnails are turned off for
		// every session.
		int count = thumbnailListeners.size();
		count--;
		if(count < 0) {
			setThumbnail(0, 0);
			return;
		}
		for(; count >= 0; count--) {
			thumbnailListeners.get(count).onThumbnailAvailable(id, base64);
		}
	}

	@Override
	public void addThumbnailListener(ThumbnailListenerInteface listener) {
		thumbnailListeners.add(listener);
		// The first listener turns thumbnails on for all sessions; removing the last one turns
		// them off.
		if(thumbnailListeners.size() == 1) {
			setThumbnail(thumbnailWidth, thumbnailInterval);
		}
	}

	@Override
	public void removeThumbnailListener(ThumbnailListenerInteface listener) {
		thumbnailListeners.remove(listener);
		if(thumbnailListeners.size() == 0) {
			setThumbnail(0, 0);
		}
	}

	private void setThumbnail(int thumbnailWidth, int thumbnailInterval) {
		Collection<AbstractSessionHandler> clients = this.clients.values();
		for(AbstractSessionHandler client : clients){
			try {
				// An IOException from one session is logged, and the loop goes on to the rest.
				client.setThumbnail(thumbnailWidth, thumbnailInterval);
			} catch (IOException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
	}

	@Override
	public String getSessionIdByNumericId(int numericId) {
		return idPairs.get(numericId);
	}

	public boolean hasSession(Connection connection) {
		if(connection == null){
			return false;
		}
		Collection<AbstractSessionHandler> handlers = this.clients.values();
		// Linear scan that compares connections with equals.
		for(AbstractSessionHandler handler : handlers){
			if(connection.equals(handler.getConnection())){
				return true;
			}
		}
		return false;
	}
	
	public static boolean isNumericId(String id) {
		// Decided by length alone: numeric ids have nine digits, so "123456789" counts as numeric,
		// while any id of 10 or more characters is treated as a session id.
		if(id.length() < 10){
			return true;
		}
		else{
			return false;
		}
	}
	
	public void notify(String message, String[] ids) throws IOException{
		if(ids == null || ids.length == 0) {
			// A null or empty array means every current session.
			ids = clients.keySet().toArray(new String[clients.size()]);
		}
		for(String id : ids){
			if(id.length() == 0) {
				continue;
			}
			SessionInformation sessionInformation = null;
			
			if(isNumericId(id)){
				//numeric id
				try {
					// Short ids that fail to parse are skipped, just like ids with no session.
					sessionInformation = getSessionInfo(Integer.parseInt(id));
				} catch (NumberFormatException e) {
				}
			}else{	//session id				
				sessionInformation = getSessionInfo(id);
			}
			if(sessionInformation != null){
				sessionInformation.showMessage(message);
			}
		}
	}
}
