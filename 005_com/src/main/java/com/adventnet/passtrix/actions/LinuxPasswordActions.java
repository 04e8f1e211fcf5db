/*
 * Runs account discovery, resource discovery, password verification and password reset on
 * Unix-like hosts over SSH, each driven by one JSON request. The instance methods pass the request
 * to static workers. Account discovery runs commands through an SshCliInstance and keeps the text
 * between start and end markers. Resource discovery runs a command list through an
 * SshShellInstance per profile and maps the output to an OS type. Verification and reset send su,
 * sudo and passwd command sequences with prompt lists. Each worker opens its own session in
 * try-with-resources. Parsing, resource discovery and verifyPasswordUsingCli report failures in
 * the returned JSON, while the other workers rethrow them as RuntimeException.
 */
package com.adventnet.passtrix.actions;

import com.adventnet.passtrix.utils.HelperUtil;
import com.adventnet.passtrix.utils.ssh.SshCliInstance;
import com.adventnet.passtrix.utils.ssh.shell.SshShellException;
import com.adventnet.passtrix.utils.ssh.shell.SshShellInstance;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances only carry the request JSON; the static workers can also be called directly with a
 * request of the same shape.
 */
public class LinuxPasswordActions {

	private static final Logger LOGGER = Logger.getLogger(LinuxPasswordActions.class.getName());
	/**
	 * Result strings from resetRemotePassword that changeRemotePassword turns into a
	 * RuntimeException instead of returning false; matching is exact and case-sensitive.
	 */
	private List<String> failureMessage = Arrays.asList("SUFAILURE","FAILURE","SUDOFAILURE","LOGINFAILURE","CHFAILURE","RFAILURE","RPASSFAILURE","WEAKPOLICYFAILURE","LONGPOLICYFAILURE");
	/**
	 * Maps command output to an OS type by substring: each result object's output is searched for
	 * every key of the map, and the first key found wins. ConcurrentHashMap iteration order is
	 * unspecified, so output holding two keys, such as Linux and Sun, may resolve to either.
	 * Returns an empty string when no output matches or the array is empty.
	 */
	private static Function<JSONArray,String> getOsTypeFromDiscoveryCommandResultList = (JSONArray resultArr) ->
   {
   	ConcurrentHashMap<String,String> commandOsTypeMap = new ConcurrentHashMap<>();
   	// Fills the map when invoked; it must run before the loop iterates commandOsTypeMap, or the
   	// loop sees an empty map and nothing matches.
   	Supplier<ConcurrentHashMap<String,String>> getCommandOsTypeMap = ()->{
   		commandOsTypeMap.put("Sun","Solaris");
   	   commandOsTypeMap.put("AIX","IBM AIX");
   	   commandOsTypeMap.put("HP-UX","HP UNIX");
   	   commandOsTypeMap.put("Linux","Linux");
   	   commandOsTypeMap.put("Fedora","Linux");
   	   commandOsTypeMap.put("CentOS","Linux");
   	   commandOsTypeMap.put("Ubuntu","Linux");
   	   commandOsTypeMap.put("Darwin","MAC");
   	   return commandOsTypeMap;
   	  };
   	String osType = "";
   	{//below loop is for finding the Ostype
   		getCommandOsTypeMap.get();
   		// Results are scanned in order, so a match in an earlier command's output beats any match
   		// in later ones.
   		for(Object object : resultArr)//it will be always json object
   		{
   			JSONObject resultObj = (JSONObject)object;
   			for(Map.Entry<String, String> entry : commandOsTypeMap.entrySet())
   			{
   				// A result object without an output key is treated as empty text and so matches no
   				// key.
   				String commandResultString = resultObj.has("output") ?resultObj.getString("output"):"";
					if(commandResultString.contains(entry.getKey()))//getting the same string present in both command result and we need to find osType
					{
						return entry.getValue();
					}
   			}
   		}
   	}

   	return osType;
   	};
	/**
	 * Request data given at construction; the instance methods pass it to the static workers, and
	 * discoverResources may add a hostName key to it.
	 */
	private final JSONObject linuxActionData;
	Boolean result = false;

	private static class Constants {
		private static final String LINUX_OSTYPE = "Linux";
		private Constants() {
		}
	}

	public LinuxPasswordActions(JSONObject linuxActionData) {
		this.linuxActionData = linuxActionData;
	}

	/**
	 * Runs the enumeration commands from the enumurateUsersJson sub-object, then parses the raw
	 * output with the top-level separator; a RuntimeException from the CLI step propagates
	 * uncaught.
	 */
	public JSONObject discoverAccounts() {
		JSONObject accountsJSON = discoverAccountsUsingCli(linuxActionData.getJSONObject("enumurateUsersJson"));
		return parseAccountHash(linuxActionData, accountsJSON);

	}

