/*
 * Changes a Salesforce password as a gateway task. It hands the whole request JSON to
 * SalesForcePasswordActions, and the boolean from changePassword becomes isResetDone in the
 * output. On an exception it logs the message, puts the message and stack trace into the output,
 * and leaves isResetDone false. The finally block always writes both result flags.
 */
package com.adventnet.passtrix.spi.salesforce;

import com.adventnet.passtrix.actions.SalesForcePasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordResetSalesForce implements AppgatewayTaskExecutor {

	private static final Logger LOGGER = Logger.getLogger(PasswordResetSalesForce.class.getName());

	@Override
	public void execute(AgRunnerTaskData resource) {
		LOGGER.log(Level.INFO,"came inside executable segments method of salesforce password reset");
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		// Stays false unless changePassword returns normally with true.
		boolean isresetDone = false;
		boolean isError = false;
		try
		{
			SalesForcePasswordActions salesForcePasswordActions = new SalesForcePasswordActions(requestData);
			isresetDone = salesForcePasswordActions.changePassword();
		}catch(Exception exception) {
			LOGGER.log(Level.INFO,"executable segments for password reset SalesForce failed!");
			LOGGER.log(Level.INFO,exception.getMessage());
			LOGGER.log(Level.FINEST,exception.getMessage(),exception);
			isError = true;
			response.put("isErrorOrException", isError);
			response.put("EXCEPTION_NAME",exception.getMessage());
			response.put("errorData", exception.getStackTrace());
		}finally {
			// Written last, so this value is what the output keeps even though the catch block
			// also set it.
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
	public Integer taskTypeGroup() {

		// Same group number as the custom reset listener task.
		return 3;
	}

	@Override
	public String taskTypeName() {

		return "PasswordResetSalesForce";
	}
}
