/*
 * Runs scheduled-task discovery as a gateway task: fetchScheduledTasks on a
 * WindowsDomainPasswordActions built from the input JSON produces the object that becomes the task
 * output with workStatus true. On any exception the error is logged first, then the original
 * output object receives workStatus false and the error fields.
 */
package com.adventnet.passtrix.spi.windowsDomain;

import com.adventnet.passtrix.actions.WindowsDomainPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;
import com.adventnet.taskexecutor.model.TaskResultDO;

import java.util.logging.Logger;

import org.json.JSONObject;

public class ScheduledTasksDiscovery implements AppgatewayTaskExecutor{
	private static final Logger LOGGER = Logger.getLogger(ScheduledTasksDiscovery.class.getName());

	@Override
	public void execute(AgRunnerTaskData resource) {
		JSONObject requestData = resource.inputJson();
		JSONObject response =resource.outputJson();
		try {
			
			WindowsDomainPasswordActions actionObj = new WindowsDomainPasswordActions(
					requestData);
			// Replacing response means keys already in the task's output object are lost on
			// success.
			response = actionObj.fetchScheduledTasks();
			response.put("workStatus", true);
			
		} catch (Exception exception) {
			LOGGER.log(java.util.logging.Level.INFO, exception.getMessage());
			LOGGER.log(java.util.logging.Level.FINEST, exception.getMessage(), exception);
			// Returning to the original output object throws away anything the action produced
			// before failing.
			response =resource.outputJson();
			response.put("workStatus", false);
			response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData", exception.getStackTrace());
			response.put("isErrorOrException", true);
			
		}
		 finally {
				// Executes on success and failure alike, so the task output always tracks the last
				// object response refers to.
				resource.setOutputJson(response);
		}
	}
	


	@Override
	public boolean preProcessData(AgRunnerTaskData resource) {
		return true;
	}

	@Override
	public String taskTypeName() {
		return "ScheduledTasksAccountDiscovery";
	}

	@Override
	public Integer taskTypeGroup() {
		return 1;
	}

	@Override
	public TaskResultDO buildResultForPostRequest(JSONObject resultObject, JSONObject tempObject) {
		// Simply defers to the interface default implementation.
		return AppgatewayTaskExecutor.super.buildResultForPostRequest(resultObject, tempObject);
	}

}