	/**
	 * Turns raw command output into accountList, workStatus and isErrorOrException. Only pieces
	 * strictly between one containing STARTOFUSERACCOUNT and one containing ENDOFUSERACCOUNT are
	 * kept, which drops echoed commands and prompts around them. Example: separator "," and output
	 * "x,STARTOFUSERACCOUNT,root,bob,ENDOFUSERACCOUNT,y" give [root, bob]. Any exception is caught
	 * and reported in the returned object.
	 */
	private static JSONObject parseAccountHash(JSONObject linuxActionData, JSONObject dataJson){
		JSONObject accountList = new JSONObject();
		LOGGER.log(Level.INFO, "inside parsing the accounts - " + dataJson);

		try {
			// Success needs both the SUCCESSMESSAGE key and STATUS exactly SUCCESS; a missing
			// STATUS key throws JSONException, which the catch below reports.
			if (dataJson.has("SUCCESSMESSAGE") && "SUCCESS".equals(dataJson.getString("STATUS"))) {
				String separator = linuxActionData.getString("separator");
				String userAccounts = dataJson.getString("SUCCESSMESSAGE");
				JSONArray accountListArray = new JSONArray();

				boolean isCmdExecuted = false;

				// String.split reads the separator as a regular expression, so characters such as
				// | or . in it act as regex syntax.
				for (String accountName : userAccounts.split(separator)) {
					// The comparison is with the two-character text backslash-n, which split reads
					// as the newline pattern; for any other separator, newline characters left
					// inside each piece are removed.
					if (!"\\n".equals(separator)) {
						accountName = accountName.replaceAll("\\n", "");
					}
					
					if(accountName.contains("STARTOFUSERACCOUNT")) {
						isCmdExecuted = true;
						continue;
					}
					
					if(accountName.contains("ENDOFUSERACCOUNT")) {
						break;
					}

					// Pieces before the start marker are skipped; if no start marker appears, the
					// list stays empty while workStatus is still true.
					if (!isCmdExecuted) {
						continue;
					}
					accountListArray.put(accountName);
				}

				accountList.put("accountList", accountListArray);
				accountList.put("workStatus", true);
			} else {
				// With no FAILEDSTATUS key the message is an empty string.
				accountList.put("message", dataJson.has("FAILEDSTATUS") ? dataJson.get("FAILEDSTATUS") : "");
				accountList.put("workStatus", false);
			}
			accountList.put("isErrorOrException", false);
		} catch (Exception exce) {
			LOGGER.log(Level.INFO,exce.getMessage());
			LOGGER.log(Level.FINEST,exce.getMessage(), exce);

			accountList.put("workStatus", false);
			accountList.put("isErrorOrException", true);
			accountList.put("EXCEPTION_NAME", exce.getMessage());
			accountList.put("errorData", exce.getStackTrace());
			accountList.put("unparsedData", dataJson);
		}
		return accountList;
	}

