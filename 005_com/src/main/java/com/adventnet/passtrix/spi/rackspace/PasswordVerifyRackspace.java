/*
 * Checks a Rackspace account password as a gateway task. execute builds RackspacePasswordActions
 * from the request JSON, calls verifyPassword, and writes the returned integer as syncStatus into
 * the output JSON. A thrown exception adds the message and stack trace and sets
 * isErrorOrException. The finally block writes syncStatus and the flag on both paths.
 */
package com.adventnet.passtrix.spi.rackspace;

import com.adventnet.passtrix.actions.RackspacePasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordVerifyRackspace  implements AppgatewayTaskExecutor
{
	private static final Logger LOGGER = Logger.getLogger(PasswordVerifyRackspace.class.getName());
	
	@Override
	public void execute(AgRunnerTaskData resource)
	{
		LOGGER.log(Level.FINEST,"executing password verify for rackpace ");
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		// Left at 2 when verifyPassword throws, so an error response carries 2.
		int syncStatus=2;
		boolean isError=false;
		try {
				RackspacePasswordActions rackspacePasswordActions = new RackspacePasswordActions(requestData);
				syncStatus = rackspacePasswordActions.verifyPassword();
				}catch (Exception exception) 
				{
					LOGGER.log(Level.INFO,exception.getMessage());
					LOGGER.log(Level.FINEST, exception.getMessage(), exception);
					isError=true;
					response.put("EXCEPTION_NAME", exception.getMessage());
					response.put("errorData", exception.getStackTrace());
				}
				finally{
					// Runs on both paths, so every response has isErrorOrException and syncStatus.
					response.put("isErrorOrException", isError);
					response.put("syncStatus", syncStatus);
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
		return 2;
	}

	@Override
	public String taskTypeName()
	{
		// The returned name also uses a capital S in RackSpace, unlike the class name.
		return "PasswordVerifyRackSpace";
	}

}
