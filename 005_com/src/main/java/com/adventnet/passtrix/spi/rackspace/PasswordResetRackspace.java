/*
 * Resets a Rackspace account password as a gateway task. execute builds RackspacePasswordActions
 * from the request JSON, calls changePassword, and records isResetDone and isErrorOrException in
 * the task's output JSON. On an exception, the catch adds the message under EXCEPTION_NAME and the
 * stack trace under errorData. The finally block sets both flags in every case.
 */
package com.adventnet.passtrix.spi.rackspace;

import com.adventnet.passtrix.actions.RackspacePasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordResetRackspace implements AppgatewayTaskExecutor
{
	private static final Logger LOGGER = Logger.getLogger(PasswordResetRackspace.class.getName());
	
	@Override
	public void execute(AgRunnerTaskData resource)
	{
		LOGGER.log(Level.INFO,"came inside executable segments method for rackspace reset");
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		// Keeps false if changePassword throws, so the response reports no reset.
		boolean isresetDone = false;
		boolean isError = false;
		try
		{
			RackspacePasswordActions rackspacePasswordActions = new RackspacePasswordActions(requestData);
			isresetDone = rackspacePasswordActions.changePassword();
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.INFO,"executable segments for password reset Rackspace failed!");
			LOGGER.log(Level.INFO,exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			isError = true;
			response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData", exception.getStackTrace());
		}
		finally
		{
			// Unlike some sibling executors, the catch here does not set this key, so the flag is
			// put only once, in the finally block.
			response.put("isErrorOrException", isError);
			response.put("isResetDone", isresetDone);
		}		
	}

	@Override
	public boolean preProcessData(AgRunnerTaskData resource)
	{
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
		// The string spells RackSpace with a capital S, unlike the class name, so anything
		// matching on this name must use that exact spelling.
		return "PasswordResetRackSpace";
	}

}