	/**
	 * Runs the account enumeration commands over one CLI session and returns STATUS with
	 * SUCCESSMESSAGE or FAILEDSTATUS. Outside sync modes 600 and 800, one prompt-driven call is
	 * made. If username equals nLoginName, only command3 runs against rootUserPrompt. Otherwise
	 * command1 to command3 run against promptString. In modes 600 and 800, command1 runs alone and
	 * command2 follows only if a password prompt came back. Any exception, including a missing
	 * key, is rethrown wrapped in RuntimeException.
	 */
	public static JSONObject discoverAccountsUsingCli(JSONObject accountDiscoveryJSON){
		LOGGER.log(Level.INFO,">>>>> discovering linux accounts");
		JSONObject accountHash = new JSONObject();
		Boolean nonAGENTLessDiscovery = false;
		Boolean isMac = accountDiscoveryJSON.getBoolean("isMac");

		// The session is built from the cliSession sub-object and closed when the block exits,
		// including on the rethrow path.
		try (SshCliInstance cliInstance = new SshCliInstance().build(accountDiscoveryJSON.getJSONObject("cliSession"))) {
			LOGGER.log(Level.INFO,"opened clisession inside discovery commands ");
			String result = "";
			String syncMode = accountDiscoveryJSON.getString("syncMode");
			if(!"600".equals(syncMode) && !"800".equals(syncMode)) {
				if(accountDiscoveryJSON.getString("username").equals(accountDiscoveryJSON.getString("nLoginName")))
				{
					String[] commandString = new String[] {accountDiscoveryJSON.getString("command3")};
					String[] promptStringForRoot = new String[]{accountDiscoveryJSON.getString("rootUserPrompt")};
					result = cliInstance.executeCommand(promptStringForRoot, commandString,
							accountDiscoveryJSON.getBoolean("suMode"), accountDiscoveryJSON.optBoolean("isTelnet"),true, 
							accountDiscoveryJSON.getBoolean("removeEnter"));
					LOGGER.log(Level.INFO, "result2-"+result);
				}
				else
				{
					String[] commandString = new String[] { accountDiscoveryJSON.getString("command1"),
							accountDiscoveryJSON.getString("command2"), accountDiscoveryJSON.getString("command3") };
					String[] promptString = HelperUtil.getArrayList(accountDiscoveryJSON.getJSONArray("promptString")).toArray(new String[0]);
					result = cliInstance.executeCommand(promptString, commandString, accountDiscoveryJSON.getBoolean("suMode"),
							accountDiscoveryJSON.optBoolean("isTelnet"),true,accountDiscoveryJSON.getBoolean("removeEnter"));
					LOGGER.log(Level.INFO, "result3-"+result);
				}
			}
			else
			{
				LOGGER.log(Level.INFO, "inside syncmode "+ syncMode);
				result = cliInstance.executeCommand(accountDiscoveryJSON.getString("command1"));
				LOGGER.log(Level.INFO, "result-"+result);
				
				// A password prompt counts when the output is exactly password:, when a Mac
				// target's output contains it in any case, or when the upper-cased output contains
				// PASSWORD FOR and the login name but not CHANGING. Example: "[sudo] password for
				// admin:" with nLoginName admin passes the third test.
				if("password:".equalsIgnoreCase(result)||(isMac && result.toLowerCase().contains("password:"))||
						(result.toUpperCase().indexOf("PASSWORD FOR") != -1 && result.toUpperCase().indexOf(accountDiscoveryJSON.getString("nLoginName").toUpperCase()) != -1&&result.toUpperCase().indexOf("CHANGING") == -1))
				{
					String[] commandStringForSudo = new String[] {accountDiscoveryJSON.getString("command2")};
					String[] promptString = HelperUtil.getArrayList(accountDiscoveryJSON.getJSONArray("promptString")).toArray(new String[0]);
					result = cliInstance.executeCommand(promptString, commandStringForSudo, accountDiscoveryJSON.getBoolean("suMode"), 
							accountDiscoveryJSON.optBoolean("isTelnet"),true,accountDiscoveryJSON.getBoolean("removeEnter"));
					LOGGER.log(Level.INFO, "result1-" + result);
					// STATUS is overwritten by the failure check after the branch, so the final
					// status depends only on result.
					accountHash.put("STATUS", "SUCCESS");
					accountHash.put("SUCCESSMESSAGE", result);
				}
			}
			
			boolean isFailed = false;
			ArrayList<String> failureList = new ArrayList<String>();
			failureList.add("FAILURE");
			failureList.add("SUFAILURE");
			failureList.add("SUDOFAILURE");
			failureList.add("LOGINFAILURE");
			failureList.add("CHFAILURE");
			
			// Only an exact match of the whole result against one of these five codes marks
			// failure. Any other text is reported as SUCCESS, such as command1's own output when
			// no password prompt followed.
			if(failureList.contains(result))
			{
				accountHash.put("FAILEDSTATUS", result);
				accountHash.put("STATUS", "FAILURE");
			}
			else
			{
				accountHash.put("STATUS", "SUCCESS");
				accountHash.put("SUCCESSMESSAGE", result);
			}

			LOGGER.log(Level.INFO, "accountHash- "+accountHash);
			
		}
		catch (Exception exception) {
			LOGGER.log(Level.INFO,exception.getMessage());
			LOGGER.log(Level.FINEST,exception.getMessage(), exception);
			throw new RuntimeException(exception);
		}
		return accountHash;
	}

	public JSONObject discoverResources() {
		return discoverResourcesUsingShell(linuxActionData);
	}

