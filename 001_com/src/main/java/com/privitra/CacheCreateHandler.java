/*
 * Handles a password-protected GET that manages cached RDP sessions in the shared RunnerPool. The
 * request is refused when the maximum cache time is not positive or the license check fails.
 * Otherwise an RdpConfig is built from the request parameters and overlaid with the server and RDP
 * options of a matching stored connection. The action parameter selects delete or list; any other
 * value pushes a cachable processor under CACHEID with a capped timeout and a policy.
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

public class CacheCreateHandler extends PasswordProtectedGetHandler {

	private static final Logger logger = Logger.getLogger(CacheCreateHandler.class.getName());

	@Override
	protected final void handleGet(HttpRequest request,HttpResponse httpResponse) throws HttpHandlerException {

		RunnerPool runnerPool;

		int maxTimeout = 0;
		// The configured maximum cache time serves both as the on/off switch (zero or less
		// disables) and as the cap for CACHETIMEOUT.
		if ((maxTimeout = Config.getInstance().getMaxCacheTime())<=0) {
			httpResponse.sendText("Not enabled", 500);
			logger.warning("Session cache is disabled.");
			return;
		}
		String exception = null;
		try {
			// Both a license with zero or fewer days left and an exception thrown by the check end
			// in a 500 response carrying the message.
			if (LicenseManager.checkLicense().daysleft() <= 0) {
				exception = "License expired";
			}
		} catch (Exception e) {
			exception = e.getMessage();
			logger.log(Level.SEVERE, exception, e);
		}
		if (exception != null) {
			httpResponse.sendText(exception, 500);
			return;
		}

		RdpConfig rdpConfig = new RdpConfig();

		Map<String, String> params = request.getParameters();

		RdpParameter.toConfig(params, rdpConfig,Config.getInstance());
		ServerListInterface serverList = UserDataManager.getServerList();
		if (serverList != null) {
			// The server parameter may be a connection id or a server name. A match replaces it
			// with the stored server and applies the connection's RDP options with the false flag.
			Connection connection = serverList.getConnectionByIdOrServer(rdpConfig.server);
			if (connection != null) {
				if (connection.server != null) {
					rdpConfig.server = connection.server;
				}
				RdpOption rdp = connection.rdp;
				if (rdp != null) {
					rdp.assignConfig(rdpConfig, false);
				}
			}
		}
		String action = params.get("action");
		String cacheId = params.get("CACHEID");
		
		// delete and list return before the timeout, policy and duplicate handling, so neither of
		// them ever pushes an entry.
		if ("delete".equals(action)) {
			RunnerPool.getInstance().remove(cacheId);
			httpResponse.sendText("OK", 200);
			return;
		} else if ("list".equals(action)) {
			httpResponse.sendJson(RunnerPool.getInstance().toJSON(), 200);
			return;
		}
		
		String timeoutStr;

		// Stays 5 when CACHETIMEOUT is absent or unparsable, and any parsed value is then capped,
		// e.g. CACHETIMEOUT=60 with a maximum of 30 becomes 30.
		int timeout = 5;
		if ((timeoutStr = params.get("CACHETIMEOUT")) != null) {
			try {
				timeout = NumberUtil.parseInt(timeoutStr);
			} catch (NumberFormatException ex) {
			}
		}
		if (timeout > maxTimeout) {
			timeout = maxTimeout;
		}
		String policyStr;

		// Stays 0 when CACHEPOLICY is absent or not a number.
		int policy = 0;
		if ((policyStr = params.get("CACHEPOLICY")) != null) {
			try {
				policy = NumberUtil.parseInt(policyStr);
			} catch (NumberFormatException ex) {
			}
		}
		runnerPool = RunnerPool.getInstance();
	
		String isDuplicate;
		
		// Duplicates are allowed by default. Only when DUPLICATE is given and RdpParameter.isTrue
		// rejects it does an existing CACHEID produce a 500.
		boolean duplicate = true;
		if ((isDuplicate = params.get("DUPLICATE")) != null) {
			duplicate = RdpParameter.isTrue(isDuplicate);
		}
		if(!duplicate) {
			if(runnerPool.contains(cacheId)){
				httpResponse.sendText("Duplicated cache id", 500);
				return;
			}
		}

		RunnerPool.getInstance().push(cacheId, CacheProcessor.getCachableInstance(rdpConfig, cacheId),timeout,policy);
		httpResponse.sendText("OK", 200);
	}


}
