/*
 * Discovers resources on a Linux host as a gateway task. execute sets the shared SSH flag and
 * takes the JSON object returned by LinuxPasswordActions.discoverResources. It marks that object
 * successful and stores it as the task's output, or stores an error object if discovery throws.
 */
package com.adventnet.passtrix.spi.linux;

import com.adventnet.passtrix.actions.LinuxPasswordActions;
import com.adventnet.passtrix.utils.ssh.SshCliInstance;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ResourceDiscoveryLinux implements AppgatewayTaskExecutor {

	private static final Logger LOGGER = Logger.getLogger(ResourceDiscoveryLinux.class.getName());

	@Override
	public void execute(AgRunnerTaskData resource) {
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		SshCliInstance.isInvokedFromAG = true;
		try {
			LinuxPasswordActions obj = new LinuxPasswordActions(requestData);
			response = obj.discoverResources();
			// The flags go onto the discovery result itself, which replaces the original output
			// JSON.
			response.put("workStatus", true);
			response.put("isErrorOrException", false);
		} catch (Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			// Re-reads the task's output JSON so the error keys never land on a partly updated
			// discovery result.
			response = resource.outputJson();
			response.put("workStatus", false);
			response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData", exception.getStackTrace());
			response.put("isErrorOrException", true);
		}
		finally {
			// Saves whichever object response ends up pointing at, success or error.
			resource.setOutputJson(response);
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
		return "ResourceDiscoveryLinux";
	}

}