	/**
	 * Tries each discovery profile in order. It returns on the first profile whose shell session
	 * opens and runs the command array, giving status true, osType, profileId and fqdn. An
	 * SshShellException stores its message as reason and moves to the next profile; other
	 * exceptions are only logged. If every profile fails, status stays false and reason holds the
	 * last shell error, if any.
	 */
	private static JSONObject discoverResourcesUsingShell(JSONObject discoverResourcesJSON){
		JSONObject resultObject = new JSONObject();
		resultObject.put("status", false);
		for(Object profile : discoverResourcesJSON.getJSONArray("discoveryProfiles")){
			JSONObject profileObject = (JSONObject)profile;
			//handling for resource non agent less discovery host name value
			String hostName = getHostNameForResourceDiscovery(discoverResourcesJSON);
			if(!discoverResourcesJSON.has("hostName")){
				discoverResourcesJSON.put("hostName",hostName);
			}
			profileObject.put("hostName",hostName);
			try(SshShellInstance sshShellInstance = new SshShellInstance(profileObject)) {
				ArrayList<String> commandList = new ArrayList<String>();
				discoverResourcesJSON.getJSONArray("linuxDiscoverySshCommandArray").forEach(cmdStr -> commandList.add((String) cmdStr));
				JSONArray arrayJson = sshShellInstance.excecuteCommand(commandList);
				// An empty result is noted in reason but still returns status true, with an empty
				// osType since no output can match.
				if(arrayJson.length() == 0){
					resultObject.put("reason","unable to execute commands / result form the command is empty");
				}
				String osType = getOsTypeFromDiscoveryCommandResultList.apply(arrayJson);
				resultObject.put("status",true);
				resultObject.put("osType",osType);
				resultObject.put("profileId", profileObject.get("profileId"));
				resultObject.put("fqdn", getFullyQualifiedDomainName(discoverResourcesJSON.getString("hostName")));
				return resultObject;
			}catch(SshShellException sshShellException){
				resultObject.put("reason",sshShellException.getMessage());
			}catch(Exception closeException){
				LOGGER.log(Level.INFO,closeException.getMessage());
				LOGGER.log(Level.FINEST,closeException.getMessage(),closeException);
			}
		}
		return resultObject;
	}

	/*When a sub task id is given, the host name is the IP address of the
	* host details entry for that sub task id; otherwise the hostName value is used.*/
	public static String getHostNameForResourceDiscovery(JSONObject data){
		// findAny may return the ipAddress of any entry sharing the subTaskId; when none matches,
		// null is returned.
		if(data.has("subTaskId")){
			String subTaskId = data.getString("subTaskId");//current subJob id
			LOGGER.log(Level.INFO,"In resource discovery for subJobId "+subTaskId);
			JSONArray hostDetailsArray = data.optJSONArray("hostDetails");
			return IntStream.range(0,hostDetailsArray.length()).mapToObj(hostDetailsArray::getJSONObject).
					filter((JSONObject obj)-> obj.getString("subTaskId").equals(subTaskId)).
					map((JSONObject obj)-> obj.getString("ipAddress")).findAny().orElse(null);
		}
		return data.getString("hostName");
	}	

	/**
	 * Returns 1 when the password is in sync and 2 otherwise.
	 */
	public int isPasswordInSync() {
		return verifyRemotePassword(linuxActionData);
	}

	private static int verifyRemotePassword(JSONObject data) {
		JSONObject result = verifyPasswordUsingCli(data);
		return result.getBoolean("syncStatus") ? 1 : 2;
	}

	/**
	 * Checks a stored password by login or by su. Unless the su path below is chosen, a session
	 * that opened at all counts as in sync. Otherwise it runs su to userName, answers with the
	 * password, and counts only an exact SUCCESS result. Exceptions are caught and stored under
	 * errorMessage, and syncStatus is returned as a boolean.
	 */
	public static JSONObject verifyPasswordUsingCli(JSONObject passSyncJson)
	{
		int syncStatus = 2;
		JSONObject result = new JSONObject();
		
		try (SshCliInstance cliInstance = new SshCliInstance().build(passSyncJson.getJSONObject("cliSession"));)
		{
            String suUserName = passSyncJson.optString("suUserName", null);
            String nuserName = passSyncJson.optString("nuserName", null);
            String userName = passSyncJson.optString("userName", null);
			
            // The su path runs when userName equals suUserName while suUserName differs from
            // nuserName, or when linuxpkiVerify is set. Example: userName root, suUserName root
            // and nuserName admin take the su path; userName admin with suUserName root only needs
            // the session.
            if (!(userName.equals(suUserName) && !suUserName.equals(nuserName)) && !(passSyncJson.optBoolean("linuxpkiVerify"))) {
				if (null != cliInstance.getCliSession()) {
					syncStatus =  1;
				}
			} else {
				String[] commandString = null;
				String password = passSyncJson.optString("password", null);
				
				String command1 = "su " + quoteShellArgument(userName);
				// Here the ssh.use.su_as_root flag from the request selects the login-shell form
				// su -. resetRemotePassword instead reads a system property of that name and uses
				// su - when it is false.
				if (passSyncJson.optBoolean("ssh.use.su_as_root")) {
					command1 = "su - " + quoteShellArgument(userName);
				}
				String command2 = password;
				commandString = new String[] { command1, command2 };
				// The log line shows placeholders rather than the real user name and password.
				LOGGER.info(">>>> Commands : su - _SUACCNAME_,_SUPASSWORD_");
				
				String[] promptString = passSyncJson.getJSONArray("promptString").toList().toArray(new String[0]);
				String verifyCommandResult = cliInstance.executeCommand(promptString, commandString, passSyncJson.optBoolean("telnetOpen"), false);
				syncStatus =  ("SUCCESS".equals(verifyCommandResult)) ? 1 : 2;
			}
		} 
		catch (Exception exception) {
			LOGGER.log(Level.INFO,exception.getMessage());
			LOGGER.log(Level.FINEST,exception.getMessage(), exception);
			result.put("errorMessage", exception);
			syncStatus =  2;
		}
		
		result.put("syncStatus", syncStatus == 1);
		return result;
		
	}

