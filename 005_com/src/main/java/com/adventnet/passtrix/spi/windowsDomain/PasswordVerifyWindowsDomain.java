/*
 * Checks whether a Windows domain password is in sync as a gateway task. execute passes the input
 * and output JSON to verifyPassword, which stores the value from isPasswordInSync under syncStatus
 * together with isErrorOrException in the output object.
 */
package com.adventnet.passtrix.spi.windowsDomain;

import com.adventnet.passtrix.actions.WindowsDomainPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordVerifyWindowsDomain implements AppgatewayTaskExecutor {
	private static final Logger LOGGER = Logger.getLogger(PasswordVerifyWindowsDomain.class.getName());

	@Override
	public void execute(AgRunnerTaskData resource) {
		LOGGER.log(java.util.logging.Level.INFO, "came inside executable segments method");
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		verifyPassword(requestData, response);
	}

	private void verifyPassword(JSONObject requestData, JSONObject response) {
		// Because the assignment below is skipped on an exception, 2 is the syncStatus reported
		// whenever isPasswordInSync throws.
		int syncStatus = 2;
		boolean isError = false;
		try {
			WindowsDomainPasswordActions actionObj = new WindowsDomainPasswordActions(requestData);
			syncStatus = actionObj.isPasswordInSync();
		} catch (Exception exception) {

			isError = true;
			response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData", exception.getStackTrace());
			// The finally block runs after this return and adds isErrorOrException true and
			// syncStatus 2.
			return;
		} finally {
			response.put("isErrorOrException", isError);
			response.put("syncStatus", syncStatus);
		}
	}

	@Override
	public boolean preProcessData(AgRunnerTaskData resource) {
		// Returns false, while every other executor in this package returns true here.
		return false;
	}

	@Override
	public String taskTypeName() {
		return "WindowsDomainPasswordVerify";
	}

	@Override
	public Integer taskTypeGroup() {
		return 2;
	}
}
