/*
 * Runs a custom password reset listener class, named in the request, as a gateway task. It copies
 * the request's resource and account JSON objects into two Properties sets and builds a file path
 * under a listeners directory for each org and account. If the request carries file data, it
 * writes that file to the path, then creates the listener by class name, runs it and deletes the
 * file. Any Throwable is caught and its message and stack trace go to the output JSON, and the
 * finally block always records the error and completion flags.
 */
package com.adventnet.passtrix.spi.reset.listener;

import com.adventnet.passtrix.actions.PluginPasswordActions;
import com.adventnet.passtrix.listener.PMPListenerInterface;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CustomResetListener implements AppgatewayTaskExecutor {

	private static final Logger LOGGER = Logger.getLogger(CustomResetListener.class.getName());

	@Override
	public void execute(AgRunnerTaskData resource) {
		LOGGER.log(Level.INFO,"came inside custom reset listener method");
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		boolean isError = false;
		boolean isListenerDone = false;
		try 
		{
			String fileName = requestData.getString("filename");
			String oldPassword = requestData.getString("oldPassword");
			String implClass = requestData.getString("implclass");
			// optLong yields 0 when orgId is absent, so the path then uses a 0 directory.
			Long orgId = requestData.optLong("orgId");
			JSONObject resourceObj = requestData.optJSONObject("resourceObj");
			JSONObject accountObj = requestData.optJSONObject("accountsObj");
			String powershellCommand = requestData.getString("powershellCommand");
			boolean isFromAG = requestData.optBoolean("fromAG");
			Long accountId = requestData.getLong("accountId");

			/** setting resourceProperties */
			Properties resourceProp = new Properties();
			// Both resourceObj and accountsObj must be present: optJSONObject gives null for a
			// missing key, so keys() throws and the task ends in the catch block.
			Iterator<String> resourceKeys = resourceObj.keys();
			while( resourceKeys.hasNext() ) {
				String key = (String)resourceKeys.next();
				// Each value is stored as its toString text, so numbers and nested objects become
				// plain strings.
				String value = resourceObj.get(key).toString();
				resourceProp.setProperty(key, value);	    
			}
			// Set after the copy loop, so it replaces any powershellCommand key that came from
			// resourceObj.
			resourceProp.setProperty("powershellCommand",powershellCommand );
			/** getting resourceProperties done*/

			/** setting accountProperties */
			Properties accountProp = new Properties();
			Iterator<String> accountKeys = accountObj.keys();
			while( accountKeys.hasNext() ) {
				String key = ( String )accountKeys.next();
				String value = accountObj.get( key ).toString();
				accountProp.setProperty( key, value );	    
			}
			/** getting accountProperties done*/
			String serverHome = isFromAG ? System.getProperty("app.home") : System.getProperty("server.dir");
			// Example: serverHome /opt/x, orgId 5, accountId 9 and fileName run.ps1 give
			// /opt/x/listeners/5/9/run.ps1.
			String filePath = serverHome + File.separator + "listeners" + File.separator + orgId+ File.separator + accountId + File.separator + fileName;

			// Without a file entry nothing is written, but the listener still receives the same
			// path.
			if(requestData.has("file"))
			{
				String fileStr = requestData.getString("file");
				PasswordResetListener.createFileFromEncodedData( fileStr, filePath, orgId, isFromAG, accountId);
			}

			PMPListenerInterface pmpListener = getCustomResetInstance(implClass);
			pmpListener.executeListener( resourceProp,accountProp,filePath,oldPassword );
			// Set before the delete, so a failed delete reports the listener as done and isError
			// as true.
			isListenerDone = true;
			String listener_home = serverHome + File.separator + "listeners" + File.separator + orgId;
			PasswordResetListener.deleteFile(listener_home, filePath);

		}
		catch(Throwable e)
		{
			isError = true;
			response.put("EXCEPTION_NAME",e.getMessage());
			response.put("errorData", e.getStackTrace());
			LOGGER.log(Level.SEVERE,"Exception occurred in custom reset listener {0}"+e.getMessage());
		}
		finally {
			// Runs after both success and failure, so the output always holds both flags.
			response.put("isErrorOrException", isError);
			response.put("isPwdResetListenerDone", isListenerDone);
		}
		LOGGER.log(Level.INFO,"Job Completed for custom reset listener method");
	}

	@Override
	public boolean preProcessData(AgRunnerTaskData atd)
	{
		return false;
	}

	@Override
	public Integer taskTypeGroup() {

		return 3;
	}

	@Override
	public String taskTypeName() {

		return "CustomResetListener";
	}

	/**
	 * Creates the listener through PluginPasswordActions.createInstance. If that throws an
	 * Exception, it logs the error and returns null, so execute's call on the result fails inside
	 * its try block and is reported as an error.
	 */
	public static PMPListenerInterface getCustomResetInstance( String implClass )
	{
		PMPListenerInterface pmpListener = null;
		try {
			pmpListener = (PMPListenerInterface) PluginPasswordActions.createInstance(implClass);
		}catch (Exception exception) {
			LOGGER.log(Level.SEVERE, exception.getMessage() + exception);
		}
		return pmpListener;
	}

}
