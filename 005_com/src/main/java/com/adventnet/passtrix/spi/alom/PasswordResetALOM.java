/*
 * Runs an ALOM password reset as an app-gateway task: execute hands the task's input JSON to
 * BashCodePasswordResetActions, calls changePassword, and records the outcome in the task's output
 * JSON under isResetDone and isErrorOrException, adding exception details when the action throws.
 */
package com.adventnet.passtrix.spi.alom;

import com.adventnet.passtrix.actions.BashCodePasswordResetActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordResetALOM implements AppgatewayTaskExecutor {
	
	private static final Logger LOGGER = Logger.getLogger(PasswordResetALOM.class.getName());

	
	public void execute(AgRunnerTaskData resource) {
		LOGGER.log(Level.INFO, "came inside executable segments method");
		final JSONObject requestData = resource.inputJson();
		
		final JSONObject response = resource.outputJson();
		boolean isresetDone=false;
		boolean  isError	= false;
		try
		{
			final BashCodePasswordResetActions bashCodePasswordResetActions=new BashCodePasswordResetActions(requestData);
			// isresetDone keeps its false default when the constructor or changePassword throws,
			// so every failure path reports no reset.
			isresetDone=bashCodePasswordResetActions.changePassword();
			
		}
		catch(final Exception exception)
		{
			LOGGER.log(Level.INFO, "executable segments for password reset Alom failed!");
			isError = true; 
			response.put(
					"isErrorOrException", isError);
			response.put("EXCEPTION_NAME",
					exception.getMessage());
			response.put("errorData",
					exception.getStackTrace());
		}
		finally
		{
			// Written again after the catch so the flag is present on success too; this block also
			// runs when a non-Exception throwable escapes.
			response.put("isErrorOrException", isError);
			response.put("isResetDone",isresetDone);
		}
		

	
	}

	
	public boolean preProcessData(AgRunnerTaskData resource) {
		return false;
	}

	
	public Integer taskTypeGroup() {
		return 3;
	}

	
	public String taskTypeName() {
		return "AlomPasswordReset";
	}

}
