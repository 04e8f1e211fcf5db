/*
 * Runs an AS400 password reset as an app-gateway task. execute builds AS400PasswordActions from
 * the task's input JSON, calls changePassword, and writes isResetDone and isErrorOrException into
 * the task's output JSON; a thrown exception is logged and its message and stack trace are added
 * under EXCEPTION_NAME and errorData. The other three methods return fixed values: no
 * pre-processing, group 3 and the task name.
 */
package com.adventnet.passtrix.spi.as400;

import com.adventnet.passtrix.actions.AS400PasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Task Executor class for AS400 password reset.
 * 
 */
public class PasswordResetAS400 implements AppgatewayTaskExecutor {

	private static final Logger LOGGER = Logger.getLogger(PasswordResetAS400.class.getName());

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.adventnet.taskexecutor.AppgatewayTaskExecutor#execute(com.adventnet
	 * .taskexecutor.AgRunnerTaskData)
	 */
	public void execute(AgRunnerTaskData resource) {
		LOGGER.log(Level.INFO, "came inside executable segments method");
		final JSONObject requestData = resource.inputJson();
		
		final JSONObject response = resource.outputJson();
		boolean isresetDone=false;
		boolean  isError	= false;
		try
		{
			final AS400PasswordActions as400PasswordResetActions=new AS400PasswordActions(requestData);
			isresetDone=as400PasswordResetActions.changePassword();
			
		}
		catch(final Exception exception)
		{
			LOGGER.log(Level.INFO, "executable segments for password reset AS400 failed!");
			// The message goes to INFO while the full trace reaches only FINEST, so the trace
			// shows in logs only when that level is enabled.
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			isError = true; 
			response.put(
					"isErrorOrException", isError);
			// Stores the message text, not the class name; org.json's put drops the key when the
			// message is null.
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.adventnet.taskexecutor.AppgatewayTaskExecutor#preProcessData(com.adventnet
	 * .taskexecutor.AgRunnerTaskData)
	 */
	public boolean preProcessData(AgRunnerTaskData resource) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.adventnet.taskexecutor.AppgatewayTaskExecutor#taskTypeGroup()
	 */
	public Integer taskTypeGroup() {
		return 3;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.adventnet.taskexecutor.AppgatewayTaskExecutor#taskTypeName()
	 */
	public String taskTypeName() {
		return "AS400PasswordReset";
	}

}
