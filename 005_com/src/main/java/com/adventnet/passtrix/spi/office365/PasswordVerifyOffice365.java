/*
 * Checks an Office 365 account password as a gateway task. execute builds Office365PasswordActions
 * from the request JSON, calls verifyPassword, and stores the returned integer as syncStatus in
 * the output JSON. If construction or verification throws, the catch records the exception message
 * and stack trace and sets isErrorOrException. The finally block then writes syncStatus and the
 * flag in either case.
 */
package com.adventnet.passtrix.spi.office365;

import com.adventnet.passtrix.actions.Office365PasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordVerifyOffice365  implements AppgatewayTaskExecutor
{
	private static final Logger LOGGER = Logger.getLogger(PasswordVerifyOffice365.class.getName());
	
	@Override
	public void execute(AgRunnerTaskData resource)
	{
		LOGGER.log(Level.FINEST,"executing Office365 password verify .. "+resource.workId());
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		// Default 2 is what the response carries when verifyPassword throws before returning.
		int syncStatus=2;
		boolean isError=false;
		try {
				Office365PasswordActions actionObj = new Office365PasswordActions(requestData);
				syncStatus=actionObj.verifyPassword();
			}catch (Exception exception) 
			{
				LOGGER.log(Level.INFO,"Office365 password verify failed.. "+resource.workId());
				LOGGER.log(Level.INFO,exception.getMessage());
				LOGGER.log(Level.FINEST, exception.getMessage(), exception);
				isError=true;
				response.put("EXCEPTION_NAME", exception.getMessage());
				response.put("errorData", exception.getStackTrace());
			}
			finally{
				// Runs after either path, so isErrorOrException and syncStatus are both present in
				// every response.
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
		// Returns group 2, as the verify executors do, while the reset executors return 3.
		return 2;
	}

	@Override
	public String taskTypeName()
	{
		return "PasswordVerifyOffice365";
	}

}
