/*
 * Resets an AWS IAM password for an app-gateway task: execute passes the input JSON to
 * AWSIamPasswordActions, calls changePassword, and records isResetDone and isErrorOrException in
 * the output JSON, plus the exception message and stack trace when the action throws.
 */
package com.adventnet.passtrix.spi.aws;

import com.adventnet.passtrix.actions.AWSIamPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordResetAwsIam implements AppgatewayTaskExecutor {

	private static final Logger LOGGER = Logger.getLogger(PasswordResetAwsIam.class.getName());

	
	public void execute(AgRunnerTaskData resource) {
		LOGGER.log(Level.INFO, "came inside executable segments method");
		final JSONObject requestData = resource.inputJson();
		final JSONObject response = resource.outputJson();
		boolean isresetDone=false;
		boolean  isError	= false;
		try
		{
			final AWSIamPasswordActions awsIamPasswordResetActions=new AWSIamPasswordActions(requestData);
			// Any exception from construction or from changePassword leaves isresetDone false.
			isresetDone=awsIamPasswordResetActions.changePassword();
		}
		catch(final Exception exception)
		{
			LOGGER.log(Level.INFO, "executable segments for password reset AwsIam failed!");
			LOGGER.log(Level.INFO,exception.getMessage());
			LOGGER.log(Level.FINEST,exception.getMessage(), exception);
			isError = true; 
			response.put(
					"isErrorOrException", isError);
			response.put("EXCEPTION_NAME",
					exception.getMessage());
			response.put("errorData",
					exception.getStackTrace());
		}
		finally
		{
			response.put("isErrorOrException", isError);
			response.put("isResetDone",isresetDone);
		}
		
		
		
		
	}

	 public boolean preProcessData(AgRunnerTaskData resource) {
	        return false;
	    }
	
	
	public Integer taskTypeGroup() {
		// Group 3, the same value every reset executor here returns.
		return 3;
	}

	
	public String taskTypeName() {
		// The returned task type name equals the simple class name here.
		return "PasswordResetAwsIam";
	}

}
