/*
 * Checks whether a target's stored password is still in sync, using
 * EsxiPasswordActions.verifyPassword when protocol is "api" and
 * LinuxPasswordActions.isPasswordInSync otherwise, and returns the status through the output JSON.
 */
package com.adventnet.passtrix.spi.esxi;

import com.adventnet.passtrix.actions.EsxiPasswordActions;
import com.adventnet.passtrix.actions.LinuxPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordVerifyEsxi implements AppgatewayTaskExecutor {
	

    // For logging
    private static final Logger LOGGER = Logger.getLogger(PasswordVerifyEsxi.class.getName());

	@Override
	public void execute(AgRunnerTaskData resource) 
	{
		JSONObject requestData = resource.inputJson();
		
		JSONObject response = resource.outputJson();
		
		// This initial value is kept when either action throws; isErrorOrException separates that
		// case from a returned status.
		int syncStatus = 2;
		boolean isError = false;
		try
	    {
		      // optString does not throw on a missing protocol, so such requests take the
		      // LinuxPasswordActions branch rather than failing.
		      if("api".equals(requestData.optString("protocol")))
		      {
		    	  EsxiPasswordActions actionObj = new EsxiPasswordActions(requestData);
		          syncStatus = actionObj.verifyPassword();
		      }
		      else
		      {
		    	  LinuxPasswordActions actionobj = new LinuxPasswordActions(requestData);
				  syncStatus = actionobj.isPasswordInSync();				
		      }
	    } 
		catch(Exception exception) 
		{
	      LOGGER.log(Level.INFO, exception.getMessage());
	      LOGGER.log(Level.FINEST, exception.getMessage(), exception);
	      isError = true;
	      // Holds the message only; org.json drops the key when the message is null.
	      response.put("EXCEPTION_NAME", exception.getMessage());
	      response.put("errorData", exception.getStackTrace());
	    } 
		finally 
		{
	      // Written in finally, so both keys are present after success or a caught exception.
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
	public String taskTypeName() {
		return "PasswordVerifyEsxi";
	}


}
