/*
 * Manages cached RDP sessions through a password-protected GET. It refuses when the configured max
 * cache time is zero or less, or when the license check fails. It builds an RdpConfig from the
 * config and the request parameters, and takes a stored connection's server and options when the
 * server value names one. Then action=delete removes CACHEID, action=list returns the pool as
 * JSON, and anything else pushes a cachable processor under CACHEID with the chosen timeout and
 * policy.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.RdpOption;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.general.RunnerPool;
import com.privitra.websocket.handler.RdpParameter;
import com.privitra.websocket.rdp.CacheProcessor;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.rdp.interfaces.RdpConfig;

public class SessionCacheHandler extends PasswordProtectedGetHandler {

	private static final Logger logger=Logger.getLogger(SessionCacheHandler.class.getName());
	
	@Override
	protected final void handleGet(HttpRequest req, HttpResponse resp) throws HttpHandlerException {
		int configCache=Config.getInstance().getMaxCacheTime();
		if(configCache<=0){
			resp.sendText("Not enabled", 500);
			logger.warning("Session cache is disabled.");
			return;
		}
		String error=null;
		try{
			LicenseManager lm=LicenseManager.getInstance();
			// Zero or fewer days left, or any exception from the license check, ends the request
			// with 500 and that message.
			if(lm.daysleft()<=0){
				error="License expired";
			}
		}catch(Exception e){
			error=e.getMessage();
			logger.log(Level.SEVERE,error,e);
		}
		if(error!=null){
			resp.sendText(error, 500);
			return;
		}
		RdpConfig rc = new RdpConfig();
		rc.useMessageAnalyzer=Config.getInstance().useMessageAnalyzer();
		// Compression is on only when the message analyzer is off.
		rc.compression=!rc.useMessageAnalyzer;
		rc.realmKDC=Config.getInstance().getRealmKDC();
		Map<String,String> pm=req.getParameters();
		RdpParameter.toConfig(pm, rc, Config.getInstance());
		ServerListInterface serverList = UserDataManager.getServerList();
		if(serverList!=null){
			// The request's server value is treated as a connection id. A match replaces it with
			// the stored server and applies that connection's RDP options.
			Connection c = serverList.getConnectionById(rc.server);
			if(c!=null){
				if(c.server!=null){
					rc.server=c.server;
				}
				RdpOption rdp = c.rdp;
				if(rdp!=null){
					rdp.assignConfig(rc, false);
				}
			}
		}
		String action=pm.get("action");
		String cacheid=pm.get("CACHEID");
		if("delete".equals(action)){
			RunnerPool.getInstance().remove(cacheid);
			resp.sendText("OK", 200);
			return;
		}
		if("list".equals(action)){
			resp.sendJson(RunnerPool.getInstance().toJSON(), 200);
			return;
		}
		// The timeout defaults to 5 and keeps that value when parsing fails. It is capped only
		// from above, so CACHETIMEOUT=60 with a max of 30 gives 30.
		int timeout=5;
		String t=pm.get("CACHETIMEOUT");
		if(t!=null){
			try{
				timeout=NumberUtil.parseInt(t);
			}catch(NumberFormatException e){}
		}
		//We don't support larger than configCache
		if(timeout>configCache) timeout=configCache;
		// The policy is 0 when CACHEPOLICY is missing or does not parse.
		int policy=0;
		String policyStr=pm.get("CACHEPOLICY");
		if(policyStr!=null){
			try{
				policy=NumberUtil.parseInt(policyStr);
			}catch(NumberFormatException e){}
		}
		RunnerPool pool = RunnerPool.getInstance();
		//By default, we put without checking cache id existence.
		boolean put=true;
		// Only a DUPLICATE value that isTrue rejects turns the existence check on; a missing
		// DUPLICATE pushes without checking.
		String dup=pm.get("DUPLICATE");
		if(dup!=null){
			put=RdpParameter.isTrue(dup);
		}
		if(!put && pool.contains(cacheid)){
			resp.sendText("Duplicated cache id", 500);
			return;
		}
        RunnerPool.getInstance().push(cacheid, CacheProcessor.getCachableInstance(rc, cacheid),timeout, policy);
		resp.sendText("OK", 200);
	}

}
