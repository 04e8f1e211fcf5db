/*
 * Discovers accounts on a Linux host as a gateway task. execute sets the shared SSH flag and asks
 * LinuxPasswordActions.discoverAccounts for a JSON result. It stores that object back as the
 * task's output, or an error object if discovery throws.
 */
package com.adventnet.passtrix.spi.linux;

import com.adventnet.passtrix.actions.LinuxPasswordActions;
import com.adventnet.passtrix.utils.ssh.SshCliInstance;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;
import com.adventnet.taskexecutor.model.TaskResultDO;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AccountDiscoveryLinux implements AppgatewayTaskExecutor {
	private static final Logger LOGGER = Logger.getLogger(AccountDiscoveryLinux.class.getName());

	@Override
	public String taskTypeName() {
		return "AccountDiscoveryLinux";
	}

	@Override
	public Integer taskTypeGroup() {
		return 1;
	}

	@Override
	public boolean preProcessData(AgRunnerTaskData resource) {
		// Returns true; among the executors here only this one and PasswordResetLinux do so.
		return true;
	}

	@Override
	public void execute(AgRunnerTaskData resource) {
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		// Static flag on SshCliInstance shared by the Linux executors; it is set to true here and
		// left so.
		SshCliInstance.isInvokedFromAG = true;
		try {
			LinuxPasswordActions obj = new LinuxPasswordActions(requestData);
			// On success the returned object replaces the output JSON wholesale, and no workStatus
			// or isErrorOrException keys are added here.
			response = obj.discoverAccounts();
		} catch (Exception exception) {
			response = resource.outputJson();
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			response.put("workStatus", false);
			response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData", exception.getStackTrace());
			response.put("isErrorOrException", true);
		}
		finally {
			// Stores whichever object response points at last: the discovery result or the error
			// object.
			resource.setOutputJson(response);
		}

	}

	@Override
	public TaskResultDO buildResultForPostRequest(JSONObject resultObject, JSONObject tempObject) {
		// Delegates to the interface default, so behaviour matches not overriding it.
		return AppgatewayTaskExecutor.super.buildResultForPostRequest(resultObject, tempObject);
	}

}
