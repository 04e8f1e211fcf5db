/*
 * Runs a per-account password reset script sent in a task request and reports the outcome in the
 * task's output JSON. execute decodes the Base64 script into a file under
 * listeners/orgId/accountId in the server or app home, through createFileFromEncodedData. On
 * non-Windows hosts it makes the file executable, then runs it with resource, DNS and account
 * names, both passwords and extra params as arguments. A masked copy of the command is logged and
 * passed to execProcess. Afterwards deleteFile removes the script, and result flags go into the
 * response.
 */
package com.adventnet.passtrix.spi.reset.listener;

import com.adventnet.passtrix.remote.windows.ProcessCommandUtil;
import com.adventnet.passtrix.security.PMPCodeViolationCheck;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordResetListener implements AppgatewayTaskExecutor {

	private static final Logger LOGGER = Logger.getLogger(PasswordResetListener.class.getName());

	@Override
	public void execute(AgRunnerTaskData resource) {
		LOGGER.log(Level.INFO,"came inside password reset listener method");
		JSONObject requestData = resource.inputJson();
		JSONObject response = resource.outputJson();
		boolean isError = false;
		boolean isListenerDone = false;
		try 
		{
			String command = "";
			String commandWoPwd = "";
			// processId and accountId both come from the accountId key.
			Long processId = requestData.getLong("accountId");
			String fileStr = requestData.getString("file");
			String fileName = requestData.getString("filename");
			String resourceName = requestData.getString("resourcename");
			String accountName = requestData.getString("accountname");
			String dnsName = requestData.getString("dnsname");
			String oldPassword = requestData.getString("oldPassword");
			String password = requestData.getString("newPassword");
			String params = requestData.getString("params");
			// optLong yields 0 when orgId is absent, so the path segment becomes "0".
			Long orgId = requestData.optLong("orgId");
			Long accountId = requestData.getLong("accountId");
			// optBoolean defaults to false, so a missing isWindows takes the chmod branch and a
			// missing fromAG uses server.dir.
			boolean isWindows = requestData.optBoolean("isWindows");
			boolean isFromAG = requestData.optBoolean("fromAG");

			if( requestData.has("preCommand") )
			{
				String preCommand = requestData.getString("preCommand");
				// A preCommand like " sudo " becomes "sudo " and is later split on whitespace into
				// separate arguments.
				command += preCommand.trim() + " ";
			}

			String serverHome = isFromAG ? System.getProperty("app.home") : System.getProperty("server.dir");

			// Example: server.dir /opt/s, orgId 5, accountId 12, filename r.sh gives
			// /opt/s/listeners/5/12/r.sh.
			String filePath = serverHome + File.separator + "listeners" + File.separator + orgId + File.separator +accountId + File.separator + fileName;

			// If the access check inside fails, the file is left empty but execution still
			// continues.
			createFileFromEncodedData( fileStr, filePath, orgId, isFromAG, accountId);
			if(isWindows)
			{
				// The two asterisk fields sit where the old and new passwords go, so the logged
				// string holds no password.
				commandWoPwd =  command + "\""+filePath+"\" \""+ resourceName +"\" \"" + dnsName +  "\" \"" +  accountName +  "\" \"*****\" \"*****\" "+ params;
			}
			else
			{
				LOGGER.log(Level.FINE,"Going to execute the chmod command");
				//Executes chmod a+u+x command, to set the permissions to run the file
				ProcessCommandUtil.execProcess(new Long("25000"), new String[] {"chmod", "a+u+x", filePath}, "chmod a+u+x "+filePath, true, false, false, null);

				commandWoPwd =  command + filePath + " \'" + resourceName +"\' \'" + dnsName +  "\' \'" +  accountName +  "\' \'*****\' \'*****\' "+ params;
			}
			List<String> commandArgs = new ArrayList<String>();
			// StringTokenizer splits on whitespace, so "sudo -u app" adds three arguments.
			Collections.list(new StringTokenizer(command)).forEach(word -> commandArgs.add(word.toString()));
			// These six values are added whole, so a space inside a resource name stays in one
			// argument; the quotes above are only in the display string.
			commandArgs.addAll(Arrays.asList(filePath, resourceName, dnsName, accountName, oldPassword, password));
			Collections.list(new StringTokenizer(params)).forEach(word -> commandArgs.add(word.toString()));
			LOGGER.log(Level.INFO,"Going to execute the command : {0}" + commandWoPwd);

			ProcessCommandUtil.execProcess( processId, commandArgs.toArray(new String[0]), commandWoPwd, true, false, false, null);
			// Set only if execProcess returns without throwing; on failure the script file is not
			// deleted here.
			isListenerDone = true;
			String listener_home = serverHome + File.separator + "listeners" + File.separator + orgId;
			// The allowed root is the org directory, one level above the account directory holding
			// the file.
			deleteFile(listener_home, filePath);
		}
		catch(Throwable e)
		{
			isError = true;
			response.put("EXCEPTION_NAME",e.getMessage());
			response.put("errorData", e.getStackTrace());
			LOGGER.log(Level.SEVERE,"Exception occurred in password reset listener {0}"+e.getMessage());
		}
		finally {
			// The finally block puts both flags in the response on every path.
			response.put("isErrorOrException", isError);
			response.put("isPwdResetListenerDone", isListenerDone);
		}
		LOGGER.log(Level.INFO,"Job Completed for password reset listener method");
	}

	/** This method is used to remove the file after the execution
	 *
	 * @param homeLocation	- have to check if the fileLocation is inside home location
	 * @param fileLocation  - have to remove this file
	 */
	public static void deleteFile( String homeLocation , String fileLocation )
	{
		try
		{
			if(fileLocation != null && homeLocation != null)
			{
				File file = new File( fileLocation );
				if( file.exists() && PMPCodeViolationCheck.isFileAccessAllowed(homeLocation, fileLocation, false) )
				{
					// The boolean from delete is ignored; only exceptions are logged.
					file.delete();
				}
			}
		}
		catch( Exception e )
		{
			LOGGER.log(Level.SEVERE, "File removal failed {0}", e.getMessage());
		}
	}


	/**This method is used to create the File from its Base64 encoded content
	 *
	 * @param encodededStr - Base64 encoded file content
	 * @param outputFilePath - path of the file to be written
	 * @param orgId - organization ID, part of the listener location
	 * @param isFromAG - true if the operation is called from Application Gateway
	 * @param accountId - account ID of the resource
	 *
	 * @throws Exception
	 */
	public static void createFileFromEncodedData(String encodededStr, String outputFilePath, Long orgId, boolean isFromAG, Long accountId) throws Exception
	{
		File file = new File( outputFilePath );
		File parentDir = file.getParentFile();
		if(!parentDir.exists())
		{
			// Creates the whole listeners/orgId/accountId chain when it is missing.
			parentDir.mkdirs();
		}
		if( !file.exists() )
		{
			file.createNewFile();
		}

		String serverHome = isFromAG ? System.getProperty("app.home") : System.getProperty("server.dir");

		// The checked path is rebuilt from orgId, accountId and only the file's name, not taken
		// from outputFilePath.
		String url = serverHome + File.separator + "listeners" + File.separator + orgId + File.separator +accountId + File.separator + file.getName();
		String listener_home = serverHome + File.separator + "listeners" + File.separator + orgId;

		boolean isViolationFree = PMPCodeViolationCheck.isFileAccessAllowed(listener_home, url, false);

		//write the content only if the code violation check is passed
		if( isViolationFree )
		{
			// Invalid Base64 throws IllegalArgumentException, which reaches execute's catch block.
			byte[] decodedBytes = Base64.getDecoder().decode(encodededStr);
			
			 // FileOutputStream truncates the file created above before writing the decoded bytes.
			 try(FileOutputStream fos = new FileOutputStream( outputFilePath ))
			 {
				fos.write(decodedBytes);
			}
		}
	}

	@Override
	public boolean preProcessData(AgRunnerTaskData atd)
	{
		// No preprocessing is done; the method always returns false.
		return false;
	}

	@Override
	public Integer taskTypeGroup() {

		// Fixed group and name returned to the task executor for this task type.
		return 3;
	}

	@Override
	public String taskTypeName() {

		return "PasswordResetListener";
	}
}
