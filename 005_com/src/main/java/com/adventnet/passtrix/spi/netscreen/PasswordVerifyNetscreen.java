/*
 * Checks a stored password against a Netscreen device as a gateway task. execute passes the
 * request JSON to the static LinuxPasswordActions.verifyRemotePasswordForNonLinux and stores the
 * returned status as syncStatus in the output JSON. If construction or verification throws, the
 * catch adds the exception message and stack trace and raises isErrorOrException, and the finally
 * block writes syncStatus and the flag on both paths.
 */
package com.adventnet.passtrix.spi.netscreen;

import com.adventnet.passtrix.actions.LinuxPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordVerifyNetscreen  implements AppgatewayTaskExecutor
{
	private static final Logger LOGGER = Logger.getLogger(PasswordVerifyNetscreen.class.getName());
	
	@Override
	public void execute(AgRunnerTaskData resource)
	{
		LOGGER.log(Level.INFO, "came inside executable segments method in Netscreen");
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		// Starts at 2 and keeps that value when the verify call throws, so an error response
		// carries 2.
		int syncStatus = 2;
		boolean isError = false;
		try
		{
			LinuxPasswordActions linuxPasswordActions = new LinuxPasswordActions(requestData);
			// The static call reads requestData directly to get the status.
			syncStatus = LinuxPasswordActions.verifyRemotePasswordForNonLinux(requestData);
		}
		catch(Exception exception)
		{
			LOGGER.log(Level.INFO, "came inside executable segments method in Netscreen");
			LOGGER.log(Level.INFO,exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			isError = true;
			response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData", exception.getStackTrace());
		}
		finally
		{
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
		// The reset executor in this package returns 3 here, while this verify executor returns 2.
		return 2;
	}

	@Override
	public String taskTypeName()
	{
		return "NetscreenPasswordVerify";
	}

}
