/*
 * Runs IIS web-config discovery as a gateway task: fetchIISWebConfig on a
 * WindowsDomainPasswordActions built from the input JSON yields the object that becomes the task
 * output, marked workStatus true. On any exception the original output object is used instead and
 * gets workStatus false plus the error fields.
 */
package com.adventnet.passtrix.spi.windowsDomain;

import com.adventnet.passtrix.actions.WindowsDomainPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;
import com.adventnet.taskexecutor.model.TaskResultDO;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IISWebConfigDiscovery implements AppgatewayTaskExecutor{
	private static final Logger LOGGER = Logger.getLogger(IISWebConfigDiscovery.class.getName());
	
	@Override
	public void execute(AgRunnerTaskData resource) {

		JSONObject requestData = resource.inputJson();
		JSONObject response =resource.outputJson();
		try {
			
			WindowsDomainPasswordActions actionObj = new WindowsDomainPasswordActions(
					requestData);
			// The action's object replaces response outright, so earlier keys in the task's output
			// do not survive a successful run.
			response = actionObj.fetchIISWebConfig();
			response.put("workStatus", true);
			
		} catch (Exception exception) {
			// Resetting here discards any partial object from the action before the error fields
			// are added.
			response =resource.outputJson();
			response.put("workStatus", false);
			response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData", exception.getStackTrace());
			response.put("isErrorOrException", true);
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			
		}
		 finally {
				 // Whether the try succeeded or not, the task output is set to the final response
				 // object.
				 resource.setOutputJson(response);
		}
	}			

	@Override
	public boolean preProcessData(AgRunnerTaskData resource) {
		return true;
	}

	@Override
	public String taskTypeName() {
		return "IISWebConfigAccountDiscovery";
	}

	@Override
	public Integer taskTypeGroup() {
		return 1;
	}

	@Override
	public TaskResultDO buildResultForPostRequest(JSONObject resultObject, JSONObject tempObject) {
		// Only delegates to the interface default, so the behaviour is the same as not overriding
		// it.
		return AppgatewayTaskExecutor.super.buildResultForPostRequest(resultObject, tempObject);
	}

}
