/*
 * Checks an HP ProCurve device password as a gateway task. It passes the input JSON to the static
 * LinuxPasswordActions.verifyRemotePasswordForNonLinux and writes the returned integer status and
 * an error flag into the output JSON.
 */
package com.adventnet.passtrix.spi.hpprocurve;

import com.adventnet.passtrix.actions.LinuxPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordVerifyHpProcurve implements AppgatewayTaskExecutor {
	private static final Logger LOGGER = Logger.getLogger(PasswordVerifyHpProcurve.class.getName());

	@Override
	public void execute(AgRunnerTaskData resource) {
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		// syncStatus stays 2 when construction or the verify call throws, so the caller sees
		// status 2 alongside isErrorOrException true.
		int syncStatus=2;
		boolean isError = false;
		try {
			LinuxPasswordActions obj = new LinuxPasswordActions(requestData);
		     syncStatus= LinuxPasswordActions.verifyRemotePasswordForNonLinux(requestData);
		     
		} catch (Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			isError = true;
			response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData", exception.getStackTrace());
		}
		finally
		{
			// Written in finally so both keys appear whether or not verification threw; a null
			// exception message instead makes org.json drop EXCEPTION_NAME.
			response.put("isErrorOrException",isError);
            response.put("syncStatus",syncStatus);
		}
		
	}

	/**
	 * Method to return task type name
	 */
	@Override
	public String taskTypeName() {
		return "HPprocurvePasswordVerify";
	}

	/**
	 * Method to return task type group
	 */
	@Override
	public Integer taskTypeGroup() {
		return 2;
	}

	@Override
	public boolean preProcessData(AgRunnerTaskData resource) {
		return false;
	}

}
