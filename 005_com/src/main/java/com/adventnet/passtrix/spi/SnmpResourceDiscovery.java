/*
 * Runs SNMP resource discovery as a gateway task through
 * SnmpResourceDiscoveryActions.discoverSnmpResForAG. The discovered data, or the failure details,
 * go into the task's output JSON.
 */
package com.adventnet.passtrix.spi;

import com.adventnet.passtrix.actions.SnmpResourceDiscoveryActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SnmpResourceDiscovery implements AppgatewayTaskExecutor {
	
	private static final Logger LOGGER = Logger.getLogger(SnmpResourceDiscovery.class.getName());

	@Override
	public void execute(AgRunnerTaskData resource) {
		LOGGER.log(Level.INFO,"executing snmp resource discovery...");
    JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		boolean isError = false;
	
    try{
			JSONObject resultData = SnmpResourceDiscoveryActions.discoverSnmpResForAG(requestData);
			response.put("resultData", resultData);
		}catch(Exception exception) {
				isError = true;
				response.put("EXCEPTION_NAME", exception.getMessage());
				response.put("errorData", exception.getStackTrace());
				LOGGER.log(Level.INFO,exception.getMessage());
				LOGGER.log(Level.FINEST,exception.getMessage(),exception);
		}finally {
				// Written in finally, so isErrorOrException is present whether discovery succeeded
				// or threw.
				response.put("isErrorOrException", isError);
		}
	}

	@Override
	public boolean preProcessData(AgRunnerTaskData resource) {
		return false;
	}

	@Override
	public Integer taskTypeGroup() {
		return 1;
	}

	@Override
	public String taskTypeName() {
		return "SnmpResourceDiscovery";
	}
}
