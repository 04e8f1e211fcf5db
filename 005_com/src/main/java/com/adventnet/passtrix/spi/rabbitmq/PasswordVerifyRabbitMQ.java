/*
 * Checks a RabbitMQ user password as a gateway task. execute builds RabbitMQPasswordActions from
 * the request JSON, calls verifyPassword, and writes the returned integer as syncStatus into the
 * output JSON. If either step throws, the catch adds the exception message and stack trace and
 * sets isErrorOrException. The finally block records syncStatus and the flag on both paths.
 */
package com.adventnet.passtrix.spi.rabbitmq;

import com.adventnet.passtrix.actions.RabbitMQPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordVerifyRabbitMQ  implements AppgatewayTaskExecutor
{
	private static final Logger LOGGER = Logger.getLogger(PasswordVerifyRabbitMQ.class.getName());
	
	@Override
	public void execute(AgRunnerTaskData resource)
	{
		LOGGER.log(Level.FINEST,"executing rabbitMQ password verify .. "+resource.workId());
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		// Stays 2 when verifyPassword throws, so an error response reports 2.
		int syncStatus=2;
		boolean isError=false;
		try {
				RabbitMQPasswordActions actionObj = new RabbitMQPasswordActions(requestData);
				syncStatus=actionObj.verifyPassword();
			}catch (Exception exception) 
			{
				LOGGER.log(Level.INFO,"rabbitMQ password verify failed.. "+resource.workId());
				LOGGER.log(Level.INFO,exception.getMessage());
				// The stack trace reaches the log only at FINEST level, and INFO shows just the
				// message.
				LOGGER.log(Level.FINEST, exception.getMessage(), exception);
				isError=true;
				response.put("EXCEPTION_NAME", exception.getMessage());
				response.put("errorData", exception.getStackTrace());
			}
			finally{
				// Both keys are written whether the verify returned or threw.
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
		// Returns group 2, as the verify executors do, while the reset executors use 3.
		return 2;
	}

	@Override
	public String taskTypeName()
	{
		return "PasswordVerifyRabbitMQ";
	}

}
