/*
 * Runs an HP ProCurve password reset as a gateway task. execute passes the input JSON to
 * BashCodePasswordResetActions and then records two things on the output JSON: whether
 * changePassword succeeded, and whether an exception occurred. The remaining methods return
 * constants that describe the task.
 */
package com.adventnet.passtrix.spi.hpprocurve;

import com.adventnet.passtrix.actions.BashCodePasswordResetActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordResetHPProcurve implements AppgatewayTaskExecutor
{
	
	private static final Logger LOGGER = Logger.getLogger(PasswordResetHPProcurve.class.getName());	
	@Override
	public void execute(AgRunnerTaskData resource) 
	{
		LOGGER.log(Level.INFO,"came inside executable segments method");
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
			// Both flags start false, so a thrown exception leaves isResetDone false and only
			// isErrorOrException true.
			boolean isresetDone = false;
			boolean isError = false;
			try {
				BashCodePasswordResetActions bashCodePasswordResetActions = new BashCodePasswordResetActions(requestData);
				isresetDone = bashCodePasswordResetActions.changePassword();
			
			} catch (Exception exception) {
				LOGGER.log(Level.INFO, "executable segments for password reset HPProcurve failed!");
				LOGGER.log(Level.INFO, exception.getMessage());
				LOGGER.log(Level.FINEST, exception.getMessage(), exception);
				isError = true;
				response.put("isErrorOrException", isError);
				// If getMessage returns null, org.json put removes EXCEPTION_NAME instead of
				// storing a null.
				response.put("EXCEPTION_NAME", exception.getMessage());
				response.put("errorData", exception.getStackTrace());
			}
			finally {
				// Runs after success and failure alike, so both keys are always present; it
				// rewrites the catch block's isErrorOrException with the same value.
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
		return "HPProcurvePasswordReset";
	}


}
