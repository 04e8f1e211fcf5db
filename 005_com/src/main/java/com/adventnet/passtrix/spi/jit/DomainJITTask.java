/*
 * Grants just-in-time domain access as a gateway task. execute builds DomainJITActions from the
 * input JSON and runs executeNativeConnector. It copies the connector's nested result object, if
 * any, into the output JSON along with success and error flags.
 */
package com.adventnet.passtrix.spi.jit;

import com.adventnet.passtrix.actions.DomainJITActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DomainJITTask implements AppgatewayTaskExecutor {

	private static final Logger LOGGER = Logger.getLogger(DomainJITTask.class.getName());

	@Override
	public void execute(AgRunnerTaskData resource) {
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		boolean isError = false;
		boolean isJITAccessDone = false;
		try {
			LOGGER.log(Level.INFO, "came inside Domain JIT segments method");
			DomainJITActions jitActions = new DomainJITActions(requestData);
			JSONObject result = jitActions.executeNativeConnector();
			// A connector result without a result key adds nothing to the response, yet the task
			// is still marked done.
			if(result.has("result")) {
				response.put("result",result.getJSONObject("result"));
			}
			// Reached only when the connector returned without throwing, whatever its result
			// holds.
			isJITAccessDone = true;
		} catch (Throwable exception) {
			isError = true;
			response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData", exception.getStackTrace());
		} finally {
			response.put("isErrorOrException", isError);
			response.put("isJitAccessDone", isJITAccessDone);
		}
		LOGGER.log(Level.INFO, "Job Completed for Domain JIT segments method");
	}

	@Override
	public boolean preProcessData(AgRunnerTaskData resource) {
		return false;
	}

	@Override
	public Integer taskTypeGroup() {
		return 4;
	}

	@Override
	public String taskTypeName() {
		return "DomainJITTask";
	}

}
