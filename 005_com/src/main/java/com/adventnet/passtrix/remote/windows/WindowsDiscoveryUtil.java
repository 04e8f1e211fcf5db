/*
 * Retrieves Windows account, service and scheduled-task data from a remote host by passing
 * JSON-supplied host names and credentials to native methods in CppCsharpConnect, and returns the
 * raw text or a parsed form of it. Each public method reads its own JSON keys; missing keys raise
 * JSONException from org.json before any native call is made. Native failures are caught and
 * logged, so callers get an empty result rather than an exception. The scheduled-task path can run
 * a PowerShell script instead, which adds the target to the local WinRM TrustedHosts list before
 * the call and removes it afterwards.
 */
package com.adventnet.passtrix.remote.windows;

import com.adventnet.passtrix.CppCsharpConnect;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WindowsDiscoveryUtil {
    private static final Logger LOGGER = Logger.getLogger(WindowsDiscoveryUtil.class.getName());

    /**
     * Picks one of two native listing calls by the isNonAscii flag. The resultStr argument starts
     * as "", so it is the value returned when the chosen call fails.
     */
    public static String discoverAccounts(JSONObject inputData) {
        boolean isNonAscii = inputData.getBoolean("isNonAscii");
        String dnsName = inputData.getString("dnsName");
        String logName = inputData.getString("logName");
        String password = inputData.getString("password");
        String domainName = inputData.getString("domainName");
        String resultStr = "";
        // The millisecond timestamp keeps concurrent calls from sharing a file name. The path is
        // built on every call but used only by the non-ASCII branch.
        String tempFileName = "users__accounts__" + System.currentTimeMillis() + ".txt";
        //temporary file placed in app.home/scripts
        String tempFileWOQuot = System.getProperty("app.home") + File.separator + "scripts" + File.separator + tempFileName;
        if(isNonAscii)
        {
            resultStr =  discoverAccountForNonAscii(dnsName, logName, password, domainName, resultStr, tempFileWOQuot);
        }
        else
        {
            resultStr =  discoverAccountsDirectly(dnsName, logName, password, domainName, resultStr);
        }
       LOGGER.log(Level.FINEST, "Result of the command : {0}"+resultStr);
        return resultStr;
    }

    /**
     * The native return value is kept if the file step fails. When the file is read successfully,
     * its content replaces that value.
     */
    private static String discoverAccountForNonAscii(String dnsName, String logName, String password, String domainName, String resultStr, String tempFileWOQuot) {
        try {
            resultStr = CppCsharpConnect.listUserAccountNonAscii(dnsName, logName, password, domainName, tempFileWOQuot);
            try{
                // the native call writes the account list into the temporary file
                File fileDir = new File(tempFileWOQuot);
                BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(fileDir.toPath()), StandardCharsets.UTF_8));
                String strLine = "";
                StringBuilder sb = new StringBuilder();
                // Lines are concatenated with no separator. For example, file lines "a" and "b"
                // become "ab".
                while ((strLine = reader.readLine()) != null) {
                    sb.append(strLine);
                }
                reader.close();
                // The file is deleted only after a successful read, so an exception thrown while
                // reading leaves it in the scripts folder.
                fileDir.delete();
                byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
                resultStr = new String(bytes, StandardCharsets.UTF_8);
            }
            catch(Exception e)
            {
               // This inner catch means a failed file read still returns whatever the native call
               // itself returned.
               LOGGER.log(Level.INFO, "Exception occured in listUserAccountNonAscii dll {0}"+e.getMessage());
            }
        } catch (Exception ex) {
              LOGGER.log(Level.INFO, "Exception occured in listuseraccountsnonascii dll {0}"+ex.getMessage());
        } catch (Error er) {
            LOGGER.log(Level.INFO, "Error occured in listuseraccountsnonascii dll {0}"+er.getMessage());
        }
        return resultStr;
    }

    /**
     * Returns the native result unchanged, or the passed-in resultStr if the call throws any
     * Exception or Error.
     */
    private static String discoverAccountsDirectly(String dnsName, String logName, String password, String domainName, String resultStr) {
        try {
            // The password is replaced by asterisks so the argument log never contains it.
            String argLog = dnsName + " , " + logName + " , **** , " + domainName;
            LOGGER.log(Level.FINEST, "Arguments for the listUserAccount {0}"+argLog);
            resultStr = CppCsharpConnect.listUserAccount(dnsName, logName, password, domainName);
            LOGGER.log(Level.INFO, "Calling listUserAccount function in CppCsharpConnect.dll ");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception occured in listUserAccount dll {0}"+ex.getMessage());
        } catch (Error er) {
            LOGGER.log(Level.INFO, "Error occured in listUserAccount dll {0}"+er.getMessage());
        }
        return resultStr;
    }

    /**
     * Returns one Hashtable per output line, but only when the native output mentions SERVICE_NAME
     * at all. Otherwise the list is empty.
     */
    public static ArrayList discoverLocalServiceAccounts(JSONObject inputData) {
        ArrayList serviceList = new ArrayList();
        String result = "";
        String loginName = inputData.getString("loginName");
        String dnsName = inputData.getString("dnsName");
        String accountName = inputData.getString("accountName");
        String domainName = inputData.getString("domainName");
        String userPass = inputData.getString("userPass1");
		
        try {
            // Only the part after the first backslash is passed as the login. If loginName has no
            // backslash, priAcc[1] throws inside the try, the error is logged, and the method
            // returns an empty list.
            String[] priAcc = loginName.split("\\\\");
        String argLog = dnsName + " , " + priAcc[1] + " , **** , " + accountName + " , " + domainName;
        LOGGER.log(Level.INFO, "Arguments for the listLocalService {0}"+argLog);
            result = CppCsharpConnect.listLocalService(dnsName, priAcc[1], userPass, accountName, domainName);
            LOGGER.log(Level.INFO, "Calling listLocalService function in CppCsharpConnect.dll ");
        } catch (Exception ex) {
         LOGGER.log(Level.INFO, "Exception occured in listLocalService dll {0}"+ex.getMessage());
        } catch (Error er) {
            LOGGER.log(Level.INFO, "Error occured in listLocalService dll "+er.getMessage());
        }
        LOGGER.log(Level.FINEST, "Result of the command to fetch the services");
        LOGGER.log(Level.FINEST, result);
        String[] resultArray = result.split("\n");
        if (result.contains("SERVICE_NAME")) {
            for (String line : resultArray) {
                Hashtable<String, String> hash = new Hashtable();
                // The value keeps everything after the marker. For example, "SERVICE_NAME:
                // Spooler" yields the value " Spooler", with its leading space (and a trailing
                // carriage return if the output used CRLF line endings).
                String[] serviceParts = line.split("SERVICE_NAME:");
                if (serviceParts.length > 1) {
                    hash.put("SERVICE_NAME", serviceParts[1]);
                }
                // Lines without the marker still add an empty Hashtable, so the list size equals
                // the line count.
                serviceList.add(hash);
            }
        }
        return serviceList;
    }
    
    public static JSONObject fetchLocalScheduleTasks(JSONObject inputData) {
        JSONObject resultData= new JSONObject();
        String result = "";
        String accountName = inputData.getString("accountName");
        String dnsName = inputData.getString("dnsName1");
        String userPass = inputData.getString("userPass1");
        String upn = inputData.getString("upn");
        // optBoolean yields false when the key is absent, so the native branch is the default.
        boolean isLocal = inputData.optBoolean("isLocal");
        boolean executeViaPowerShell= inputData.optBoolean("executeViaPowerShell");
	if(executeViaPowerShell){
			
				// Both account forms are joined with "#" into one argument for the remote script.
				String resetuserName = dnsName+"\\"+accountName;
				String localResetUserName = ".\\"+accountName;
				String scriptName = "getschtask.ps1";
				String psPath = System.getProperty("server.dir") + File.separator + "scripts" + File.separator + scriptName;
				String powershellCmd = "";
				long id = 1790;
				// add the host to the WinRM trusted hosts before running the remote script
				String dnsLiteral = escapePowershellLiteral(dnsName);
				// -Concatenate appends the host to the existing TrustedHosts list instead of
				// replacing it.
				String setTrustHost = "Set-Item WSMan:\\localhost\\Client\\TrustedHosts -Value '" + dnsLiteral + "' -Concatenate -Force";
				powershellCmd = toEncodedPowershellCommand(setTrustHost);
				LOGGER.log(Level.FINEST, "Powershell command : " + setTrustHost);
				LOGGER.log(Level.INFO, "Powershell command Result in set schdll  : " + ProcessCommandUtil.execProcess(id, powershellCmd, true, false, false, null));
				// If this call throws, the removal commands below are skipped and the host stays
				// trusted.
				result = CppCsharpConnect.remotePowershell(dnsName, upn, userPass, psPath, resetuserName + "#" + localResetUserName);
			
				// remove the host from the WinRM trusted hosts again
				String removeTrustHost = "$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value);";
				// The checks run in a fixed order. For the list "a,host", ",host" matches first
				// and leaves "a". For "host,b", ",host" is absent and "host," matches, leaving
				// "b". A list holding only "host" becomes empty.
				removeTrustHost += "if($newvalue.Contains('," + dnsLiteral + "')){$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace(',"+ dnsLiteral + "','')}";
				removeTrustHost += "elseif ($newvalue.Contains('" + dnsLiteral + ",')){$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace('" + dnsLiteral + ",','')}";
				removeTrustHost += "elseif ($newvalue.Contains('" + dnsLiteral + "')){$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace('" + dnsLiteral + "','')}";
				// This branch collapses ",host," to "," so the neighbouring entries stay
				// comma-separated.
				removeTrustHost += "else{$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace(',"+ dnsLiteral + ",',',')};";
				removeTrustHost += "Set-Item WSMan:\\localhost\\Client\\TrustedHosts $newvalue -Force";
				powershellCmd = toEncodedPowershellCommand(removeTrustHost);
				LOGGER.log(Level.FINEST, "Powershell command : " + removeTrustHost);
				LOGGER.log(Level.INFO, "Powershell command Result in set schdll  : " + ProcessCommandUtil.execProcess(id, powershellCmd, true, false, false, null));
			
        
	}else{    
        // The account SID is read first because listUserSchTask takes it as an argument.
        String sid = CppCsharpConnect.readSID(dnsName,upn,userPass,accountName);
        result = CppCsharpConnect.listUserSchTask(dnsName, upn, isLocal, userPass,accountName,sid);
        }
        resultData.put("result",result);
        return resultData;
    }

    /**
     * Doubles every single-quote character, including the typographic variants, because PowerShell
     * treats each of them as a quote inside single-quoted strings. For example, "o'host" becomes
     * "o''host".
     */
    private static String escapePowershellLiteral(String value) {
        return value.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
    }

    /**
     * PowerShell's -EncodedCommand expects Base64 of UTF-16LE text. Encoding the script this way
     * avoids command-line quoting of its quotes, semicolons and backslashes.
     */
    private static String toEncodedPowershellCommand(String script) {
        return "powershell -EncodedCommand " + Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
    }

}
