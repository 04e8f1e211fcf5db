/*
 * Resets an Office 365 account password as a gateway task. execute builds Office365PasswordActions
 * from the request JSON, calls changePassword, and writes isResetDone and isErrorOrException into
 * the task's output JSON on both paths. When the reset throws, the exception message goes under
 * EXCEPTION_NAME and the stack trace goes under errorData.
 */
package com.adventnet.passtrix.spi.office365;

import com.adventnet.passtrix.actions.Office365PasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordResetOffice365 implements AppgatewayTaskExecutor
{
	private static final Logger LOGGER = Logger.getLogger(PasswordResetOffice365.class.getName());

	@Override
	public void execute(AgRunnerTaskData resource)
	{
		LOGGER.log(Level.INFO,"came inside executable segments method in Office365");
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		// Keeps false when changePassword throws, so a failed call is reported as no reset.
		boolean isresetDone = false;
		boolean isError = false;
		try
		{
			Office365PasswordActions office365PasswordActions = new Office365PasswordActions(requestData);
			isresetDone = office365PasswordActions.changePassword();
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.INFO,"executable segments for password reset office365 failed!");
			LOGGER.log(Level.INFO,exception.getMessage());
			// The full stack trace is logged only at FINEST, while INFO gets just the message.
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			isError = true;
			response.put("isErrorOrException", isError);
			response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData", exception.getStackTrace());
		}
		finally
		{
			// Writes both flags whether or not the catch ran, so the response always holds these
			// two keys.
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
		// Returns a fixed name that matches the class name.
		return "PasswordResetOffice365";
	}

}
