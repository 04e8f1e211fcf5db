/*
 * Runs app-pool account discovery as a gateway task: the input JSON configures a
 * WindowsDomainPasswordActions, and its fetched result becomes the task output with workStatus
 * true. Any exception instead fills the task's original output object with the error fields and
 * workStatus false.
 */
package com.adventnet.passtrix.spi.windowsDomain;

import com.adventnet.passtrix.actions.WindowsDomainPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;
import com.adventnet.taskexecutor.model.TaskResultDO;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AppPoolAccountDiscovery implements AppgatewayTaskExecutor {
	private static final Logger LOGGER = Logger.getLogger(AppPoolAccountDiscovery.class.getName());

	@Override
	public void execute(AgRunnerTaskData resource) {

		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		try {

			WindowsDomainPasswordActions actionObj = new WindowsDomainPasswordActions(
					requestData);
			// On success the returned object replaces the task's output object, so keys already
			// present in the old one are not carried over.
			response = actionObj.fetchAppPoolAccounts();
			response.put("workStatus", true);

		} catch (Exception exception) {
			// Going back to the original output object drops anything the action returned before
			// it failed.
			response = resource.outputJson();
			response.put("workStatus", false);
			response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData", exception.getStackTrace());
			response.put("isErrorOrException", true);
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);

		} finally {
			// Runs on both paths, so the task output is always whichever object response points to
			// last.
			resource.setOutputJson(response);
		}
	}

	@Override
	public boolean preProcessData(AgRunnerTaskData resource) {
		return true;
	}

	@Override
	public String taskTypeName() {
		return "AppPoolAccountDiscovery";
	}

	@Override
	public Integer taskTypeGroup() {
		return 1;
	}

	@Override
	public TaskResultDO buildResultForPostRequest(JSONObject resultObject, JSONObject tempObject) {
		return AppgatewayTaskExecutor.super.buildResultForPostRequest(resultObject, tempObject);
	}
}
