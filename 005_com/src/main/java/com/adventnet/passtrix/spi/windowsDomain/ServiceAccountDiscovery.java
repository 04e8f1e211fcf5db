/*
 * Runs service-account discovery as a gateway task, using fetchServiceAccounts on a
 * WindowsDomainPasswordActions built from the input JSON. The object it returns becomes the task
 * output with workStatus true; if anything throws, the original output object is filled with the
 * error fields and workStatus false.
 */
package com.adventnet.passtrix.spi.windowsDomain;

import com.adventnet.passtrix.actions.WindowsDomainPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;
import com.adventnet.taskexecutor.model.TaskResultDO;

import java.util.logging.Logger;

import org.json.JSONObject;

public class ServiceAccountDiscovery implements AppgatewayTaskExecutor {
	private static final Logger LOGGER = Logger.getLogger(ServiceAccountDiscovery.class.getName());

	@Override
	public void execute(AgRunnerTaskData resource) {

		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		try {

			WindowsDomainPasswordActions actionObj = new WindowsDomainPasswordActions(
					requestData);
			// The fetched object replaces response entirely, so earlier content of the task output
			// is dropped on success.
			response = actionObj.fetchServiceAccounts();
			response.put("workStatus", true);

		} catch (Exception exception) {
			// Switching back to the original output object ensures the error fields are not added
			// to a partial action result.
			response = resource.outputJson();
			response.put("workStatus", false);
			response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData", exception.getStackTrace());
			response.put("isErrorOrException", true);
			LOGGER.log(java.util.logging.Level.INFO, exception.getMessage());
			LOGGER.log(java.util.logging.Level.FINEST, exception.getMessage(), exception);

		} finally {
			// Always runs, so setOutputJson receives whichever object response holds at the end.
			resource.setOutputJson(response);
		}
	}

	@Override
	public boolean preProcessData(AgRunnerTaskData resource) {
		return true;
	}

	@Override
	public String taskTypeName() {
		return "ServiceAccountDiscovery";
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
