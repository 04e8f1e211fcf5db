/*
 * Resets a password on an LDAP directory as a gateway task. execute builds LDAPPasswordActions
 * from the input JSON, calls changePassword and writes its boolean outcome and an error flag to
 * the output JSON.
 */
package com.adventnet.passtrix.spi.ldap;

import com.adventnet.passtrix.actions.LDAPPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordResetLDAP implements AppgatewayTaskExecutor {

	private static final Logger LOGGER = Logger.getLogger(PasswordResetLDAP.class.getName());

	@Override
	public void execute(AgRunnerTaskData resource) {
		LOGGER.log(Level.FINEST , "came inside executable segments method for ldap password reset");
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		// isresetDone turns true only when changePassword returns true without throwing; any
		// exception leaves it false.
		boolean isresetDone=false;
		boolean isError=false;
		
		try
		{
			LDAPPasswordActions ldapPasswordActions=new LDAPPasswordActions(requestData);
			isresetDone=ldapPasswordActions.changePassword();
		
		}
		catch (Exception exception)
		{
			LOGGER.log(Level.INFO, "executable segments for password reset Ldap failed!");
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			isError = true;
			response.put("isErrorOrException", isError);
			// A null message makes org.json remove EXCEPTION_NAME rather than store it; the stack
			// trace array goes under errorData.
			response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData", exception.getStackTrace());
		}
		finally {
			// Writing the flags in finally guarantees both keys on every path and supersedes the
			// put made in the catch block.
			response.put("isErrorOrException", isError);
			response.put("isResetDone", isresetDone);
		}
	}

	/**
	 * Method to pre process data
	 */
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
		return "PasswordResetLdap";
	}

}
