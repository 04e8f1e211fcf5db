/*
 * Performs a password reset through GoogleAppsPasswordActions, passing the task's input JSON
 * unchanged and writing the boolean outcome and an error flag into the task's output JSON. Unlike
 * PasswordResetEsxi, it has no protocol branch.
 */
package com.adventnet.passtrix.spi.gapps;

import com.adventnet.passtrix.actions.GoogleAppsPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * An Implementation class for performing tasks in Applications Gateway 
 */
public class PasswordResetGapps implements AppgatewayTaskExecutor {
	
    // For logging
    private static final Logger LOGGER = Logger.getLogger(PasswordResetGapps.class.getName());
    
	@Override
	public void execute(AgRunnerTaskData resource) {
	    LOGGER.log(Level.INFO, "came inside executable segments method");
	    JSONObject requestData = resource.inputJson();
	    JSONObject response = resource.outputJson();
	    boolean isresetDone = false;
	    boolean isError = false;
	    try
	    {
	      
	    	GoogleAppsPasswordActions googleAppsPasswordActions = new GoogleAppsPasswordActions(requestData);
		    // A false return with no exception gives isResetDone false and isErrorOrException
		    // false, which differs from the thrown case, where the flag and EXCEPTION_NAME are
		    // both set.
		    isresetDone = googleAppsPasswordActions.changePassword();
	    }
	    catch (Exception exception)
	    {
	      LOGGER.log(Level.INFO, "executable segments for password reset Gapps failed!");
	      LOGGER.log(Level.INFO, exception.getMessage());
	      // Only the message goes out at INFO; the stack trace is logged at FINEST alone.
	      LOGGER.log(Level.FINEST, exception.getMessage(), exception);
	      isError = true;
	      response.put("isErrorOrException", isError);
	      response.put("EXCEPTION_NAME", exception.getMessage());
	      response.put("errorData", exception.getStackTrace());
	    }
	    finally
	    {
	      // Runs on every path, so the response always has both keys.
	      response.put("isErrorOrException", isError);
	      response.put("isResetDone", isresetDone);
	    }
	}
	
	@Override
	public boolean preProcessData(AgRunnerTaskData resource) {
		return false;
	}
	
	@Override
	public Integer taskTypeGroup() {
		return 3;
	}
	
	@Override
	public String taskTypeName() {
		return "PasswordVerifyGapps";
	}
	

}
