/*
 * Registers a detached session in the runner pool from GET parameters. doGet answers 500 when
 * caching is off or the license check fails. Otherwise it builds an RdpConfig from the parameters
 * and any matching saved connection. It then reads the cache id, timeout, policy and duplicate
 * flag, creates and pushes the processor and answers OK.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.RdpOption;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.websocket.general.RunnerPool;
import com.privitra.websocket.handler.RdpParameter;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.rdp.interfaces.RdpConfig;

public class SessionCacheHandler extends AbstractGetHandler{

	private final static Logger logger=Logger.getLogger(SessionCacheHandler.class.getName());
	
	@Override
	protected void doGet(HttpRequest request, HttpResponse response)
			throws HttpHandlerException {
		
		final int cacheTime=Config.getInstance().getMaxCacheTime();
		
		if(cacheTime<=0){
			response.sendText("Not enabled", 500);
			logger.warning("Session cache is disabled.");
			return;
		}
		
		String res=null;
		try{
			LicenseInterface license=LicenseManager.loadDefaultLicense();
			if(license.daysleft()<=0)
				res="License expired";

		}catch(Exception ex){
			// Any exception from loading the license becomes the error text sent back.
			res=ex.getMessage();
			logger.log(Level.SEVERE, res, ex);
		}

		if(res!=null){
			response.sendText(res, 500);
			return;
		}
		
		RdpConfig config=new RdpConfig();
		
		final Map<String, String> parameters=request.parameters;

		RdpParameter.toConfig(parameters, config, Config.getInstance());

		ServerListInterface serverList=UserDataManager.getServerList();
		if(serverList!=null){
			Connection connection;
			// The server parameter may be a connection id or a server name; a match replaces it
			// with the stored server and applies that connection's RDP options.
			if((connection=serverList.getConnectionByIdOrServer(config.server))!=null)
			{
				if(connection.server!=null)
					config.server=connection.server;
				
				RdpOption rdp=connection.rdp;
				if(rdp!=null){
					rdp.assignConfig(config, false);
				}
			}
		}
		
		String cacheId=parameters.get("CACHEID");
		
		// A requested timeout is capped at the configured maximum; with CACHETIMEOUT=30 and a
		// maximum of 10, 10 is used, and an unparsable value keeps 5.
		int cacheTimeout=5; //default timeout
		String param;
		if((param=parameters.get("CACHETIMEOUT"))!=null){
			try{
				cacheTimeout=Integer.parseInt(param);
			}catch(NumberFormatException ex){
				
			}
		}
		if(cacheTimeout>cacheTime)
			cacheTimeout=cacheTime;
		
		// An absent or unparsable CACHEPOLICY leaves 0.
		int cachePolicy=0;
		if((param=parameters.get("CACHEPOLICY"))!=null){
			try{
				cachePolicy=Integer.parseInt(param);
			}catch(NumberFormatException ex){
				
			}
		}
		
		RunnerPool pool=RunnerPool.getInstance();

		// Duplicates are allowed unless DUPLICATE is given and not true; only then is an id
		// already in the pool refused.
		boolean duplicate=true;
		String paramValue=parameters.get("DUPLICATE");
		if(paramValue!=null){
			duplicate=RdpParameter.isTrue(paramValue);
		}
		
		if(!duplicate && pool.contains(cacheId)){
			response.sendText("Duplicated cache id", 500);
			return;
		}
		
		DetachedProcessor processor=DetachedProcessor.create(config, cacheId);
		
		RunnerPool.getInstance().push(cacheId, processor, cacheTimeout, cachePolicy);
		
		response.sendText("OK", 200);
		
	}

}
