/*
 * Checks a Salesforce password as a gateway task. It passes the request JSON to
 * SalesForcePasswordActions and stores the integer from verifyPassword as syncStatus. If an
 * exception is thrown, syncStatus keeps its starting value and the output gets the error message
 * and stack trace. The finally block always writes the error flag and the status.
 */
package com.adventnet.passtrix.spi.salesforce;

import com.adventnet.passtrix.actions.SalesForcePasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordVerifySalesForce implements AppgatewayTaskExecutor{

	private static final Logger LOGGER = Logger.getLogger(PasswordVerifySalesForce.class.getName());

	@Override
	public void execute(AgRunnerTaskData resource) {

		LOGGER.log(Level.FINEST,"executing salesforce password verify...");
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		// Kept as the reported status whenever verifyPassword throws.
		int syncStatus = 2;
		boolean isError = false;
		try
		{
			SalesForcePasswordActions salesForcePasswordActions = new SalesForcePasswordActions(requestData);
			syncStatus = salesForcePasswordActions.verifyPassword();	
		}catch (Exception exception) {
			LOGGER.log(Level.INFO,exception.getMessage());
			LOGGER.log(Level.FINEST,exception.getMessage(),exception);
			isError=true;
			response.put("EXCEPTION_NAME",exception.getMessage());
			response.put("errorData", exception.getStackTrace());
		}finally {
			response.put("isErrorOrException", isError);
			response.put( "syncStatus", syncStatus);
		}
	}

	@Override
	public boolean preProcessData(AgRunnerTaskData resource) {

		return false;
	}

	@Override
	public Integer taskTypeGroup() {

		// Group 2, unlike the two reset tasks, which return 3.
		return 2;
	}

	@Override
	public String taskTypeName() {

		return "PasswordVerifySalesForce";
	}

}
