/*
 * Runs a Netscreen password reset as a gateway task: execute reads the request JSON from the task
 * data, hands it to BashCodePasswordResetActions, and records the outcome in the task's output
 * JSON. The response gets isResetDone and isErrorOrException on both the success and the failure
 * path, plus the exception message and stack trace when the reset throws.
 */
package com.adventnet.passtrix.spi.netscreen;

import com.adventnet.passtrix.actions.BashCodePasswordResetActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordResetNetscreen implements AppgatewayTaskExecutor
{
	private static final Logger LOGGER = Logger.getLogger(PasswordResetNetscreen.class.getName());
	
	@Override
	public void execute(AgRunnerTaskData resource)
	{
		LOGGER.log(Level.INFO, "came inside executable segments method for netScreen "+resource.workId());
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		// Stays false unless changePassword returns normally, so a thrown exception is reported as
		// isResetDone false.
		boolean isresetDone = false;
		boolean isError = false;
		try
		{
			BashCodePasswordResetActions bashCodePasswordResetActions=new BashCodePasswordResetActions(requestData);
			isresetDone = bashCodePasswordResetActions.changePassword();
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.INFO,"executable segments for password reset Netscreen failed! "+resource.workId());
			isError = true;
			response.put("isErrorOrException",isError);
			response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData", exception.getStackTrace());
		}
		finally
		{
			// Runs on both paths and rewrites the error flag with the same value the catch block
			// put.
			response.put("isErrorOrException", isError);
			response.put("isResetDone", isresetDone);
		}		
	}

	@Override
	public boolean preProcessData(AgRunnerTaskData resource)
	{
		// Returns false without reading the resource.
		return false;
	}

	@Override
	public Integer taskTypeGroup()
	{
		return 3;
	}

	@Override
	public String taskTypeName()
	{
		return "NetscreenPasswordReset";
	}

}
