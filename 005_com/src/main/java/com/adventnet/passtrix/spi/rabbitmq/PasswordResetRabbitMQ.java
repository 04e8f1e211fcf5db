/*
 * Resets a RabbitMQ user password as a gateway task. execute builds RabbitMQPasswordActions from
 * the request JSON, runs changePassword, and puts isResetDone and isErrorOrException into the
 * task's output JSON. When the reset throws, the catch also adds the exception message and the
 * stack trace.
 */
package com.adventnet.passtrix.spi.rabbitmq;

import com.adventnet.passtrix.actions.RabbitMQPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordResetRabbitMQ implements AppgatewayTaskExecutor
{
	private static final Logger LOGGER = Logger.getLogger(PasswordResetRabbitMQ.class.getName());
	
	@Override
	public void execute(AgRunnerTaskData resource)
	{
		LOGGER.log(Level.INFO,"came inside executable segments method");
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		// Remains false if changePassword throws, so the response shows that no reset was done.
		boolean isresetDone = false;
		boolean isError = false;
		try
		{
			RabbitMQPasswordActions rabbitMQPasswordActions = new RabbitMQPasswordActions(requestData);
			isresetDone = rabbitMQPasswordActions.changePassword();
		}
		catch(Exception exception)
		{
			// Only the work id is logged here, not the exception message or trace.
			LOGGER.log(Level.INFO,"executable segments for password reset RabbitMQ failed! "+resource.workId());
			isError = true;
			response.put("isErrorOrException", isError);
			response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData", exception.getStackTrace());
		}
		finally
		{
			// The finally block sets both keys on both paths, replacing the flag the catch put
			// with the same value.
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
	public Integer taskTypeGroup()
	{
		return 3;
	}

	@Override
	public String taskTypeName()
	{
		// Returns a fixed name that matches the class name.
		return "PasswordResetRabbitMQ";
	}

}