	/**
	 * Returns true on SUCCESS in any case, throws RuntimeException carrying the code for any
	 * string in failureMessage, and returns false for all other output.
	 */
	public boolean changePassword() {
		return changeRemotePassword(linuxActionData);
	}

	private boolean changeRemotePassword(JSONObject linuxActionData) {
		final String result = resetRemotePassword(linuxActionData);

		if(result.equalsIgnoreCase("SUCCESS"))
			return true;
		else if(failureMessage.contains(result))
			throw new RuntimeException(result);
		else
			return false;
	}

	/**
	 * Builds and sends the command sequence that sets accUserName's password. Outside sync modes
	 * 600 and 800 it becomes the su user and runs passwd, or runs passwd directly when the login
	 * is already that user. In those two modes it starts sudo passwd and picks the answers from
	 * the prompt that comes back. The raw result string is returned for changeRemotePassword to
	 * classify, and exceptions are rethrown with only their message.
	 */
	public static String resetRemotePassword(JSONObject cliResetJson)
	{
		String resetCommandResult = null;
		
		try (SshCliInstance cliInstance = new SshCliInstance().build(cliResetJson.getJSONObject("cliSession"));)
		{
			JSONObject cliJson = cliResetJson.getJSONObject("cliSession");
			String syncMode = cliJson.optString("syncMode");
			String resType = cliResetJson.optString("resType");
			
			boolean isTelnet = cliJson.optBoolean("isTelnet");
			String[] promptString;
			String accUserName = cliResetJson.getString("accUserName");
			String[] commandString = {};
			String suUserName = cliResetJson.optString("uName");
			boolean isConfirmPwdChangeWithOne = cliResetJson.optBoolean("isConfirmPwdChangeWithOne");
			boolean isExecutePwdadm = cliResetJson.optBoolean("isExecutePwdadm");
			String suPassword = cliResetJson.optString("suPassword");
			String nPassword = cliResetJson.getString("nPassword");

			String newPassword = cliResetJson.optString("newPassword");
			String oldPassword = cliResetJson.getString("oldPassword");
			String userPrompt = cliResetJson.getString("userprompt");
			String rootUserPrompt = cliResetJson.getString("rootUserPrompt");
			String nLoginName = cliResetJson.optString("nLoginName");
			
			Thread.sleep(500);
			
			String command1 = "su " + quoteShellArgument(suUserName);
			// The su - form is used unless the system property ssh.use.su_as_root is true;
			// whitespace around the property value is trimmed.
			if (!Boolean.parseBoolean(System.getProperty("ssh.use.su_as_root", "false").trim())) {
				command1 = "su - " + quoteShellArgument(suUserName);
			}
			String command2 = suPassword;

			String command3 = "passwd " + quoteShellArgument(accUserName);
			String command3a = oldPassword;
			// The answer 1 is sent only in the isConfirmPwdChangeWithOne sequence, between the old
			// and the new password.
			String command3b = "1";
			String command4 = newPassword;
			// In these modes the variables are repurposed: command1 starts sudo passwd, command2
			// becomes the sudo password and command3 the new password, which is what the sudo
			// branches below send.
			if ("600".equals(syncMode) || "800".equals(syncMode)) {
				command1 = "sudo passwd " + quoteShellArgument(accUserName);
				command2 = nPassword;
				command3 = newPassword;
			}

			// rootUserPrompt is appended to the prompt list only when it is a non-empty string.
			if(!HelperUtil.isNonEmptyString.test(rootUserPrompt)) {
				promptString = new String[] {"word:",">","word:","word:","word:",">",">",userPrompt};
			}
			else {
				promptString = new String[] {"word:",">","word:","word:","word:",">",">",userPrompt,rootUserPrompt};
			}
			
			if(!"600".equals(syncMode) && !"800".equals(syncMode)) {
				LOGGER.info(">>>> Commands : su - _SUACCNAME_,_SUPASSWORD_");
				// When the session login equals the su user no su is needed, and passwd runs at
				// once with the old password and then the new password twice.
				if(nLoginName.equals(suUserName)) {
					String[] promptStringForRoot = new String[] {"word:","word:","#",">",userPrompt,rootUserPrompt};
					// For the IBM AIX resource type with isExecutePwdadm, pwdadm -c on the su
					// user's name runs after passwd.
					if ("IBM AIX".equals(resType) && isExecutePwdadm) { 
						String command6 = "pwdadm -c " + quoteShellArgument(suUserName);
						commandString = new String[] { command3, command3a, command4, command4, command6 };
						resetCommandResult = cliInstance.executeCommand(promptStringForRoot, commandString, isTelnet, false);
					}
					else
					{
						commandString = new String[] { command3, command3a, command4, command4};
						resetCommandResult = cliInstance.executeCommand(promptStringForRoot, commandString, isTelnet, false);
					}
					 
				}else {
					LOGGER.log(Level.FINEST,">>>> isExecutePwdadm: " + isExecutePwdadm);
					LOGGER.log(Level.FINEST, ">>>> isConfirmPwdChangeWithOne: " + isConfirmPwdChangeWithOne);
					// When resType equals the shadow.enable system property, the immutable
					// attribute is cleared on /etc/shadow before passwd and set again after it;
					// with the property unset this never matches.
					if (resType != null && resType.equals(System.getProperty("shadow.enable"))) {
						String command2a = "chattr -i /etc/shadow";
						String command4a = "chattr +i /etc/shadow";

						LOGGER.log(Level.FINEST, ">>>> Commands : su - _SUACCNAME_,_SUPASSWORD_,chattr -i /etc/shadow,passwd _LOGINUSERNAME_,_OLDPASSWORD_,_NEWPASSWORD_,_NEWPASSWORD_,chattr +i /etc/shadow");
						commandString = new String[] { command1, command2, command2a, command3, command3a, command4, command4, command4a };
						resetCommandResult = cliInstance.executeCommand(promptString, commandString, isTelnet, false);
					} else if ("IBM AIX".equals(resType) && isExecutePwdadm) { 
						LOGGER.log(Level.FINEST, "Resource Type is IBM AIX so using 'pwdadm -c ' command.");
						String command6 = "pwdadm -c " + quoteShellArgument(suUserName);

						LOGGER.log(Level.FINEST, ">>>> Commands : su - _SUACCNAME_,_SUPASSWORD_,passwd _LOGINUSERNAME_,_OLDPASSWORD_,_NEWPASSWORD_,_NEWPASSWORD_,pwdadm -c _LOGINUSERNAME_");
						commandString = new String[] { command1, command2, command3, command3a, command4, command4, command6 };
						resetCommandResult = cliInstance.executeCommand(promptString, commandString, isTelnet, false);		
					}else if (isConfirmPwdChangeWithOne) {
						commandString = new String[] { command1, command2, command3, command3a, command3b, command4, command4 };
						resetCommandResult = cliInstance.executeCommand(promptString, commandString, isTelnet, false);
	
					} else {
						LOGGER.log(Level.FINEST, ">>>> INSIDE MAIN CHECK");
						LOGGER.log(Level.FINEST, ">>>> Commands : su - _SUACCNAME_,_SUPASSWORD_,passwd _LOGINUSERNAME_,_OLDPASSWORD_,_NEWPASSWORD_,_NEWPASSWORD_");
						commandString = new String[] { command1, command2, command3, command3a, command4, command4 };
						resetCommandResult = cliInstance.executeCommand(promptString, commandString, isTelnet, false);
					}
				}
			}
			else {
				LOGGER.log(Level.FINEST, ">>>> INSIDE syncmode 600/800 - entry");
				
				// Only when resType matches this name and the custom reset property is true does
				// one command set root's password through hostssh and chpasswd; every other case
				// starts with command1.
				if("Nutanix".equalsIgnoreCase(resType) && "true".equalsIgnoreCase(System.getProperty("nutanix.custom_reset_command", "false").trim())) {
					LOGGER.log(Level.FINEST, "Resource Type is \"Nutanix\" so using custom reset commands.");
					LOGGER.log(Level.FINEST, "Command is : var='NEWPASSWORD'; hostssh \"echo -e \\\"root:${var}\\\" | chpasswd\" ");
					// close, escape and reopen single quotes so the password stays one shell word
					String quotedPassword = newPassword.replace("'", "'\\''");
					// Example: a new password a'b is sent as var='a'\''b', which the shell reads
					// as the single word a'b.
					command3 = "var='" + quotedPassword + "'; hostssh \"echo -e \\\"root:${var}\\\" | chpasswd\"";
					String[] commandStringForSudo = { command3 };
					resetCommandResult = cliInstance.executeCommand(promptString, commandStringForSudo, isTelnet, false);
				} else {
					LOGGER.log(Level.FINEST, ">>>> Commands : " + command1);
					resetCommandResult = cliInstance.executeCommand(command1);
					
					LOGGER.log(Level.FINEST, ">>>> INSIDE syncmode 600/800 - result of " + command1 + " : " + resetCommandResult);
					
					LOGGER.log(Level.FINEST, ">>>> nLoginName: " + nLoginName);
					// The output of sudo passwd decides the next answers; output containing does
					// not exist ends the reset as FAILURE with nothing more sent.
					if(resetCommandResult.contains("does not exist")) {
						resetCommandResult = "FAILURE";
						
					} else if(resetCommandResult.toUpperCase().indexOf("[SUDO]") == -1 && !"password:".equalsIgnoreCase(resetCommandResult) && 
							   (resetCommandResult.toUpperCase().indexOf("PASSWORD FOR") == -1 || resetCommandResult.toUpperCase().indexOf(nLoginName.toUpperCase()) == -1 || resetCommandResult.toUpperCase().indexOf("CHANGING") != -1) &&
								(resetCommandResult.toUpperCase().indexOf("PASSWORD:") == -1 || resetCommandResult.toUpperCase().indexOf("NEW PASSWORD:") != -1 || !"HP UNIX".equals(resType))){
							
							// Reached when the output shows no sudo password request. It has no
							// [SUDO], is not exactly password:, and lacks PASSWORD FOR with the
							// login name unless CHANGING is present. On an HP UNIX target it also
							// lacks a bare PASSWORD: without NEW PASSWORD:. The sudo password is
							// skipped and the new password is sent twice.
							LOGGER.log(Level.FINEST, ">>>> INSIDE ELSE of result not matching sudo etc");
							LOGGER.log(Level.FINEST, ">>>> isExecutePwdadm: " + isExecutePwdadm);
							if ("IBM AIX".equals(resType) && isExecutePwdadm) {
								LOGGER.log(Level.FINEST, "Resource Type is IBM AIX so using 'sudo pwdadm -c ' command.");
								String command6 = "sudo pwdadm -c " + quoteShellArgument(accUserName);
								// The new password is sent twice, then sudo pwdadm -c runs on the
								// account.
								String[] commandStringForSudo = { command3, command3, command6 };
								resetCommandResult = cliInstance.executeCommand(promptString, commandStringForSudo, isTelnet, false);
								
							} else {
								String[] commandStringForSudo;
								// A Mac target that asks for the old password gets it before the
								// two new-password answers.
								if ("Mac".equalsIgnoreCase(resType) && resetCommandResult.toLowerCase().contains("old password:")) {
									LOGGER.log(Level.FINEST, ">>>> Commands : _OLDPASSWORD_,_NEWPASSWORD_,_NEWPASSWORD_");
									commandStringForSudo = new String[] { command3a, command3, command3 };
								} else {
									LOGGER.log(Level.FINEST, ">>>> Commands : _NEWPASSWORD_,_NEWPASSWORD_");
									commandStringForSudo = new String[] { command3, command3 };
								}
								resetCommandResult = cliInstance.executeCommand(promptString, commandStringForSudo, isTelnet, false);
							}
						} else {
							
							// Here the output was taken as a sudo password request, so command2,
							// the sudo password, is sent first, followed by the new password twice
							// and, for IBM AIX with isExecutePwdadm, sudo pwdadm -c.
							if ("IBM AIX".equals(resType) && isExecutePwdadm) {
								LOGGER.log(Level.FINEST, "Resource Type is IBM AIX so using 'sudo pwdadm -c ' command.");
								String command6 = "sudo pwdadm -c " + quoteShellArgument(accUserName);
								cliResetJson.getJSONArray("commands");
								String[] commandStringForSudo = { command2, command3, command3, command6 };
								resetCommandResult = cliInstance.executeCommand(promptString, commandStringForSudo, isTelnet, false);
								
							} else {
								String[] commandStringForSudo;
								// On a Mac target the old password is always sent after the sudo
								// password in this branch, whatever the output asked for.
								if ("Mac".equalsIgnoreCase(resType)) {
									LOGGER.log(Level.FINEST, ">>>> Commands : _SUPASSWORD_,_OLDPASSWORD_,_NEWPASSWORD_,_NEWPASSWORD_");
									commandStringForSudo = new String[] { command2, command3a, command3, command3 };
								} else {
									LOGGER.log(Level.FINEST, ">>>> Commands : _SUPASSWORD_,_NEWPASSWORD_,_NEWPASSWORD_");
									commandStringForSudo = new String[] { command2, command3, command3 };
								}
								resetCommandResult = cliInstance.executeCommand(promptString, commandStringForSudo, isTelnet, false);
							}
						}
				}
			}

		}
		catch (Exception exception) {
			LOGGER.log(Level.INFO,exception.getMessage());
			LOGGER.log(Level.FINEST,exception.getMessage(), exception);
			throw new RuntimeException(exception.getMessage());
		}
		return resetCommandResult;
	}

