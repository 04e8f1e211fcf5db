/*
 * Changes a Windows domain account password as a gateway task. execute hands the input JSON and
 * the task's output object to resetRemotePassword, which calls changePassword and writes
 * isErrorOrException, isResetDone and accountPrincipalName into that output object in place.
 */
package com.adventnet.passtrix.spi.windowsDomain;

import com.adventnet.passtrix.actions.WindowsDomainPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordResetWindowsDomain implements AppgatewayTaskExecutor{

	private static final Logger LOGGER = Logger.getLogger(PasswordResetWindowsDomain.class.getName());

	@Override
	public void execute(AgRunnerTaskData resource) {
		LOGGER.log(java.util.logging.Level.INFO, "Entering executable segments method");
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		resetRemotePassword(requestData, response);

	}

	/**
	 * Mutates response rather than returning a value; the caller's output object is the one that
	 * carries the outcome.
	 */
	private void resetRemotePassword(JSONObject requestData,JSONObject response) {
		boolean isresetDone = false, isError = false;
		// Stays the empty string whenever the principal name could not be read, including every
		// failed run.
		String accPrincipalName="";
		LOGGER.log(java.util.logging.Level.FINEST, "Password reset triggered for WindowsDomain...");

		try {
			WindowsDomainPasswordActions actionObj = new WindowsDomainPasswordActions(requestData);
			JSONObject result = actionObj.changePassword();
			isresetDone = result.getBoolean("isResetDone");
			// If getBoolean has already succeeded and this getString throws on a missing key, the
			// response ends up with isResetDone true alongside isErrorOrException true.
			accPrincipalName=result.getString("accountPrincipalName");
		} catch (Exception exception) {
			LOGGER.log(java.util.logging.Level.INFO, "executable segments for password reset WindowsDomain failed!");
			isError = true;
			response.put("isErrorOrException", isError);
			response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData", exception.getStackTrace());
			// The finally block still executes after this return and overwrites isErrorOrException
			// with the same true value.
			return;
		} finally {
			response.put("isErrorOrException", isError);
			response.put("isResetDone", isresetDone);
			response.put("accountPrincipalName",accPrincipalName);
		}
	}

	@Override
	public boolean preProcessData(AgRunnerTaskData resource) {
		return true;
	}

	@Override
	public String taskTypeName() {
		return "WindowsDomainPasswordReset";
	}

	@Override
	public Integer taskTypeGroup() {
		return 3;
	}

}
