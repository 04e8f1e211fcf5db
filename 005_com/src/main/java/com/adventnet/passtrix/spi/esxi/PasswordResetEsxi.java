/*
 * Resets a password for a target by choosing between two action classes: a protocol of "api" goes
 * to EsxiPasswordActions, and any other value goes to LinuxPasswordActions. Both receive the whole
 * input JSON, and their boolean result is written to the output JSON as isResetDone with an error
 * flag.
 */
package com.adventnet.passtrix.spi.esxi;

import com.adventnet.passtrix.actions.EsxiPasswordActions;
import com.adventnet.passtrix.actions.LinuxPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordResetEsxi implements AppgatewayTaskExecutor {
	
    // For logging
    private static final Logger LOGGER = Logger.getLogger(PasswordResetEsxi.class.getName());
    
	@Override
	public void execute(AgRunnerTaskData resource) {
	    LOGGER.log(Level.INFO, "came inside executable segments method");
	    JSONObject requestData = resource.inputJson();
	    JSONObject response = resource.outputJson();
	    boolean isresetDone = false;
	    boolean isError = false;
	    try
	    {
	      // getString throws when protocol is absent, so such a request lands in the catch block
	      // with isResetDone false; the verify executor uses optString instead and falls through
	      // to the Linux branch.
	      if("api".equals(requestData.getString("protocol"))){
	    	  EsxiPasswordActions esxiPasswordActions = new EsxiPasswordActions(requestData);
		      isresetDone = esxiPasswordActions.changePassword();
	      }
	      else
	      {
	    	  LinuxPasswordActions linuxPasswordActions = new LinuxPasswordActions(requestData);
		      isresetDone = linuxPasswordActions.changePassword();				
	      }
	      
	    }
	    catch (Exception exception)
	    {
	      LOGGER.log(Level.INFO, "executable segments for password reset HPIlo failed!");
	      LOGGER.log(Level.INFO, exception.getMessage());
	      LOGGER.log(Level.FINEST, exception.getMessage(), exception);
	      isError = true;
	      response.put("isErrorOrException", isError);
	      response.put("EXCEPTION_NAME", exception.getMessage());
	      response.put("errorData", exception.getStackTrace());
	    }
	    finally
	    {
	      // The finally block writes both keys on every path, so success, a false result and an
	      // exception all produce the same response shape.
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
		return "PasswordResetEsxi";
	}

}