	/**
	 * 1 when verifyPasswordUsingCli reports in sync, 2 otherwise.
	 */
	public static int verifyRemotePasswordForAlom(JSONObject data) {
		JSONObject result = verifyPasswordUsingCli(data);
		return result.getBoolean("syncStatus") ? 1 : 2;
	}

	/**
	 * Counts the password as in sync when the session built from cliSession has a non-null CLI
	 * session; no command runs. Exceptions are logged and rethrown as RuntimeException, so
	 * errorMessage never reaches the caller.
	 */
	public static JSONObject verifyPasswordForAlom(JSONObject verifyJson){
		JSONObject result = new JSONObject();

		try(SshCliInstance cliInstance =new SshCliInstance().build(verifyJson.getJSONObject("cliSession"));) {
			int syncStatus = 2;
			if (null != cliInstance.getCliSession()) {
				syncStatus = 1;
			}
			result.put("syncStatus", syncStatus == 1);
		}catch(Exception exception){
			LOGGER.log(Level.INFO,exception.getMessage());
			LOGGER.log(Level.FINEST,exception.getMessage(), exception);
			result.put("errorMessage", exception);
			throw new RuntimeException(exception);
		}
		return result;
	}

	/**
	 * 1 when verifyPasswordUsingCli reports in sync, 2 otherwise.
	 */
	public static int verifyRemotePasswordForNonLinux(JSONObject data) {
		JSONObject result = verifyPasswordUsingCli(data);
		return result.getBoolean("syncStatus") ? 1 : 2;
	}

