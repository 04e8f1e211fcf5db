/*
 * Verifies an LDAP account password as a gateway task. execute builds LDAPPasswordActions from the
 * input JSON, calls verifyPassword, and writes the returned integer sync status and an error flag
 * to the output JSON.
 */
package com.adventnet.passtrix.spi.ldap;

import com.adventnet.passtrix.actions.LDAPPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordVerifyLdap implements AppgatewayTaskExecutor {

	private static final Logger LOGGER = Logger.getLogger(PasswordVerifyLdap.class.getName());

	@Override
	public void execute(AgRunnerTaskData resource) {
		LOGGER.log(Level.INFO, "Password verify triggered for ldap");
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		// 2 is the status reported when construction or verifyPassword throws, since the
		// assignment below is then skipped.
		int syncStatus = 2;
		boolean isError = false;
		try {
			LDAPPasswordActions obj = new LDAPPasswordActions(requestData);
			syncStatus = obj.verifyPassword();
		} catch (Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			isError = true;
			response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData", exception.getStackTrace());
		}
		finally {
			// Set in finally so syncStatus and isErrorOrException are present whether or not
			// verification failed.
			response.put("isErrorOrException", isError);
			response.put("syncStatus", syncStatus);
		}
	}

	/**
	 * Method to return task type name
	 */
	@Override
	public String taskTypeName() {
		return "PasswordVerifyLdap";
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
