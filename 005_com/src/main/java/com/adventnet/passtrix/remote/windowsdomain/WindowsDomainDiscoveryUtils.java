/*
 * Runs remote Windows commands against a domain member to list what an account is used by: IIS
 * application pools, services, scheduled tasks and IIS web configuration. Each fetch method reads
 * its parameters from a caller-supplied JSONObject. It hands the work to ProcessCommandUtil,
 * CppCsharpConnect or WindowsDomainResetUtils, and wraps the text they return in a new JSONObject.
 * fetchAppPoolAccounts is the only method that takes the shared static lock;
 * executeFetchAppPoolAccounts and the others run without it. On the PowerShell path for scheduled
 * tasks, the target host is added to the local WinRM TrustedHosts list before the remote script
 * runs and is stripped from it afterwards.
 */
package com.adventnet.passtrix.remote.windowsdomain;

import com.adventnet.passtrix.CppCsharpConnect;
import com.adventnet.passtrix.remote.windows.ProcessCommandUtil;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WindowsDomainDiscoveryUtils {

	 /**
     * To make sure that synchronization lock is obtained
     */ 
    private static final ReentrantLock REENTRANT_LOCK = new ReentrantLock();

	private static Logger log = Logger.getLogger(WindowsDomainDiscoveryUtils.class.getName());

	/**
	 * Only one app-pool listing runs at a time in this JVM, and a second caller blocks until the
	 * first returns. The unlock sits in finally so that a JSONException from a missing key, or a
	 * failure while running the command, cannot leave the lock held.
	 */
	public static JSONObject fetchAppPoolAccounts(JSONObject ipData) {
		REENTRANT_LOCK.lock();
		try {
			return executeFetchAppPoolAccounts(ipData); // No need to catch any exception here
		}finally {
			REENTRANT_LOCK.unlock();
		}
	}

	/**
	 * memberDnsName, iDnPrincipalName, userPass1 and resetUserName are all required, and getString
	 * throws before any command is built if one is missing. The command output is returned
	 * unparsed under "resultStr".
	 */
	public static JSONObject executeFetchAppPoolAccounts(JSONObject ipData) {

		// When "fromAG" is absent, optBoolean yields false, so the path falls back to the
		// server.dir property.
		String serverHome = ipData.optBoolean("fromAG") ? System.getProperty("app.home") : System.getProperty("server.dir");
		String memberDnsName = ipData.getString("memberDnsName");
		String iDnPrincipalName = ipData.getString("iDnPrincipalName");
		String userPass = ipData.getString("userPass1");
		String resetUserName = ipData.getString("resetUserName");

		Long cmdId = 1610L;
		String fileName = "RemCom.exe";

		String filePath = serverHome + File.separator + "bin" + File.separator + fileName;

		String winDir = System.getenv("WINDIR");
		// The appcmd path is built from the local WINDIR but is passed as the program to run on
		// the remote member, so it assumes the same Windows directory there.
		String appCmd = winDir + File.separator + "System32" + File.separator + "inetsrv" + File.separator + "appcmd";

		// The layout is: the remote-execution binary, then \\host, then credentials, then the
		// quoted appcmd arguments. For example, memberDnsName "web01.corp.local" becomes
		// "\\web01.corp.local". The /processModel.userName filter keeps only pools whose identity
		// is resetUserName, and /text:APPPOOL.NAME prints just their names.
		String command = filePath + " \\\\" + memberDnsName + " /user:" + iDnPrincipalName + " /pwd:" + userPass
				+ " \"" + appCmd + "\" \"list\" \"apppool\" \"/text:APPPOOL.NAME\" \"/processModel.userName:"
				+ resetUserName + "\"";
		// This is the same command with the password masked, and it is used only for logging. Any
		// change to the real command must be mirrored here, or the logs will stop matching what
		// ran.
		String cmdWoPwd = filePath + " \\\\" + memberDnsName + " /user:" + iDnPrincipalName + " /pwd:******* \""
				+ appCmd + "\" \"list\" \"apppool\" \"/text:APPPOOL.NAME\" \"/processModel.userName:" + resetUserName
				+ "\"";
		log.log(Level.FINEST, "Going to execute the command to list the apppools");
		log.log(Level.FINEST, cmdWoPwd);

		String resultStr = ProcessCommandUtil.execProcess(cmdId, command, true);
		log.log(Level.FINEST, "Result of the command : " + resultStr);
		
		JSONObject resultData = new JSONObject();
		resultData.put("resultStr", resultStr);
		return resultData;
	}
	
	/**
	 * A null input returns null rather than an empty object. Missing keys throw a JSONException
	 * before the try block. Any Exception or Error from the native call, for example a library
	 * that fails to load, is only logged, so the caller then receives {"result":""}.
	 */
	public static JSONObject fetchServiceAccounts(JSONObject inputData) {
		
		JSONObject resultData = new JSONObject();
		
		if(inputData == null) {
			return null;
		}
		
		String memberResDns = inputData.getString("memberResDns");
		String userPrefixName = inputData.getString("userPrefixName");
		String userPassword = inputData.getString("userPassword");
		String userPrincipalName = inputData.getString("userPrincipalName");
		String dcDnsName = inputData.getString("dcDnsName");
		String localUser = inputData.getString("localUser");
		
		String result = "";
		try {
			
			// The password is replaced by asterisks so that it never reaches the log.
			String argLog = memberResDns + " , " + userPrefixName + " , **** , " + userPrincipalName + " , " + localUser + " , " + dcDnsName;
			log.log(Level.INFO, "Arguments for the listServices " + argLog);
			 // The argument order differs from the order the keys are read: localUser comes before
			 // dcDnsName. Keep this order if the signature of listServices changes.
			 result = CppCsharpConnect.listServices(memberResDns, userPrefixName, userPassword, userPrincipalName,
					localUser, dcDnsName);
			 log.log(Level.INFO, "Calling listServices function in CppCsharpConnect.dll ");
		}
		catch(Exception ex) {
			log.log(Level.INFO, "Exception occured in listServices dll " + ex.getMessage());
		}catch(Error er) {
			log.log(Level.INFO, "Error occured in listServices dll " + er.getMessage());
		}
		log.log(Level.FINEST, "Result of the executed command as below");
		log.log(Level.INFO, result);
		
		resultData.put("result", result);
		return resultData;
	}
	
	/**
	 * All required keys are read before the try block, so a missing key surfaces as a raw
	 * JSONException. Failures inside the try block, including an Error from native code, are
	 * rethrown as a plain Exception with the original as its cause.
	 */
	public static JSONObject fetchScheduledTasks(JSONObject inputData) throws Exception {

		JSONObject resultData = new JSONObject();

		// When the flag is absent it defaults to false, so the DLL path below is taken.
		boolean executeViaPowerShell = inputData.optBoolean("executeViaPowerShell");
		String dnsName = inputData.getString("dnsName1");
		String upn = inputData.getString("upn");
		String userPass = inputData.getString("userPass1");
		String domainName = inputData.getString("domainName");
		String accountName = inputData.getString("accountName");
		String sid = inputData.getString("sid");
		boolean isLocal = inputData.optBoolean("isLocal");

		String result = "";
		
		try {
			if(executeViaPowerShell) {
				
				// If "fileName1" is missing, optString gives "" and psPath then names the scripts
				// directory itself. The path is always built from server.dir; fromAG is not
				// consulted here.
				String scriptName = inputData.optString("fileName1");
				String resetuserName = inputData.getString("resetuserName");
				String resetuserName1 = inputData.getString("resetuserName1");
				String psPath = System.getProperty("server.dir") + File.separator + "scripts" + File.separator + scriptName;
				
				result = executePowerShellForScheduledTasks(dnsName, upn, userPass, psPath, resetuserName, resetuserName1);
				
				resultData.put("result", result);
				return resultData;
			}
			
			// The account is passed as domain\account. For example, domainName "CORP" and
			// accountName "svc_app" give "CORP\svc_app".
			result = CppCsharpConnect.listUserSchTask(dnsName, upn, isLocal, userPass, domainName + "\\" + accountName, sid); // fetching all scheduled tasks using dll
			resultData.put("result", result);
			return resultData;			
		}catch(Exception exception) {
			log.log(Level.INFO, exception.getMessage());
			log.log(Level.FINEST, exception.getMessage(), exception);
			throw new Exception(exception);
		}catch(Error error) {
			log.log(Level.INFO, error.getMessage());
			log.log(Level.FINEST, error.getMessage(), error);
			throw new Exception(error);
		}
		
	}

	/**
	 * Three steps run in a fixed order: trust the host, run the script remotely, then untrust the
	 * host. The outputs of the two local PowerShell calls are only logged, and their success is
	 * not checked. If remotePowershell throws, the exception propagates before the removal step
	 * runs, and the TrustedHosts entry is left in place.
	 */
	public static String executePowerShellForScheduledTasks(String dnsName, String upn, String userPass,
			 String psPath, String resetuserName, String resetuserName1) {

		String powershellCmd = "";
		long id = 1790L;
		// -Concatenate appends dnsName to any existing TrustedHosts list instead of replacing it.
		// -Force suppresses the confirmation prompt.
		String setTrustHost = "Set-Item WSMan:\\localhost\\Client\\TrustedHosts -Value \"" + dnsName
				+ "\" -Concatenate -Force";
		powershellCmd = "powershell -command " + setTrustHost;

		log.log(Level.FINEST, "Powershell command : " + powershellCmd);
		log.log(Level.INFO, "Powershell command Result in set schdll  : "
				+ ProcessCommandUtil.execProcess(id, powershellCmd, true, false, false, null));

		// The two reset user names are joined with '#', so "svc1" and "svc2" are sent as
		// "svc1#svc2".
		String result = CppCsharpConnect.remotePowershell(dnsName, upn, userPass, psPath, resetuserName + "#" + resetuserName1);

		// The script tries the patterns in order: ",host", then "host,", then the bare host. For
		// example, with host "web01", "a,web01,b" becomes "a,b", "web01,b" becomes "b", and
		// "web01" becomes "".
		String removeTrustHost = "$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value);";

		removeTrustHost += "if($newvalue.Contains('," + dnsName + "'))" + "{" + "$newvalue = "
				+ "((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace('," + dnsName + "','')" + "}"
				+ "elseif ($newvalue.Contains('" + dnsName + ",'))" + "{" + "$newvalue = "
				+ "((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace('" + dnsName
				+ ",','')" + "}" + "elseif ($newvalue.Contains('" + dnsName + "'))" + "{" + "$newvalue = "
				+ "((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace('" + dnsName + "','')"
				+ "}" + "else{" + "$newvalue = "
				+ "((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace(',"+dnsName +",',',')" + "};";
		
		removeTrustHost += "Set-Item WSMan:\\localhost\\Client\\TrustedHosts $newvalue -Force";

		powershellCmd = "powershell -command " + removeTrustHost;
		log.log(Level.FINEST, "Powershell command : " + powershellCmd);
		log.log(Level.INFO, "Powershell command Result in set schdll  : "
				+ ProcessCommandUtil.execProcess(id, powershellCmd, true, false, false, null));
		// Only the output of the remote script is returned; the TrustedHosts results appear in the
		// log.
		return result;
	}

	/**
	 * Every key is read with optString or optBoolean, so missing values become "" or false instead
	 * of throwing. The command that enables PS remoting is not run here. It is handed, together
	 * with the script path, to WindowsDomainResetUtils.connectPowershellFetch, and that call's
	 * output is returned under "outputResponseFetch".
	 */
	public static JSONObject fetchIISWebConfig(JSONObject inputData) throws Exception {

		String serverHome = inputData.optBoolean("fromAG") ? System.getProperty("app.home") : System.getProperty("server.dir");
		JSONObject result = new JSONObject();

		String scriptName = "iiswebconf.ps1";
		String psPath = serverHome + File.separator + "scripts" + File.separator + scriptName;

		String fileName = "RemCom.exe";
		String filePath = serverHome + File.separator + "bin" + File.separator + fileName;

		String resetUserName = inputData.optString("resetUserName");
		boolean isResetPwd = inputData.optBoolean("isResetPwd");
		String memberDnsName = inputData.optString("memberDnsName");
		String loginUser = inputData.optString("loginUser");
		String ipAddress = inputData.optString("ipAddress");
		String dcResourceName = inputData.optString("dcResourceName");
		String iisWebconfigAccName = inputData.optString("iisWebconfigAccName");

		String iDnPrincipalName = inputData.optString("iDnPrincipalName");
		String iUserPass = inputData.optString("iUserPass");

		String command = filePath + " \\\\" + memberDnsName + " /user:" + iDnPrincipalName + " /pwd:" + iUserPass
				+ " \"  powershell -command Enable-PSRemoting -Force\"";
		String cmdWoPwd = filePath + " \\\\" + memberDnsName + " /user:" + iDnPrincipalName
				+ " /pwd: ***** \"  powershell -command Enable-PSRemoting -Force\"";

		log.log(Level.FINEST, "Remcom command : {0}" + cmdWoPwd);
		String outputResponseFetch = WindowsDomainResetUtils.connectPowershellFetch(memberDnsName, iDnPrincipalName,
				iUserPass, psPath, resetUserName, command, isResetPwd, loginUser, ipAddress, dcResourceName,
				iisWebconfigAccName, inputData.optBoolean("fromAG"));

		result.put("outputResponseFetch", outputResponseFetch);
		return result;
	}
}
