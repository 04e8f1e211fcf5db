/*
 * Verifies a password by passing the task's input JSON to
 * BashCodePasswordResetActions.verifyPassword and writing the returned sync status and an error
 * flag to the output JSON.
 */
package com.adventnet.passtrix.spi.hpilo;

import com.adventnet.passtrix.actions.BashCodePasswordResetActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordVerifyHpilo implements AppgatewayTaskExecutor {
	

    // For logging
    private static final Logger LOGGER = Logger.getLogger(PasswordVerifyHpilo.class.getName());

	@Override
	public void execute(AgRunnerTaskData resource) {
		LOGGER.log(Level.FINEST, "executing password verify for Hpilo...");
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		// Kept when the constructor or verifyPassword throws, so only isErrorOrException tells
		// that case apart from a returned status.
		int syncStatus = 2;
		boolean isError = false;
		try
	    {
		      BashCodePasswordResetActions actionObj = new BashCodePasswordResetActions(requestData);
		      syncStatus = actionObj.verifyPassword();
	    } 
		catch(Exception exception) {
	      // The message is logged at INFO, and the full stack trace only at FINEST.
	      LOGGER.log(Level.INFO, exception.getMessage());
	      LOGGER.log(Level.FINEST, exception.getMessage(), exception);
	      isError = true;
	      response.put("EXCEPTION_NAME", exception.getMessage());
	      response.put("errorData", exception.getStackTrace());
	    } finally {
	      // Written in finally, so every run leaves both keys in the response.
	      response.put("isErrorOrException", isError);
	      response.put("syncStatus", syncStatus);
	    }
	}
	
	@Override
	public boolean preProcessData(AgRunnerTaskData resource) {
		return false;
	}
	
	@Override
	public Integer taskTypeGroup() {
		// taskTypeGroup returns 2 here, as in the other verify executors, while the reset
		// executors return 3.
		return 2;
	}
	
	@Override
	public String taskTypeName() {
		return "HPiloPasswordVerify";
	}


}
