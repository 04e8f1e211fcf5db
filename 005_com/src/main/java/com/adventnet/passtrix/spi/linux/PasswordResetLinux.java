/*
 * Changes a user password on a Linux host as a gateway task. execute sets the shared SSH flag,
 * then resetRemotePasswordForLinux builds LinuxPasswordActions from the input JSON. It calls
 * changePassword and writes the outcome and an error flag into the output JSON.
 */
package com.adventnet.passtrix.spi.linux;

import com.adventnet.passtrix.actions.LinuxPasswordActions;
import com.adventnet.passtrix.utils.ssh.SshCliInstance;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordResetLinux implements AppgatewayTaskExecutor {

	private static final Logger LOGGER = Logger.getLogger(PasswordResetLinux.class.getName());

	@Override
	public String taskTypeName() {
		return "PasswordResetLinux";
	}

	@Override
	public Integer taskTypeGroup() {
		return 3;
	}

	@Override
	public boolean preProcessData(AgRunnerTaskData resource) {
		// Returns true, as only AccountDiscoveryLinux also does among these executors.
		return true;
	}

	@Override
	public void execute(AgRunnerTaskData resource) {
		LOGGER.log(Level.INFO, "Entering executable segments method");
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		// Static SshCliInstance flag, set before any SSH work begins and left true afterwards.
		SshCliInstance.isInvokedFromAG = true;
		resetRemotePasswordForLinux(requestData, response);
	}

	/**
	 * Fills the response object it is given rather than returning one, so the task's output JSON
	 * is updated in place.
	 */
	private void resetRemotePasswordForLinux(JSONObject requestData, JSONObject response) {
		boolean isresetDone = false;
		boolean isError = false;
		LOGGER.log(Level.INFO,"Password reset triggered for linux");
		try {
			LinuxPasswordActions obj = new LinuxPasswordActions(requestData);
			// Any exception from construction or changePassword leaves isresetDone false.
			isresetDone = obj.changePassword();
		} catch (Exception exception) {
			LOGGER.log(Level.INFO, "executable segments for password reset Linux failed!");
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			isError = true;
			response.put("isErrorOrException", isError);
			response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData", exception.getStackTrace());
		}
		finally {
			// Runs on every path, so both keys are always written, the flag overwriting the catch
			// block's put.
			response.put("isErrorOrException", isError);
			response.put("isResetDone", isresetDone);
		}
	}

}
