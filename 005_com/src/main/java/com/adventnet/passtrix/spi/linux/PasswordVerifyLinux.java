/*
 * Verifies a Linux account password as a gateway task. execute sets the shared SSH flag, and
 * verifyPassword passes the input JSON to LinuxPasswordActions.isPasswordInSync. The integer
 * status and an error flag are recorded in the output JSON. A static helper points the
 * com.maverick simple logger at a file through system properties, only once that flag is set.
 */
package com.adventnet.passtrix.spi.linux;

import com.adventnet.passtrix.actions.LinuxPasswordActions;
import com.adventnet.passtrix.utils.ssh.SshCliInstance;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordVerifyLinux implements AppgatewayTaskExecutor {

	private static final Logger LOGGER = Logger.getLogger(PasswordVerifyLinux.class.getName());

	@Override
	public void execute(AgRunnerTaskData resource) {
		LOGGER.log(Level.FINEST, "executing password verify Linux for verify.. ");

		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		SshCliInstance.isInvokedFromAG = true;
		verifyPassword(requestData, response);

	}

	private void verifyPassword(JSONObject requestData, JSONObject response) {
		// Left at 2 if building the actions object or the sync check throws.
		int syncStatus = 2;
		boolean isError = false;
		try {
			LinuxPasswordActions obj = new LinuxPasswordActions(requestData);
			 syncStatus = obj.isPasswordInSync();
		} catch (Exception exception) {
			isError = true;
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData", exception.getStackTrace());
		}
		finally
		{
			// Both keys go out on every path through the finally block.
			response.put("isErrorOrException", isError);
			response.put("syncStatus", syncStatus);
		}
	}

	/**
	 * Has effect only after something, such as execute here, has set isInvokedFromAG to true;
	 * otherwise no property changes.
	 */
	public static void initLoggerForCLI() {
		if (SshCliInstance.isInvokedFromAG){
			String appPath = System.getProperty("app.home");
			// The path is app.home/logs/maverickcli.log using the platform separator; if app.home
			// is unset, the path starts with the text null.
			System.setProperty("com.maverick.simpleLogger.logFile", appPath+File.separator+"logs"+File.separator+"maverickcli.log");
			System.setProperty("com.maverick.simpleLogger.defaultLogLevel", "0");
		}
	}

	@Override
	public boolean preProcessData(AgRunnerTaskData resource) {
		return false;
	}

	@Override
	public Integer taskTypeGroup() {
		return 2;
	}

	@Override
	public String taskTypeName() {
		return "PasswordVerifyLinux";
	}

}
