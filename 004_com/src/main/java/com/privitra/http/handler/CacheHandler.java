/*
 * Handles the cache API for RDP runners. First it refuses the request when the maximum cache time
 * is zero or less, or when the days-left check is zero or throws. Otherwise it builds an RdpConfig
 * from global settings, request parameters and any matching server-list connection. The action
 * then removes a runner, lists the pool as JSON, or pushes a new cachable runner under CACHEID
 * with a capped timeout and policy.
 */
package com.privitra.http.handler;

import com.privitra.ct;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.RdpOption;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.general.RunnerPool;
import com.privitra.websocket.handler.ParameterInterface;
import com.privitra.websocket.handler.RdpParameter;
import com.privitra.websocket.rdp.CacheProcessor;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.rdp.interfaces.RdpConfig;

public class CacheHandler extends AbstractHttpAPIHandler {

	private static final Logger logger = Logger.getLogger(CacheHandler.class.getName());

	@Override
	protected void processAPI(HttpRequest request, HttpResponse response) throws HttpHandlerException {

		int maxCacheTime = Config.getInstance().getMaxCacheTime();
		if (maxCacheTime <= 0) {
			response.sendText("Not enabled", 500);
			logger.warning("Session cache is disabled.");
			return;
		}

		String error = null;

		try {
			if (ct.b().daysleft() <= 0)
				error = "License expired";
		} catch (Exception e) {
			error = e.getMessage();
			logger.log(Level.SEVERE, error, e);
		}

		if (error != null) {
			response.sendText(error, 500);
			return;
		}

		RdpConfig config = new RdpConfig();
		config.useMessageAnalyzer = Config.getInstance().useMessageAnalyzer();
		// Compression is enabled exactly when the message analyzer is off.
		config.compression = !config.useMessageAnalyzer;
		config.realmKDC = Config.getInstance().getRealmKDC();
		config.domainKDCs = Config.getInstance().getDomainKdcMap();

		Map<String, String> rdp = request.getParameters();

		RdpParameter.toConfig(rdp, config, Config.getInstance());

		ServerListInterface serverList = UserDataManager.getServerList();
		if (serverList != null) {
			// config.server first serves as a connection id and is then replaced by that
			// connection's server value when it has one.
			Connection connection = serverList.getConnectionById(config.server);
			if (connection != null) {
				if (connection.server != null)
					config.server = connection.server;
				RdpOption rdpOption = connection.rdp;
				if (rdpOption != null)
					rdpOption.assignConfig(config, false);
			}
		}

		String command = rdp.get("action");
		
		String cacheId = rdp.get("CACHEID");
		
		// delete and list return before timeout, policy and duplicate handling. delete answers OK
		// without checking whether the id existed.
		if ("delete".equals(command)) {
			RunnerPool.getInstance().remove(cacheId);
			response.sendText("OK", 200);
			return;
		}
		
		if ("list".equals(command)) {
			response.sendJson(RunnerPool.getInstance().toJSON(), 200);
			return;
		}

		// Defaults to 5 when CACHETIMEOUT is absent or unparsable, then is capped. For example,
		// CACHETIMEOUT=30 with a maximum cache time of 10 gives 10.
		int time = 5;

		String timeout = rdp.get("CACHETIMEOUT");
		if (timeout != null) {
			try {
				time = NumberUtil.parseInt(timeout);
			} catch (NumberFormatException e) {
			}
		}
		
		if (time > maxCacheTime)
			time = maxCacheTime;

		String policy = rdp.get("CACHEPOLICY");
		// Policy falls back to 0 when absent or unparsable.
		int pol = 0;
		if (policy != null) {
			try {
				pol = NumberUtil.parseInt(policy);
			} catch (NumberFormatException e) {
			}
		}

		RunnerPool pool = RunnerPool.getInstance();
		
		// Duplicates are allowed unless DUPLICATE is given and not true; only then does an
		// existing cacheId get a 500.
		boolean duplicate = true;
		
		String dup = rdp.get("DUPLICATE");
		
		if (dup != null)
			duplicate = ParameterInterface.isTrue(dup);
			
		if(!duplicate && pool.contains(cacheId)) {
			response.sendText("Duplicated cache id", 500);
			return;
		}

		RunnerPool.getInstance().push(cacheId, 
				CacheProcessor.getCachableInstance(config, cacheId),
				time, 
				pol
				);
		response.sendText("OK", 200);
	}
}
