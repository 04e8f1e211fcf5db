/*
 * Resets a password through resetSchTasks as a gateway task, writing isErrorOrException,
 * isResetDone and the action's full result into the object from outputJson. That object is edited
 * in place and is not passed to setOutputJson.
 */
package com.adventnet.passtrix.spi.windowsDomain;

import com.adventnet.passtrix.actions.WindowsDomainPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SchTaskResetWindowsDomain implements AppgatewayTaskExecutor {

	private static final Logger LOGGER = Logger.getLogger(SchTaskResetWindowsDomain.class.getName());

	@Override
	public void execute(AgRunnerTaskData resource) {
		LOGGER.log(Level.INFO, "Entering executable segments method");
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();

		boolean isResetDone = false;
		boolean isError = false;
		// Remains an empty object if resetSchTasks throws; if only the isResetDone read fails, the
		// returned object is what gets reported.
		JSONObject result = new JSONObject();
		LOGGER.log(Level.INFO, "Password reset triggered windows");
		try {
			WindowsDomainPasswordActions actionObj = new WindowsDomainPasswordActions(requestData);
			result = actionObj.resetSchTasks();
			// getBoolean throws on a missing or non-boolean key, which turns an otherwise returned
			// result into an error run.
			isResetDone = result.getBoolean("isResetDone");
		} catch (Exception exception) {
			LOGGER.log(Level.INFO, "executable segments for password reset windows failed!");

			isError = true;
			response.put("isErrorOrException", isError);
			response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData", exception.getStackTrace());
			// finally still runs after this return and repeats the keys, with isError true and
			// isResetDone false.
			return;
		} finally {
			response.put("isErrorOrException", isError);
			response.put("isResetDone", isResetDone);
			response.put("result", result);
		}

	}

	@Override
	public boolean preProcessData(AgRunnerTaskData resource) {
		return true;
	}

	@Override
	public String taskTypeName() {
		return "SchTasksPasswordReset";
	}

	@Override
	public Integer taskTypeGroup() {
		return 3;
	}

}
