/*
 * Resets a password by passing the task's input JSON to BashCodePasswordResetActions and recording
 * its boolean result as isResetDone in the output JSON, together with whether an exception
 * occurred.
 */
package com.adventnet.passtrix.spi.hpilo;

import com.adventnet.passtrix.actions.BashCodePasswordResetActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * An Implementation class for performing tasks in Applications Gateway 
 */
public class PasswordResetHPIlo implements AppgatewayTaskExecutor {
	
    // For logging
    private static final Logger LOGGER = Logger.getLogger(PasswordResetHPIlo.class.getName());
    
	@Override
	public void execute(AgRunnerTaskData resource) {
	    LOGGER.log(Level.FINEST, "came inside executable segments method");
	    JSONObject requestData = resource.inputJson();
	    JSONObject response = resource.outputJson();
	    boolean isresetDone = false;
	    boolean isError = false;
	    try
	    {
	      // Construction sits inside the try, so if the constructor throws, that is reported the
	      // same way as a failed changePassword call.
	      BashCodePasswordResetActions bashCodePasswordResetActions = new BashCodePasswordResetActions(requestData);
	      isresetDone = bashCodePasswordResetActions.changePassword();
	    }
	    catch (Exception exception)
	    {
	      LOGGER.log(Level.INFO, "executable segments for password reset HPIlo failed!");
	      LOGGER.log(Level.INFO, exception.getMessage());
	      LOGGER.log(Level.FINEST, exception.getMessage(), exception);
	      isError = true;
	      response.put("isErrorOrException", isError);
	      // Stores the exception message; with org.json a null message removes the key, so readers
	      // should treat EXCEPTION_NAME as optional.
	      response.put("EXCEPTION_NAME", exception.getMessage());
	      response.put("errorData", exception.getStackTrace());
	    }
	    finally
	    {
	      // Both keys are written whatever happened, so isResetDone is false whenever an exception
	      // was caught.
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
		return "HpiloPasswordReset";
	}
	

}