	/**
	 * As in verifyPasswordForAlom, success means the session opened. The request's command then
	 * runs once and its output is returned under result, which stays null when there is no
	 * session. The command's output never changes syncStatus.
	 */
	public static JSONObject verifyPasswordForNonLinux(JSONObject verifyJson){
		JSONObject resultData = new JSONObject();
		String result = null;
		int syncStatus = 2;
		try(SshCliInstance cliInstance =new SshCliInstance().build(verifyJson.getJSONObject("cliSession"));) {
			if (null != cliInstance.getCliSession()) {
				result = SshCliInstance.executeCommand(cliInstance.getCliSession(), verifyJson.getString("command"), false);
				syncStatus = 1;
			}
			resultData.put("syncStatus", syncStatus == 1);
			resultData.put("result", result);
		}catch(Exception exception){
			LOGGER.log(Level.INFO,exception.getMessage());
			LOGGER.log(Level.FINEST,exception.getMessage(), exception);
			resultData.put("errorMessage", exception);
			throw new RuntimeException(exception);
		}
		return resultData;
	}

	/**
	 * Tests reachability by opening a plain TCP connection to the resolved address and port. It
	 * returns true on success and wraps any failure, including an unknown host, in
	 * RuntimeException, so false is never returned. The socket is closed in finally, and an
	 * IOException from close propagates as declared.
	 */
	public static boolean isDeviceAvailable(String dnsName, int port) throws IOException {

		boolean isDeviceAvailable = false;
		Socket sock = null;
		try {
			LOGGER.log(Level.FINEST,"Going to connect the device {0}" + dnsName);
			sock = new Socket(InetAddress.getByName(dnsName), port);
			LOGGER.log(Level.FINEST, "Successfully connect the device {0}" + dnsName);
			isDeviceAvailable = true;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error connecting the device : {0}" + ex.getMessage());
			LOGGER.log(Level.SEVERE, "Exception trace : {0}" + ex);
			throw new RuntimeException(ex);
		} finally {
			if(sock != null) {
				sock.close();
			}
		}
		LOGGER.log(Level.FINEST, "isDeviceAvailable : {0}" + isDeviceAvailable);
		return isDeviceAvailable;
	}

	// wrap in single quotes, closing, escaping and reopening embedded ones, so the value stays one shell word
	private static String quoteShellArgument(String value) {
		// Example: it's becomes 'it'\''s', which the shell reads as the single word it's.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Resolves the name or address and returns its canonical host name, which InetAddress gives as
	 * the textual address when reverse lookup fails; on a resolution exception the input is
	 * returned unchanged.
	 */
	public static String getFullyQualifiedDomainName(String ip_hostname){
		try{
			InetAddress address =  InetAddress.getByName(ip_hostname);
			return address.getCanonicalHostName();
		}catch(Exception exception){
			LOGGER.log(Level.INFO,exception.getMessage());
			LOGGER.log(Level.FINEST,exception.getMessage(), exception);
			return ip_hostname;
		}
	}
}
