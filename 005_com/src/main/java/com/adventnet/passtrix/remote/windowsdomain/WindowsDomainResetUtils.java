/*
 * Verifies and changes the passwords of Windows domain accounts, and updates the copies of those
 * passwords kept on member servers in services, IIS application pools, scheduled tasks and IIS
 * web.config files. Each public method reads its connection and credential fields from a
 * JSONObject and returns a JSONObject or string describing the outcome. Directory work goes
 * through WorkStationDiscoverUtil.getDomainUserInfo to get the account's adsPath, which
 * CppCsharpConnect then uses for the actual check or change. When the primary domain controller
 * fails, the same step is repeated over the secondaryDCs array, capped by resetLimitStr (default
 * 5). Member-server work uses CppCsharpConnect calls, remote PowerShell, or command lines built
 * around the executable in the install's bin directory and run by ProcessCommandUtil. The class
 * keeps no state besides its logger.
 */
package com.adventnet.passtrix.remote.windowsdomain;

import com.adventnet.passtrix.CppCsharpConnect;
import com.adventnet.passtrix.remote.windows.ProcessCommandUtil;
import com.adventnet.passtrix.utils.HelperUtil;
import com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper: every method takes its inputs from the JSONObject argument, so the key names
 * read below are the contract with callers.
 */
public class WindowsDomainResetUtils {
    private static Logger log = Logger.getLogger(WindowsDomainResetUtils.class.getName());
      
      /**
       * Checks whether the controller in dnsName accepts the admin credentials
       * (userName/userPass), then falls back to each secondary controller in turn. The result
       * starts true, so a missing dnsName skips every check and returns true. A failed primary
       * with no secondaryDCs returns false. Exceptions are logged and swallowed, and the method
       * returns whatever isAvailable held at that point.
       */
      public static boolean isDeviceAvailable(JSONObject verifyData)throws Exception
      {
        boolean isAvailable = true;
        try{
            // A default of null means an absent dnsName skips the primary check entirely rather
            // than probing an empty host name.
            String dnsName = verifyData.optString("dnsName",null);
            String account = verifyData.optString("accountName",null);
            String userName = verifyData.optString("userName",null);
            String userPass = verifyData.optString("userPass",null);
            Boolean isSSL = verifyData.optBoolean("isSSL");
            String password = verifyData.optString("password",null);
            boolean isXSSWhiteListEnabled = verifyData.optBoolean("isXSSWhiteListEnabled",false);
            boolean isXSSBlackListEnabled = verifyData.optBoolean("isXSSBlackListEnabled",false);
            boolean fromAG = verifyData.optBoolean("fromAG");
            
            if (dnsName != null){
                // Passing null as the account password makes isDomainPasswordSync authenticate
                // with userName/userPass instead of the account's own password.
                isAvailable = isDomainPasswordSync(dnsName, account, null, userName, userPass, isSSL,isXSSWhiteListEnabled,isXSSBlackListEnabled,fromAG);
            }
            
            if(!isAvailable)
            {
                // Secondary controllers are only consulted after the primary check has failed.
                JSONArray secondaryDCs= verifyData.optJSONArray("secondaryDCs",null);
                if(secondaryDCs !=null)
                {
                    int resetLimit = 5;
                    // optString without a default returns an empty string for a missing key, so
                    // parseInt throws, the error is logged and the limit stays at 5.
                    String resetLimitStr = verifyData.optString("resetLimitStr");
                    if(resetLimitStr != null)
                    {
                        try
                        {
                        resetLimit = Integer.parseInt(resetLimitStr);
                        log.log(Level.FINEST, "Group Limit got from System properties : {0}"+resetLimitStr);
                        }catch(Exception ex)
                        {
                            log.log(Level.SEVERE,"Error during password verification : {0}"+ex.getMessage());
                        }
                    }
                    // The whole list is skipped when it is longer than the limit: with the default
                    // of 5, six secondary controllers means none is tried and the result stays
                    // false.
                    if(secondaryDCs !=null && secondaryDCs.length() <= resetLimit)
                    {
                        // Stops at the first controller that succeeds; if all fail, isAvailable
                        // keeps the last controller's false.
                        for (Object secondaryDC : secondaryDCs) 
                        {
                            isAvailable = isDomainPasswordSync(secondaryDC.toString(), account, null, userName, userPass, isSSL,isXSSWhiteListEnabled,isXSSBlackListEnabled,fromAG);
                            if(isAvailable)
                            {
                                break;
                            }
                        }
                    }
                }
            }
        }catch(Exception ex)
        {
          log.log(Level.SEVERE,"Error during password verification : {0}"+ex.getMessage());
        }
        return isAvailable;
      }
    /**
     * Checks that the stored password (the password key) is still current for accountName, using
     * userName/userPass for the directory lookup. Returns isPasswordSync together with the raw
     * lookup Properties under DomainUserinfo. Unlike isDeviceAvailable, this method does not catch
     * exceptions from the lookup, so they reach the caller.
     */
    public static JSONObject verifyIsSync(JSONObject verifyData)throws Exception
    {
        JSONObject verifyDetails = new JSONObject();
        boolean isSync = false;
            WorkStationDiscoverUtil util = WorkStationDiscoverUtil.getInstance();
            String dPath="";
            ArrayList accList= new ArrayList();
            accList.add("adsPath");
            accList.add("userPrincipalName");
            // optString without a default yields an empty string for missing keys, so none of
            // these strings is null.
            String dnsName = verifyData.optString("dnsName");
            String account = verifyData.optString("accountName");
            String userName = verifyData.optString("userName");
            String userPass = verifyData.optString("userPass");
            Boolean isSSL = verifyData.optBoolean("isSSL");
            String password = verifyData.optString("password");
            boolean isXSSWhiteListEnabled = verifyData.optBoolean("isXSSWhiteListEnabled",false);
            boolean isXSSBlackListEnabled = verifyData.optBoolean("isXSSBlackListEnabled",false);
            boolean fromAG = verifyData.optBoolean("fromAG");
            Properties DomainUserinfo = null;
            // fromAG selects the getDomainUserInfo overload that also takes the XSS allow-list and
            // block-list flags. Both overloads request the adsPath and userPrincipalName
            // attributes listed in accList.
            if (fromAG){
                DomainUserinfo = util.getDomainUserInfo(dnsName, dnsName, account,userName,userPass,accList,isSSL.booleanValue(),isXSSWhiteListEnabled,isXSSBlackListEnabled);
            }else{
                    DomainUserinfo = util.getDomainUserInfo(dnsName, dnsName, account,userName,userPass,accList,isSSL.booleanValue());
            }
            String syncResult = "Error occurred while changing domain password";
            String accountPrincipalName = ""; 
            // A null lookup result leaves isSync false and also skips the secondary controllers.
            if(DomainUserinfo != null){
                dPath = DomainUserinfo.getProperty("adsPath");
                accountPrincipalName = DomainUserinfo.getProperty("userPrincipalName");
                log.log(Level.FINEST,"DPATH : "+dPath);
                if(dPath != null)
                {
                    // The check passes only when the call returns exactly SUCCESS; a null result
                    // or any other text counts as out of sync and sends control to the secondary
                    // controllers.
                    syncResult = CppCsharpConnect.isDomainPasswordSync(dPath,account,password); 
                    if( syncResult == null || (syncResult != null && !(syncResult.equals("SUCCESS"))))
                    {
                        isSync = false; 
                    }
                    else if(syncResult.equals("SUCCESS"))
                    {
                        isSync = true; 
                    }
                }

                if(!isSync)
                {
                    JSONArray secondaryDCs= verifyData.optJSONArray("secondaryDCs",null);
                    if(secondaryDCs !=null)
                    {
                        int resetLimit = 5;
                        // Here the default is null, so a missing key keeps the limit at 5 without
                        // a parse attempt.
                        String resetLimitStr = verifyData.optString("resetLimitStr",null);
                        if(resetLimitStr != null)
                        {
                            try
                            {
                            resetLimit = Integer.parseInt(resetLimitStr);
                            log.log(Level.FINEST, "Group Limit got from System properties : {0}"+resetLimitStr);
                            }catch(Exception ex)
                            {
                                log.log(Level.SEVERE,"Error during password verification : {0}"+ex.getMessage());
                            }
                        }
                        if(secondaryDCs !=null && secondaryDCs.length() <= resetLimit)
                        {
                            for (Object secondaryDC : secondaryDCs) 
                            {
                                // The stored password is passed here. Because optString never
                                // returns null, each secondary controller checks account/password
                                // rather than the admin credentials.
                                isSync = isDomainPasswordSync(secondaryDC.toString(), account, password, userName, userPass, isSSL,isXSSWhiteListEnabled,isXSSBlackListEnabled,fromAG);
                                if(isSync)
                                {
                                    break;
                                }
                            }
                        }
                    }
                }
            }

                // isSync is false unless the primary controller or one of the secondary
                // controllers returned SUCCESS.
                verifyDetails.put("isPasswordSync",isSync);
                verifyDetails.put("DomainUserinfo",DomainUserinfo);
    
        return verifyDetails;
    }
    /**
     * Tests TCP reachability of a directory server. Port choice: a non-empty adPort wins,
     * otherwise 636 when isSSL is set, otherwise 389; for example, adPort "" with isSSL true gives
     * 636. A non-numeric adPort makes parseInt throw before any connection attempt, and that
     * exception reaches the caller.
     */
    private static boolean isReachableByPort(String serverName,boolean isSSL,String adPort ) throws Exception{
     boolean isServerAvailable = false; 
     Socket socket = null;
     int serverPort = 389;
     if(adPort != null && !adPort.equals(""))
     {
      serverPort = Integer.parseInt(adPort);    
     }
     else if(isSSL)
     {
         serverPort = 636;
     }
     // A null or blank server name returns false without opening a socket.
     if(serverName == null || "".equals(serverName.trim()))
         return isServerAvailable;
        try {
            // The Socket constructor either connects or throws, so reaching isConnected means the
            // connection succeeded; a connection error is logged and leaves false.
            socket = new Socket(serverName,serverPort);
            isServerAvailable = socket.isConnected();
        } catch (Exception ex) {
            log.log(Level.INFO,"Error occured in Socket Connection : "+ex.getMessage()+ex);
        }finally
        {
         // The socket serves only as a probe and is closed straight away; a failure while closing
         // propagates because the method declares Exception.
         if(socket!=null)
         socket.close();   
        }
        return isServerAvailable;
    }
    /**
     * Looks up the account on one controller and asks CppCsharpConnect whether the given password
     * is current. Returns true only when that call yields SUCCESS. A missing lookup result, a
     * missing adsPath, a null or other result, or any exception all give false, so callers can
     * loop over controllers without handling errors themselves.
     */
    private static boolean isDomainPasswordSync(String dnsName,String account,String accountPass,String userName,String userPass,boolean isSSL,boolean isWhiteListEnabled,boolean isBlackListEnabled,boolean fromAG)
    {
        boolean isAvailable = true;
        try
        {
        WorkStationDiscoverUtil util = WorkStationDiscoverUtil.getInstance();
        String dPath="";
        ArrayList accList= new ArrayList();
        accList.add("adsPath");
        accList.add("userPrincipalName");
        Properties pList = null;
        if (fromAG){
            pList = util.getDomainUserInfo(dnsName, dnsName, account,userName,userPass,accList,isSSL,isWhiteListEnabled,isBlackListEnabled);
        }else{
            pList = util.getDomainUserInfo(dnsName, dnsName, account,userName,userPass,accList,isSSL);
        }
        String syncResult=  "";
        if(pList != null){
            dPath = pList.getProperty("adsPath");
            if(dPath != null)
            { 
                // Credential choice: a non-null accountPass checks account with that password,
                // otherwise userName/userPass are checked. isDeviceAvailable passes null;
                // verifyIsSync passes the stored password.
                syncResult = CppCsharpConnect.isDomainPasswordSync(dPath,accountPass != null ? account : userName,accountPass != null ? accountPass : userPass);
                if( syncResult != null && !"SUCCESS".equals(syncResult) )
                {
                    isAvailable =  false;    
                }
                else if(syncResult == null)
                {
                    isAvailable = false;
                }
            }
            else
            {
                isAvailable = false;
            }
        }
        else
        {
            isAvailable = false;
        }
        }catch(Exception exp)
        {
            isAvailable = false;
            log.log(Level.INFO,"Error during password verification : {0}"+exp.getMessage());
        }
        return isAvailable;
    }
    /**
     * Changes the domain password, trying the primary controller first and then each secondary
     * controller until one reports success. Returns isResetDone, errorMessage, and the
     * userPrincipalName from the controller that succeeded, or from the primary attempt when none
     * did. If an exception occurs, its message is logged and the returned object may be empty.
     */
    public static JSONObject changeRemotePasswordWindowsDomain(JSONObject resetData)
    {
         JSONObject resetJson = new JSONObject();
         boolean isResetDone = false;
         String dnsName = resetData.optString("dnsName");
         String account = resetData.optString("accountName");
         String userName = resetData.optString("userName");
         String userPass = resetData.optString("userPass");
         Boolean isSSL = resetData.optBoolean("isSSL");
         String newPassword = resetData.optString("newPassword");
         String adPort = resetData.optString("adPort");
         boolean isXSSWhiteListEnabled = resetData.optBoolean("isXSSWhiteListEnabled",false);
         boolean isXSSBlackListEnabled = resetData.optBoolean("isXSSBlackListEnabled",false);
         boolean fromAG = resetData.optBoolean("fromAG");
          String errorMessage = "Error occurred while changing domain password";    
          String accountPrincipalName = "";
         try
         {
             // optString returns an empty string rather than null, so this branch always runs; an
             // empty name fails the reachability probe in domainPasswordReset and gives
             // isResetDone false.
             if(dnsName != null)
             {
                JSONObject resultJSON = domainPasswordReset(dnsName, account, userName, userPass, newPassword, isSSL,adPort,isXSSWhiteListEnabled,isXSSBlackListEnabled,fromAG);
                isResetDone = resultJSON.getBoolean("isResetDone");
                accountPrincipalName = resultJSON.getString("accountPrincipalName");
             }    
             if(!isResetDone)
            {
                JSONArray secondaryDCs= resetData.optJSONArray("secondaryDCs",null); 
                int resetLimit = 5;
                // resetLimitStr defaults to null, so a missing key keeps the limit at 5; a
                // non-numeric value is logged and also keeps 5.
                String resetLimitStr = resetData.optString("resetLimitStr",null);
                if(resetLimitStr != null)
                {
                    try
                    {
                    resetLimit = Integer.parseInt(resetLimitStr);
                    log.log(Level.FINEST, "Group Limit got from System properties : {0}"+resetLimitStr);
                    }catch(Exception ex)
                    {
                        log.log(Level.INFO,"Error during password verification : {0}"+ex.getMessage());
                    }
                }
                String secDomainController = "";
                // No secondary controller is tried when the array is absent or when its length
                // exceeds the limit.
                if(secondaryDCs !=null && secondaryDCs.length() <= resetLimit)
                {
                    for (Object secondaryDC : secondaryDCs) 
                    {
                        // Each secondaryDCs entry must be a string for this cast; any other type
                        // throws ClassCastException, which the outer catch logs.
                        JSONObject resultJSON = domainPasswordReset((String) secondaryDC, account, userName, userPass, newPassword, isSSL,adPort,isXSSWhiteListEnabled,isXSSBlackListEnabled,fromAG);
                        isResetDone = resultJSON.getBoolean("isResetDone");
                        if(isResetDone)
                        {
                            accountPrincipalName = resultJSON.getString("accountPrincipalName");
                            secDomainController = (String) secondaryDC;
                            break;
                        }
                    }
                }
            }
            resetJson.put("isResetDone",isResetDone);
            resetJson.put("accountPrincipalName",accountPrincipalName);
            // errorMessage carries the fixed text assigned at the top; the per-controller
            // errorMessage from domainPasswordReset is not copied into this result.
            resetJson.put("errorMessage",errorMessage);
         }catch(Exception exception)
         {
            log.log(Level.INFO,"Exception occured while changing password for windowsdomain"+exception.getMessage()); 
         }
         return resetJson;
    }
    /**
     * Performs one password change against a single controller. It probes the directory port,
     * looks up the account's adsPath and userPrincipalName, and then calls
     * CppCsharpConnect.changeDomainPassword with the lookup credentials and the new password. The
     * returned JSON always holds all three keys, with empty strings and false when the controller
     * was unreachable.
     */
    private static JSONObject domainPasswordReset(String dnsName,String account,String userName,String userPass,String newPassword,boolean isSSL,String adPort,boolean isXSSWhiteListEnabled,boolean isXSSBlackListEnabled,boolean fromAG)throws Exception
    {
        boolean isResetDone = false;    
        String accountPrincipalName = "";
        String errorMessage = "";
        JSONObject resultJson = new JSONObject();
        // An unreachable controller skips both the lookup and the change, so the result keeps its
        // initial empty and false values.
        if(isReachableByPort(dnsName,isSSL,adPort)){
            WorkStationDiscoverUtil util = WorkStationDiscoverUtil.getInstance();
            String dPath="";
            ArrayList accList= new ArrayList();
            accList.add("adsPath");
            accList.add("userPrincipalName");
            log.log(Level.FINEST, "Going to get the account user info");
            Properties pList = null;
            if(fromAG){
                pList = util.getDomainUserInfo(dnsName, dnsName, account,userName,userPass,accList,isSSL,isXSSWhiteListEnabled,isXSSBlackListEnabled);
            }else{
                pList = util.getDomainUserInfo(dnsName, dnsName, account,userName,userPass,accList,isSSL);
            }
            log.log(Level.FINEST, "Account Info got from domain : {0}"+pList);
            String resetResult = "";
            if(pList != null)
            {
                dPath = pList.getProperty("adsPath");
                accountPrincipalName = pList.getProperty("userPrincipalName");
                // Normalises a missing or empty principal name to an empty string, so callers can
                // read the key with getString without a null check.
                accountPrincipalName = (accountPrincipalName != null && !accountPrincipalName.isEmpty())?accountPrincipalName:"";
                log.log(Level.FINEST, "ADSPATH : {0}"+dPath);
                if(dPath != null)
                { 
                    // When adsPath is missing, resetResult stays empty and no change is attempted.
                    resetResult = CppCsharpConnect.changeDomainPassword(dPath,userName,userPass,newPassword); 
                }
                log.log(Level.FINEST, "Result of the domain password reset : {0}"+resetResult);
            }
            // An empty resetResult (no lookup result or no adsPath) also lands here, leaving
            // isResetDone false with an empty errorMessage. A null result from the change call
            // matches neither branch and also leaves false.
            if(resetResult != null && !"SUCCESS".equals(resetResult))
            {
                if(resetResult.contains("authentication mechanism"))
                {
                    isResetDone = false;
                }
                errorMessage = resetResult;
                
            }
            else if("SUCCESS".equals(resetResult))
            {
                // Only an exact SUCCESS marks the reset as done.
                isResetDone = true;
            }
        }
        resultJson.put("accountPrincipalName",accountPrincipalName);
        resultJson.put("isResetDone",isResetDone);
        resultJson.put("errorMessage",errorMessage);
       return resultJson;
    }

    /**
     * Sends the new password for resetUserName on member server memberDnsName to
     * CppCsharpConnect.serviceAccountReset. Keys read with get accessors throw JSONException
     * before the try block when absent. isResetDone becomes true as soon as the call returns
     * without throwing, whatever text it puts in resultStr.
     */
    public static JSONObject resetServiceAccountPassword(JSONObject serviceDetails)throws Exception
    {
        String memberDnsName = serviceDetails.getString("memberDnsName");
        String wPassword = serviceDetails.optString("wPassword",null);
        // einewPassword and inewPassword read the same key, so both branches send the same new
        // password.
        String einewPassword = serviceDetails.getString("inewPassword");
        boolean isResetPwd = serviceDetails.getBoolean("isResetPwd");
        String iAccPrincipalName = serviceDetails.getString("accountPrincipalName");
        String resetUserName  = serviceDetails.getString("resetUserName");
        String iDnsName = serviceDetails.getString("idnsName");
        String iUserPass = serviceDetails.getString("iUserPass");
        String inewPassword = serviceDetails.getString("inewPassword");
        String wUserName = serviceDetails.optString("wUserName",null);
        String iDnPrincipalName = serviceDetails.getString("iDnPrincipalName");
        int satimeout = serviceDetails.getInt("satimeout");

        String resultStr = "";
        boolean isResetDone = false;
        try
        {

            // A non-empty wUserName/wPassword pair takes precedence; otherwise the DC credentials
            // iDnPrincipalName/iUserPass are used.
            if(wUserName != null && wPassword != null && !wUserName.equals("") && !wPassword.equals(""))
            {
                String[] priviAcc = wUserName.split("\\\\");
                // Builds a copy of the arguments for the log with the password positions replaced
                // by asterisks.
                String argLog = (memberDnsName+" , "+priviAcc[1]+" , ****"+" ,  , **** , "+isResetPwd+" , "+iAccPrincipalName+" , "+Integer.toString(satimeout)+" , "+resetUserName+" , "+priviAcc[0]+" , "+iDnsName);
                log.log(Level.FINEST , "Arguments for the serviceAccountReset {0}" +argLog);
              resultStr = CppCsharpConnect.serviceAccountReset(memberDnsName,priviAcc[1],wPassword,einewPassword,isResetPwd,iAccPrincipalName,Integer.toString(satimeout),resetUserName,priviAcc[0],iDnsName);
            }
            else
            {
                String[] priviAcc = iDnPrincipalName.split("\\\\");


                String argLog = (memberDnsName+" , "+priviAcc[1]+" , ****"+" ,  , **** , "+isResetPwd+" , "+iAccPrincipalName+" , "+Integer.toString(satimeout)+" , "+resetUserName+" , "+priviAcc[0]+" , "+iDnsName);
                log.log(Level.FINEST , "Arguments for the serviceAccountReset in else part {0}" +argLog);
                resultStr = CppCsharpConnect.serviceAccountReset(memberDnsName,priviAcc[1],iUserPass,inewPassword,isResetPwd,iAccPrincipalName,Integer.toString(satimeout),resetUserName,priviAcc[0],iDnsName);
            }
            log.log(Level.INFO, "Calling serviceAccountReset function in CppCsharpConnect.dll ");
            // Reached only when the call returned without throwing; the content of resultStr is
            // not inspected.
            isResetDone = true;

        }
        catch(Exception ex)
        {
            log.log(Level.INFO, "Exception occured in serviceAccountReset dll {0}"+ex.getMessage());
        }
        catch(Error er)
        {
            // Error is caught as well as Exception, so an Error thrown by the call also leaves
            // isResetDone false and resultStr empty instead of propagating.
            log.log(Level.INFO, "Error occured in serviceAccountReset dll {0}"+er.getMessage());
        }
        JSONObject resultJSON = new JSONObject();
        resultJSON.put("resultStr",resultStr);
        resultJSON.put("isResetDone",isResetDone);
        return resultJSON;
    }
    /**
     * Sets the new password on each IIS application pool on memberDnsName whose process identity
     * is resetUserName, running appcmd remotely through the executable in the bin directory. It
     * lists the pools (retrying up to retries attempts), sets each pool's processModel.password,
     * and optionally stops and restarts each pool. Outcomes are recorded per pool rather than
     * thrown; an exception prints its stack trace and the method returns what has been collected
     * so far.
     */
    public static JSONObject resetAppPoolAccountPassword(JSONObject appPoolDetails)
    {
        // fromAG selects the app.home system property as the install root, otherwise server.dir;
        // the bin path is built from it.
        String serverHome = appPoolDetails.optBoolean("fromAG") ? System.getProperty("app.home") : System.getProperty("server.dir");
        // Command id passed to ProcessCommandUtil. The listing attempts all use 1510, and the id
        // is incremented before each set, stop and start command.
        Long cmdId = 1510L;
        JSONObject appPoolResetResult = new JSONObject();
        JSONObject appPoolNames = new JSONObject();
        String fileName = "RemCom.exe";
        String filePath = serverHome+File.separator+"bin"+File.separator+fileName;
        String winDir = System.getenv("WINDIR"); 
        // The appcmd path is built from this machine's WINDIR environment variable and then used
        // as a path on the remote host.
        String appCmd = winDir+File.separator+"System32"+File.separator+"inetsrv"+File.separator+"appcmd";
        String resultStr = "";
        JSONObject resultJson = new JSONObject();
        try
        {
            // retries and appPoolAccName use get accessors and throw when absent; the catch below
            // then returns the still-empty resultJson.
            String memberDnsName = appPoolDetails.optString("memberDnsName");
            String resetUserName = appPoolDetails.optString("resetUserName");
            String iDnPrincipalName = appPoolDetails.optString("iDnPrincipalName");
            String iUserPass = appPoolDetails.optString("iUserPass");
            String inewPassword = appPoolDetails.optString("inewPassword");
            boolean isRestartAppPool = appPoolDetails.optBoolean("isRestartAppPool");
            int retries = appPoolDetails.getInt("retries");
            String appPoolAccName = appPoolDetails.getString("appPoolAccName");
            
            String command=null, cmdWoPwd=null;

            // Lists pool names with /text:APPPOOL.NAME, filtered on processModel.userName.
            // cmdWoPwd is the same line with the password masked and is used only for logging.
            command = filePath + " \\\\" + memberDnsName + " /user:" + iDnPrincipalName + " /pwd:\"" + iUserPass + "\" \"" + appCmd +"\" \"list\" \"apppool\" \"/text:APPPOOL.NAME\" \"/processModel.userName:"+resetUserName+"\"";
            cmdWoPwd = filePath + " \\\\" + memberDnsName + " /user:" + iDnPrincipalName + " /pwd:\"*******\" \"" + appCmd +"\" \"list\" \"apppool\" \"/text:APPPOOL.NAME\" \"/processModel.userName:"+resetUserName+"\"";
            log.log(Level.FINEST, "Going to execute the command to list the apppools");
            log.log(Level.FINEST, "{0}" + cmdWoPwd);
            
            ArrayList<String> appPoolList = null;
            
            // The do-while always runs at least once and then repeats while no pools have been
            // parsed. retries is the total attempt count: retries 3 runs at most three times, and
            // retries 0 or 1 runs once.
            int i = 1;
            do{
                resultStr = ProcessCommandUtil.execProcess(cmdId, command, true);
                log.log(Level.FINEST, "Result of the command : {0}"+resultStr);
                // The output is parsed only when it contains the list start marker; otherwise
                // appPoolList keeps its previous value for this attempt.
                if(resultStr.contains("__PMP__LIST__START__"))
                {
                    appPoolList = ProcessCommandUtil.getAppPoolList(resultStr);
                }
                i++;
            }while((i <= retries) && (appPoolList == null || appPoolList.isEmpty()));
                // Parses the final output again, repeating the last iteration's parse on the same
                // text.
                if(resultStr.contains("__PMP__LIST__START__"))
                {
                    appPoolList = ProcessCommandUtil.getAppPoolList(resultStr);
                }
             if(appPoolList != null && !appPoolList.isEmpty())
             {
                for(String appPoolName : appPoolList)
                {  
                    HashMap<String, String> resultMap = new HashMap<>();
                    
                    cmdId++;
                    command = filePath + " \\\\" + memberDnsName + " /user:" + iDnPrincipalName + " /pwd:\"" + iUserPass + "\" " + appCmd + " set apppool \"" + appPoolName + "\" /processModel.password:\"" + inewPassword + "\"";
                    cmdWoPwd = filePath + " \\\\" + memberDnsName + " /user:" + iDnPrincipalName + " /pwd:\"*******\" "+ appCmd + " set apppool \"" + appPoolName + "\" /processModel.password:\"********\"";
                    log.log(Level.FINEST, "Going to execute the command to reset the apppool account");
                    log.log(Level.FINEST,"{0}" + cmdWoPwd);
                    resultStr = ProcessCommandUtil.execProcess(cmdId, command, true);
                    log.log(Level.FINEST, "Result of the command : {0}"+resultStr);
                    
                    // Success is recognised by the appcmd confirmation text that names the pool;
                    // any other output counts as FAILED.
                    if(resultStr.contains("APPPOOL object \""+appPoolName+"\" changed")){
                      resultMap.put("RESET", "SUCCESS");
                    }else{
                      resultMap.put("RESET", "FAILED");
                    }
                    
                    if(isRestartAppPool){
                      cmdId++;
                      command = filePath + " \\\\" + memberDnsName + " /user:" + iDnPrincipalName + " /pwd:" + iUserPass + " \"" + appCmd +"\" \"stop\" \"apppool\" \"/APPPOOL.NAME:"+appPoolName+"\"";
                      cmdWoPwd = filePath + " \\\\" + memberDnsName + " /user:" + iDnPrincipalName + " /pwd:******* \"" + appCmd +"\" \"stop\" \"apppool\" \"/APPPOOL.NAME:"+appPoolName+"\"";
                      log.log(Level.FINEST, "Going to execute the command to stop the apppool");
                      log.log(Level.FINEST,"{0}" + cmdWoPwd);
                      resultStr = ProcessCommandUtil.execProcess(cmdId, command, true);
                      log.log(Level.FINEST, "Result of the command : {0}"+resultStr);
                      
                      // An already stopped pool also counts as success. The start command runs
                      // whatever the stop result was.
                      if(resultStr.contains("successfully stopped") || resultStr.contains("already stopped")){
                        resultMap.put("STOP", "SUCCESS");
                      }else{
                        resultMap.put("STOP", "FAILED");
                      }
                      
                      cmdId++;
                      command = filePath + " \\\\" + memberDnsName + " /user:" + iDnPrincipalName + " /pwd:\"" + iUserPass + "\" \"" + appCmd +"\" \"start\" \"apppool\" \"/APPPOOL.NAME:"+appPoolName+"\"";
                      cmdWoPwd = filePath + " \\\\" + memberDnsName + " /user:" + iDnPrincipalName + " /pwd:\"*******\" \"" + appCmd +"\" \"start\" \"apppool\" \"/APPPOOL.NAME:"+appPoolName+"\"";
                      log.log(Level.FINEST, "Going to execute the command to start the apppool");
                      log.log(Level.FINEST,"{0}" + cmdWoPwd);
                      resultStr = ProcessCommandUtil.execProcess(cmdId, command, true);
                      log.log(Level.FINEST, "Result of the command : {0}"+resultStr);
                      if(resultStr.contains("successfully started")){
                        resultMap.put("START", "SUCCESS");
                      }else{
                        resultMap.put("START", "FAILED");
                      }
        
                      // resultMap and the output of the start command are stored only when
                      // restarting is enabled.
                      appPoolResetResult.put("resultMap", resultMap);
                      appPoolResetResult.put("resultStr", resultStr);
                    }
                   // Every pool name maps to appPoolResetResult, which is created once before the
                   // loop.
                   appPoolNames.put(appPoolName, appPoolResetResult);
                }
             }

                resultJson.put("appPoolReset", appPoolNames);
                // org.json removes a key when it is given null, so appPoolList is absent from the
                // result when listing never produced a list.
                resultJson.put("appPoolList",appPoolList);
                // isResetDone reflects only that a list was parsed; an empty list or FAILED
                // entries still give true.
                if (appPoolList != null) {
                resultJson.put("isResetDone", true);
                } else {
                    resultJson.put("isResetDone", false);
                }
                // Because of the null removal above, the last command output is included only when
                // no pool list was obtained.
                if(!resultJson.has("appPoolList"))
                {
                resultJson.put("resultStr",resultStr);
                }
            return resultJson;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * Returns what CppCsharpConnect.readSID gives for DOMAIN\account, connecting to dcDnsName with
     * the DC credentials; for example, domainName CORP and accountName svc give CORP\svc. Missing
     * keys throw JSONException.
     */
    public static String readSid(JSONObject sidJson)
    {
        String dcDnsName = sidJson.getString("dcDnsName");
        String iDnPrincipalName = sidJson.getString("iDnPrincipalName");
        String iUserPass = sidJson.getString("iUserPass");
        String domainName = sidJson.getString("domainName");
        String accountName = sidJson.getString("accountName");

        return CppCsharpConnect.readSID(dcDnsName,iDnPrincipalName,iUserPass,domainName+"\\"+accountName);
    }
    /**
     * Resets the stored password of scheduled tasks on host dnsName that run as the account. Phase
     * one lists matching task names through a remote PowerShell script or
     * CppCsharpConnect.listUserSchTask, or through a local schtasks query when the listing reports
     * an unsupported request. Phase two changes each task's password with remote PowerShell or
     * CppCsharpConnect.resetPwdSchTask. When no task was found and the schtasks key is "true",
     * phase two instead runs the SchTasksV2 tool once per task. Per-task outcomes go into
     * taskResultMap.
     */
    public static JSONObject resetSchTasks(JSONObject schTaskJson,String dotNetVersion)throws Exception
    {
        String serverHome = schTaskJson.optBoolean("fromAG") ? System.getProperty("app.home") : System.getProperty("server.dir");
        String resultStr = "";
        JSONObject resultJson = new JSONObject();
        JSONObject taskResultMap = new JSONObject();
        ArrayList<String> taskNameList = new ArrayList<>();
        boolean isResetDone = true;
        try
        {
            String dcDnsName = schTaskJson.optString("dcDnsName");
            String wUserName = schTaskJson.optString("wUserName",null);
            String wPassword = schTaskJson.optString("wPassword",null);
            String dnsName = schTaskJson.optString("dnsName",null);
            String domainName = schTaskJson.optString("domainName");
            String accountName = schTaskJson.optString("accountName");
            String iDnPrincipalName = schTaskJson.optString("iDnPrincipalName");
            String iUserPass = schTaskJson.optString("iUserPass");
            // The SID is read before any listing and later passed to listUserSchTask; a failure
            // here aborts the whole method through the outer catch.
            String sid = CppCsharpConnect.readSID(dcDnsName,iDnPrincipalName,iUserPass,domainName+"\\"+accountName);
            // cmdId is null when the key is absent; it is used only by the local command runs in
            // the fallback paths.
            Long cmdId = schTaskJson.optLongObject("cmdId",null);
            String resetUserName = schTaskJson.optString("resetUserName",null);
            boolean isLocalComputer = false;
            String inewPassword = schTaskJson.optString("inewPassword");
            String userName = schTaskJson.optString("userName");
            Long accountId = schTaskJson.optLong("accountId");
            String powershell = schTaskJson.optString("powershell");
            String schtasks = schTaskJson.optString("schtasks");
            String fileName = "RemCom.exe";
            String filePath = serverHome+File.separator+"bin"+File.separator+fileName;
            String command=null,cmdWoPwd=null;
            String commandv2=null,cmdWoPwdv2=null;
            String changeCommand=null,changeCmdWoPwd=null;

            try
            {
                // Credential choice: a non-empty wUserName/wPassword pair logs into the member
                // host directly, otherwise the DC credentials iDnPrincipalName/iUserPass are used.
                // Listing happens only when dotNetVersion is non-empty, and a non-empty powershell
                // key selects remote PowerShell over listUserSchTask.
                if(HelperUtil.isNonEmptyString.test(wUserName) && HelperUtil.isNonEmptyString.test(wPassword))
                {
                    changeCommand = filePath+" \\\\"+dnsName+" /user:"+wUserName+" /pwd:"+wPassword+" \"schtasks /Change ";
                    cmdWoPwd = filePath+" \\\\"+dnsName+" /user:"+wUserName+" /pwd:***** \"schtasks.exe /Query /FO CSV /v\""; 
                    changeCmdWoPwd = filePath+" \\\\"+dnsName+" /user:"+wUserName+" /pwd:***** \"schtasks /Change ";
               	 // dotNetVersion must not be null. An empty value skips listing and leaves
               	 // resultStr empty, so taskNameList stays empty unless the SchTasksV2 path fills
               	 // it.
               	 if(!dotNetVersion.equals(""))
               	 {
                  	          if((!(powershell == null || "".equals(powershell))))
                  		  {
                                    String resetuserName = "";
                                    String resetUserUpn = "";
                                    resetuserName = domainName+"\\"+accountName;
                                    // The script argument is DOMAIN\account#account@domain, which
                                    // gives the script both the down-level and the UPN form of the
                                    // name; for example, CORP and svc give CORP\svc#svc@CORP.
                                    resetUserUpn = accountName+"@"+domainName;
                                    String scriptName = "getschtask.ps1";
                                    String psPath = serverHome+File.separator+"scripts"+File.separator+scriptName;
                                    String powershellCmd = "";
                                    Long id = 1790L;
                                    // Temporarily add the target host to the WinRM TrustedHosts list
                                    String setTrustHost="Set-Item WSMan:\\localhost\\Client\\TrustedHosts -Value \""+dnsName+"\" -Concatenate -Force";
                                    powershellCmd="powershell -command "+setTrustHost;
                                    
                                    log.log(Level.FINEST,"Powershell command : {0}"+powershellCmd);
                                    // The host is added to the local TrustedHosts list before
                                    // remotePowershell runs and removed after it returns; the
                                    // output of the local command is only logged.
                                    log.log(Level.INFO,"Powershell command Result in set schdll  : {0}"+ProcessCommandUtil.execProcess(id,powershellCmd,true,false,false,null)); 
                                    resultStr = CppCsharpConnect.remotePowershell(dnsName, wUserName, wPassword, psPath, resetuserName+"#"+resetUserUpn+"");
                                    // Remove the target host from the TrustedHosts list again
                                    String removeTrustHost="$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value);";
                                    // The removal script handles each position of the host in the
                                    // comma-separated list: a,host,b contains ,host and becomes
                                    // a,b; host,b becomes b; and host on its own becomes empty.
                                    removeTrustHost+="if($newvalue.Contains('," +dnsName+ "')){$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace(',"+dnsName+"','')}elseif ($newvalue.Contains('"+dnsName+",')){$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace('"+dnsName+",','')}elseif ($newvalue.Contains('"+dnsName+"')){$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace('"+dnsName+"','')}else{$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace(',"+dnsName+",',',')};";
                                    removeTrustHost+="Set-Item WSMan:\\localhost\\Client\\TrustedHosts $newvalue -Force";
                                    powershellCmd="powershell -command "+removeTrustHost;
                                    
                                    log.log(Level.FINEST,"Powershell command : {0}"+powershellCmd);
                                    log.log(Level.INFO,"Powershell command Result in set schdll  : {0}"+ProcessCommandUtil.execProcess(id,powershellCmd,true,false,false,null));
  
                       		}
                                else
                                {
                   		    // The result of this call is treated below as newline-separated task
                   		    // names.
                   		    resultStr = CppCsharpConnect.listUserSchTask(dnsName, wUserName, false, wPassword, domainName+"\\"+accountName,sid);
                                }
                         }
                }
                else
                {
                    command = filePath+" \\\\"+dnsName+" /user:"+iDnPrincipalName+" /pwd:"+iUserPass+" \"schtasks.exe /Query /FO CSV /v\""; 
                    changeCommand = filePath+" \\\\"+dnsName+" /user:"+iDnPrincipalName+" /pwd:"+iUserPass+" \"schtasks /Change "; 
                    cmdWoPwd = filePath+" \\\\"+dnsName+" /user:"+iDnPrincipalName+" /pwd:***** \"schtasks.exe /Query /FO CSV /v\""; 
                    changeCmdWoPwd = filePath+" \\\\"+dnsName+" /user:"+iDnPrincipalName+" /pwd:***** \"schtasks /Change "; 
                    if(!dotNetVersion.equals(""))
               	 {
                  	          if((!(powershell == null || "".equals(powershell))))
                  		  {
                                    String resetuserName = "";
                                    String resetUserUpn = "";
                                    resetuserName = domainName+"\\"+accountName;
                                    resetUserUpn = accountName+"@"+domainName;
                                    String scriptName = "getschtask.ps1";
                                    String psPath = serverHome+File.separator+"scripts"+File.separator+scriptName;
                                    String powershellCmd = "";
                                    Long id = 1790L;
                                    String setTrustHost="Set-Item WSMan:\\localhost\\Client\\TrustedHosts -Value \""+dnsName+"\" -Concatenate -Force";
                                    powershellCmd="powershell -command "+setTrustHost;
                                    log.log(Level.FINEST,"Powershell command : {0}"+powershellCmd);
                                    log.log(Level.INFO,"Powershell command Result in set schdll  : {0}"+ProcessCommandUtil.execProcess(id,powershellCmd,true,false,false,null)); 
                                    resultStr = CppCsharpConnect.remotePowershell(dnsName, iDnPrincipalName, iUserPass, psPath, resetuserName+"#"+resetUserUpn+"");
                                    String removeTrustHost="$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value);";
                                    removeTrustHost+="if($newvalue.Contains('," +dnsName+ "')){$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace(',"+dnsName+"','')}elseif ($newvalue.Contains('"+dnsName+",')){$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace('"+dnsName+",','')}elseif ($newvalue.Contains('"+dnsName+"')){$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace('"+dnsName+"','')}else{$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace(',"+dnsName+",',',')};";
                                    removeTrustHost+="Set-Item WSMan:\\localhost\\Client\\TrustedHosts $newvalue -Force";
                                    powershellCmd="powershell -command "+removeTrustHost;
                                    log.log(Level.FINEST,"Powershell command : {0}"+powershellCmd);
                                    log.log(Level.INFO,"Powershell command Result in set schdll  : {0}"+ProcessCommandUtil.execProcess(id,powershellCmd,true,false,false,null));
  
                       		}
                                else
                                {
                                    // In this branch a listing error is printed here and resultStr
                                    // stays empty; in the other branches the exception reaches the
                                    // surrounding catch instead.
                                    try
                                    {
                                    resultStr = CppCsharpConnect.listUserSchTask(dnsName, iDnPrincipalName, false, iUserPass, domainName+"\\"+accountName,sid);
                                    }
                                    catch(Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                    }
                }
                
            }                  
            catch(Exception e)
            {
                // Listing failures are logged and the method carries on with whatever resultStr
                // holds, so phase two still runs on any tasks found by the fallbacks.
                log.log(Level.INFO, "Exception occured in schedulling dll"+e.getMessage());
            }
            catch(Error er)
            {
                log.log(Level.INFO, "Error occured in listLocalService dll {0}"+er.getMessage());
            }
            log.log(Level.FINEST, "Going to execute the command for schtask reset");
            log.log(Level.FINEST, "{0}" + cmdWoPwd);
            log.log(Level.FINEST, "Result : {0}"+resultStr);
            
                // When the listing reports an unsupported request, tasks are queried instead by
                // running schtasks on this machine against /S dnsName, and getTaskNameList keeps
                // the CSV rows that run as resetUserName or account@domain. resultStr is then set
                // to null so the raw CSV is not added as task names below.
                if(resultStr != null && resultStr.indexOf("The request is not supported") != -1)
                {
                    log.log(Level.FINEST, "Request not supported. Going to execute the command for Windows Vista/Windows 7");
                    command = "schtasks.exe /Query /S "+dnsName+" /FO CSV /V";
                    log.log(Level.FINEST, "Command going to execute {0}  "+command);
                    resultStr = ProcessCommandUtil.execProcess(cmdId, command);
                    log.log(Level.FINEST, "Result of the command {0}"+resultStr);
                    if(resultStr != null)
                    {
                        taskNameList.addAll(getTaskNameList(resetUserName, resultStr, accountName+"@"+domainName));
                        resultStr = null;
                    }
                    // Switches the change command to the local schtasks form that targets dnsName.
                    changeCommand = "schtasks /Change /S "+dnsName+" ";
                    log.log(Level.FINEST, "Change Command modified : {0}"+changeCommand);
               }
           

            String[] resultArray;
            if(resultStr != null)
            {
                // Each line of a non-empty listing becomes a task name. Java's split drops
                // trailing empty strings, so a final newline adds no blank entry; for example,
                // "T1\nT2\n" yields T1 and T2.
                resultArray = resultStr.split("\n");
                if(!"".equals(resultStr))
                {
                  taskNameList.addAll(Arrays.asList(resultArray));
                }
                 
            }

            log.log(Level.FINEST, "taskNameList retrieved using schtasks = "+taskNameList);
            // dnsNameMap is created empty on every call, so the containsKey test below is always
            // false and every task in taskNameList is processed.
            HashMap<String,JSONObject> dnsNameMap = new HashMap<>();
            // The SchTasksV2 path runs only when nothing was found above and the schtasks key is
            // the string true. It replaces taskNameList with the list from
            // ProcessCommandUtil.getSchTasksListForResource.
            if(taskNameList.isEmpty() && "true".equals(schtasks)){
              log.log(Level.FINEST, "SchTasksV2 is set "+schtasks);
              log.log(Level.FINEST, "Params sent to retrieve taskNameList using SchTasksV2 \naccountId ="+accountId+"\ndnsName ="+dnsName+"\ndomainName ="+domainName+"\niaccountName1 ="+accountName);
              taskNameList = ProcessCommandUtil.getSchTasksListForResource(accountId, dnsName, userName, iUserPass, domainName, accountName);
              log.log(Level.FINEST, "taskNameList retrieved using SchTasksV2 ="+taskNameList);
              if(!taskNameList.isEmpty()){
                  int len = taskNameList.size();
                  for(int ti=0;ti<len;ti++)
                  {
                     String taskName = taskNameList.get(ti);
                     
                     log.log(Level.FINEST, "Taskname : {0}"+taskName);
                     // Each task gets its own run of the SchTasksV2 executable, at a path relative
                     // to the working directory; the raw output is stored as that task's result
                     // without interpretation.
                     commandv2 = "..\\SchTasksV2\\SchTasksV2.exe "+dnsName+" "+userName+" "+domainName+" \""+iUserPass+"\" \""+ taskName +"\" \"" + inewPassword + "\"";
                      cmdWoPwdv2 = "..\\SchTasksV2\\SchTasksV2.exe "+dnsName+" "+userName+" "+domainName+" ******** "+ taskName +" ********";
                    log.log(Level.FINEST, "Using SchTasksV2.exe");
                    log.log(Level.FINEST, "Going to execute the command for SchTasksv2 reset");
                    log.log(Level.FINEST, "{0}" + cmdWoPwdv2);
                    resultStr = ProcessCommandUtil.execProcess(cmdId, commandv2, true);
                    log.log(Level.FINEST, "Result from SchTasksV2 : {0}"+resultStr);
                    taskResultMap.put(taskName, resultStr);
                  }
              log.log(Level.FINEST,"taskResultMap from SchTasksV2 ="+taskResultMap);
              }
            }
            else{
              // isLocalComputer is never set to true here, so command always takes changeCommand.
              if(!isLocalComputer)
               {
                 command = changeCommand;
               }
               else
               {
                command = "schtasks /Change ";
               }
              log.log(Level.FINEST, "Command used to password reset for schtasks {0}"+changeCmdWoPwd);
              Boolean isTaskReset = false;
              String result = "";
              if(!dnsNameMap.containsKey(dnsName))
              {
                  int length = taskNameList.size();
                  String execCmd = null;
                  for(int j=0;j<length;j++)
                  {
                      String taskName = taskNameList.get(j);

                      String scriptName = "setschtask.ps1";
                      String psPath = serverHome+File.separator+"scripts"+File.separator+scriptName;


                      // The same credential choice as in phase one decides which login changes
                      // each task's password.
                      if(wUserName != null && wPassword != null && !"".equals(wUserName) && !"".equals(wPassword))
                      {

                     	// With an empty dotNetVersion no branch assigns result, so every task maps
                     	// to the empty string result started with.
                     	if(!"".equals(dotNetVersion))
                     	{
                                        // In this branch the choice of PowerShell is made by the
                                        // schtasks.powershell system property; the DC-credential
                                        // branch below uses the powershell key from the request
                                        // instead.
                                        if(System.getProperty("schtasks.powershell") != null)
                                        {
                                        String powershellCmd = "";
                                        Long id = 1790L;
                                        String setTrustHost="Set-Item WSMan:\\localhost\\Client\\TrustedHosts -Value \""+dnsName+"\" -Concatenate -Force";
                                        powershellCmd="powershell -command "+setTrustHost;
                                        log.log(Level.FINEST,"Powershell command : {0}"+powershellCmd);
                                        log.log(Level.INFO,"Powershell command Result in set schdll  : {0}"+ProcessCommandUtil.execProcess(id,powershellCmd,true,false,false,null)); 
                                        // The new password is wrapped in backtick-escaped double
                                        // quotes and single quotes in the remote PowerShell line,
                                        // and remotePowershell's output becomes the task's result.
                                        String cmd =  "schtasks.exe /change  /RP `\"\'"+inewPassword+"\'`\" /TN \""+taskName+"\"";
                                        result = CppCsharpConnect.remotePowershell(dnsName, wUserName, wPassword, cmd, "");
                                        String removeTrustHost="$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value);";
                                        removeTrustHost+="if($newvalue.Contains('," +dnsName+ "')){$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace(',"+dnsName+"','')}elseif ($newvalue.Contains('"+dnsName+",')){$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace('"+dnsName+",','')}elseif ($newvalue.Contains('"+dnsName+"')){$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace('"+dnsName+"','')}else{$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace(',"+dnsName+",',',')};";
                                        removeTrustHost+="Set-Item WSMan:\\localhost\\Client\\TrustedHosts $newvalue -Force";
                                        powershellCmd="powershell -command "+removeTrustHost;
                                        log.log(Level.FINEST,"Powershell command : {0}"+powershellCmd);
                                        log.log(Level.INFO,"Powershell command Result in set schdll  : {0}"+ProcessCommandUtil.execProcess(id,powershellCmd,true,false,false,null));
                                        }
                                        else
                                        {
                                             // resetPwdSchTask returns a boolean, which is mapped
                                             // to SUCCESS or FAILED for taskResultMap.
                                             isTaskReset = CppCsharpConnect.resetPwdSchTask(dnsName, wUserName, false, wPassword, taskName, inewPassword);
                                            if(isTaskReset)
                                            {
                                                result = "SUCCESS";
                                            }
                                            else
                                            {
                                                result = "FAILED";
                                            }
                                        }
                      	}

                      }
                      else
                      {
                      if(!dotNetVersion.equals(""))
                      {
                                            if(powershell != null && !"".equals(powershell))
                                            {
                                               String powershellCmd = "";
                                               Long id = 1790L;
                                               String setTrustHost="Set-Item WSMan:\\localhost\\Client\\TrustedHosts -Value \""+dnsName+"\" -Concatenate -Force";
                                               powershellCmd="powershell -command "+setTrustHost;
                                               log.log(Level.FINEST,"Powershell command : {0}"+powershellCmd);
                                               log.log(Level.INFO,"Powershell command Result in set schdll  : {0}"+ProcessCommandUtil.execProcess(id,powershellCmd,true,false,false,null)); 
                                               String cmd =  "schtasks.exe /change  /RP `\"\'"+inewPassword+"\'`\" /TN \""+taskName+"\"";
                                               result = CppCsharpConnect.remotePowershell(dnsName, iDnPrincipalName, iUserPass, cmd, "");
                                               String removeTrustHost="$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value);";
                                                removeTrustHost+="if($newvalue.Contains('," +dnsName+ "')){$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace(',"+dnsName+"','')}elseif ($newvalue.Contains('"+dnsName+",')){$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace('"+dnsName+",','')}elseif ($newvalue.Contains('"+dnsName+"')){$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace('"+dnsName+"','')}else{$newvalue = ((Get-ChildItem WSMan:\\localhost\\Client\\TrustedHosts).Value).Replace(',"+dnsName+",',',')};";
                                                removeTrustHost+="Set-Item WSMan:\\localhost\\Client\\TrustedHosts $newvalue -Force";
                                                powershellCmd="powershell -command "+removeTrustHost;
                                                log.log(Level.FINEST,"Powershell command : {0}"+powershellCmd);
                                                log.log(Level.INFO,"Powershell command Result in set schdll  : {0}"+ProcessCommandUtil.execProcess(id,powershellCmd,true,false,false,null));
                                            }
                                    else
                                    {
                                        isTaskReset = CppCsharpConnect.resetPwdSchTask(dnsName, iDnPrincipalName, false, iUserPass, taskName, inewPassword);
                                        log.log(Level.INFO,"Dotnetwindows Result for taskname {0} result : {1}",new Object[]{taskName,result});
                                        if(isTaskReset)
                                        {
                                            result = "SUCCESS";
                                        }
                                        else
                                        {
                                            result = "FAILED";
                                        }
                                    }
                       }
                      }
                      
                      // Each task name maps to its outcome text; a later duplicate name overwrites
                      // the earlier entry.
                      taskResultMap.put(taskName, result.toString());
                  }
                  dnsNameMap.put(dnsName, taskResultMap);
              }
              else
              {
                  taskResultMap = dnsNameMap.get(dnsName);
              }
            }
        }
        catch(Exception exception)
        {
            // Only an exception that reaches this catch clears isResetDone; per-task failures show
            // up only in taskResultMap.
            isResetDone = false;
            exception.printStackTrace();
        }
        resultJson.put("taskResultMap", taskResultMap);
        resultJson.put("isResetDone",isResetDone);
        return resultJson;
    }

    /**
     * Updates the password stored in IIS web.config files on memberDnsName through the
     * iiswebconf.ps1 script. It first runs the script in fetch mode via connectPowershellFetch and
     * splits the output into site names, config paths and status lines. Then, when isResetPwd is
     * set, it calls connectPowershellResetPwd for each entry whose status is not Not Exits. The
     * parsed lists and the raw output are returned together with the reset message.
     */
    public static JSONObject resetIISWebConfig(JSONObject resetData) throws Exception{

            String serverHome = resetData.optBoolean("fromAG") ? System.getProperty("app.home") : System.getProperty("server.dir");
            JSONObject result = new JSONObject();
            ArrayList<String>site = new ArrayList<>();
            ArrayList<String>path = new ArrayList<>();
            ArrayList<String>line = new ArrayList<>();
            
            String scriptName = "iiswebconf.ps1";
            String psPath = serverHome+File.separator+"scripts"+File.separator+scriptName;

            String fileName = "RemCom.exe";
            String filePath = serverHome+File.separator+"bin"+File.separator+fileName;
            String resetUserName = resetData.optString("resetUserName");
            boolean isResetPwd = resetData.optBoolean("isResetPwd");
            String memberDnsName = resetData.optString("memberDnsName");
            String loginUser = resetData.optString("loginUser");
            String ipAddress = resetData.optString("ipAddress");
            String dcResourceName = resetData.optString("dcResourceName");
            String iisWebconfigAccName = resetData.optString("iisWebconfigAccName");
            String iDnPrincipalName = resetData.optString("iDnPrincipalName");
            String iUserPass = resetData.optString("iUserPass");
            Long accountId = resetData.optLong("accountId");
            String pwdInCmd = resetData.optString("pwdInCmd");
            String command = filePath+" \\\\"+memberDnsName+" /user:"+iDnPrincipalName+" /pwd:"+iUserPass+" \"  powershell -command Enable-PSRemoting -Force\"";
            String cmdWoPwd = filePath+" \\\\"+memberDnsName+" /user:"+iDnPrincipalName+" /pwd: ***** \"  powershell -command Enable-PSRemoting -Force\"";
            log.log(Level.FINEST , "Remcom command : {0}" +cmdWoPwd);
            String outputResponseFetch = connectPowershellFetch( memberDnsName,  iDnPrincipalName,  iUserPass, psPath,  resetUserName,command,isResetPwd,loginUser,ipAddress,dcResourceName, iisWebconfigAccName,resetData.optBoolean("fromAG"));

            // The \r?\n pattern accepts both Windows and Unix line endings, so no entry keeps a
            // trailing carriage return.
            String[] fileContent = outputResponseFetch.split("\\r?\\n"); //File is split based on lines.
            int fileLength = fileContent.length; //Length of file record
            // The output holds three equal blocks: site names, config paths and timeout lines
            if(fileLength >= 3)
            {
                // The block size is fileLength/3 with integer division. Six lines give sites 0-1,
                // paths 2-3 and statuses 4-5; with seven lines the extra line falls into the
                // status block, which then holds three entries.
                for(int m=0;m<fileContent.length ;m++){                
                if(m < fileLength/3){
                    site.add(fileContent[m]);
                    
                }else if(fileLength/3 <=m && m<2*(fileLength/3)){
                    path.add(fileContent[m]);
                }else{
                    line.add(fileContent[m]);
                }
               
            }
            
            }

            // Fewer than three lines means there is no complete entry, so nothing is parsed or
            // reset and the three lists come back empty.
            if(fileLength >= 3)
            {
            for(int k=0;k<fileLength/3;k++){   
                // Only the first fileLength/3 status lines are consulted, paired by index with
                // site and path. Entries whose status equals Not Exits, ignoring case, are
                // skipped.
                if(!line.get(k).equalsIgnoreCase("Not Exits")  && isResetPwd )
                {
               String resultMsgReset=  connectPowershellResetPwd( memberDnsName,  iDnPrincipalName,  iUserPass, psPath,resetUserName,path.get(k),accountId,loginUser,ipAddress,dcResourceName, site.get(k), iisWebconfigAccName,pwdInCmd,resetData.optBoolean("fromAG"));
               // result keeps only the message from the last site reset, because each put replaces
               // the previous value.
               result.put("resultMsgReset",resultMsgReset);
                }
                
            }
            }
        result.put("outputResponseFetch",outputResponseFetch);
        result.put("fileLength",fileLength);
        result.put("site",site);
        result.put("path",path);
        result.put("line",line);
        return result;
    }

    /**
     * Runs iiswebconf.ps1 on dnsName in fetch mode, with the argument "1," followed by
     * resetUserName, through CppCsharpConnect.remotePowershell and returns the cleaned output.
     * Before that it sets the local execution policy for the current user and runs the script once
     * locally with the bypass policy. On an exception it returns the failure marker when
     * isResetPwd is false, otherwise the output collected so far.
     */
    public static String connectPowershellFetch(String dnsName,String userName,String passwd,String psPath,String resetUserName,String command,boolean isResetPwd, String loginUser, String ipAddress, String dcResourceName ,String iiswebconfAccName,boolean isAG) throws Exception{
        String resultStr="";
       
        try{
              Long id = 1790L;
                          String ps = " powershell -command Set-ExecutionPolicy -Scope CurrentUser Unrestricted -force ";
                             ProcessCommandUtil.execProcess(id,ps,true,false,false,null);
                             
                        // The script path is escaped with changeToCmdString before being placed
                        // inside the double-quoted -file argument.
                        String remotePass = "powershell.exe -executionpolicy bypass -windowstyle hidden -noninteractive -nologo -file  \""+ changeToCmdString(psPath)+ "\"";
                        ProcessCommandUtil.execProcess(id, remotePass,true,false,false,null);
		    
                    String loginUserName = userName;
                    String password = passwd;
                
                    resultStr = CppCsharpConnect.remotePowershell(dnsName, loginUserName, password, psPath,"1,"+resetUserName);
                    String resultStrUTF8 = "";
                    if(resultStr != null)
                    {
                        // Strip invisible format characters from the remote output
                        resultStr = resultStr.replaceAll("[\\p{Cf}]", "");
                        // Encoding to UTF-8 and decoding back leaves well-formed text unchanged;
                        // only unpaired surrogates would turn into question marks.
                        byte[] bytes = resultStr.getBytes("UTF-8"); 
                        resultStrUTF8 = new String(bytes, "UTF-8");
                    }
                    
                // With isResetPwd set, a null result is returned as null and an empty one as
                // empty. Without it, a null result comes back as an empty string, because
                // resultStrUTF8 starts empty.
                if(isResetPwd && (resultStr == null || ("".equals(resultStrUTF8.toString()) && "".equals(resultStr))))
                {
                    return resultStr;
                }

            return resultStrUTF8.toString();
        }
        catch(Exception e){
            e.printStackTrace();
            try
            {
                if(!isResetPwd)
                {
                   // In fetch mode callers receive this literal marker; resetIISWebConfig splits
                   // it into a single line, which is below its three-line minimum, so nothing is
                   // parsed.
                   return "java.EventLoggingUtils.Failure";
                }
            return resultStr;
            }
            catch(Exception e1)
            {
                e1.printStackTrace();
            }
        return "java.EventLoggingUtils.Failure";
        }
    }

/**
 * Escapes a path for a double-quoted PowerShell argument. Backslashes are doubled first, so the
 * backslashes added before quotes are not doubled again; double quotes then get a backslash and
 * single quotes are doubled. For example, C:\s\it's becomes C:\\s\\it''s.
 */
public static String  changeToCmdString(String str){
	   str = str.replace("\\", "\\\\");
	   str = str.replace("\"", "\\\"");
	   str = str.replace("'", "''");
	   return str;
}

 /**
  * Runs iiswebconf.ps1 on dnsName in reset mode with the argument "2," followed by webConfigPath,
  * resetUserName and pwdInCmd joined by commas; for example, C:\site\web.config and svc give
  * 2,C:\site\web.config,svc,<password>. Returns the script output, an empty string when the script
  * returned nothing, or Failure after a logged exception.
  */
 public static String connectPowershellResetPwd(String dnsName,String userName,String passwd,String psPath,String resetUserName,String webConfigPath,Long accId,String loginUser,String  ipAddress, String dcResourceName,String websiteName,String iiswebconfAccName,String pwdInCmd,boolean isAG) throws Exception{
        try
        {
                  log.log(Level.INFO,"Reset the IIS-Webconf");
                  String loginUserName = userName;
                  String loginPasswd =  passwd;
                  String resetPwd = pwdInCmd;
                  // The password slot is left out of the log line.
                  log.log(Level.FINEST,"Argument for remotePowershell : 2,"+webConfigPath+","+resetUserName+",****");
                  String resultStr = CppCsharpConnect.remotePowershell(dnsName, loginUserName, loginPasswd, psPath ,"2,"+webConfigPath+","+resetUserName+","+resetPwd);
                  String resultStrUTF8 = "";
                  if(resultStr != null)
                  {
                      byte[] bytes = resultStr.getBytes("UTF-8"); 
                      resultStrUTF8 = new String(bytes, "UTF-8");
                  }
                  else
                  {
                      resultStr = "";
                  }
                 // A null result was turned into an empty string above, so the script giving
                 // nothing returns "" rather than null.
                 if("".equals(resultStrUTF8) && "".equals(resultStr))
                {
                    return resultStr;
                }

            return resultStrUTF8.toString();
        }
        catch(Exception e)
        {
            log.log(Level.INFO, e.getMessage());
        }
        
        return "Failure";
    }
    /**
     * Picks, from verbose CSV output of schtasks /Query, the TaskName of each row whose Run As
     * User column equals resetUserName or upn, ignoring case; when that column does not match,
     * column 14 is tried. Returns an empty list when the text contains no TaskName header.
     */
    private static ArrayList<String> getTaskNameList(String resetUserName,String result,String upn) throws Exception
    {
		ArrayList<String>arrayList = new ArrayList<>();
		String[] resultArray = result.split("\n");
		if(resultArray != null && result.indexOf("TaskName") != -1)
		{
			int len = resultArray.length;
			int taskNameId = 0;
			int runAsUserId = 0;
			int fallbackRunAsUserId = 0;

			int k = 0;
			for(int ic=0;ic<len;ic++)
			{
				String headerLine = resultArray[ic];
				if(headerLine.indexOf("TaskName") != -1 && headerLine.indexOf("Run As User") != -1)
				{
					k = ic;
					break;
				}
			}
			for(int i=k;i<len;i++)
			{
				
				Hashtable<String, String> hash=new Hashtable<String, String>(); 
				String rowLine = resultArray[i];
				// Splitting on "," removes the quotes between fields but leaves a leading quote on
				// the first column and a trailing quote on the last; for example,
				// "HOST","\Backup","N/A" gives ["HOST, \Backup, N/A"]. Index 0 keeps the leading
				// quote, and the check below requires both indexes to be positive.
				String[] columns = rowLine.split("\",\"");
				if(i==k && columns!=null && columns.length >1)
				{
					for(int j=0;j<columns.length;j++)
					{
						if(columns[j].equals("TaskName"))
						{
							taskNameId=j;
						}
						if(columns[j].equals("Run As User"))
						{

							runAsUserId=j;
						}
					}
				}
                               // Column 14 is the fixed fallback position for the run-as user,
                               // compared only when the located column does not match.
                               fallbackRunAsUserId=14;
                                // On the header row, the schtasks.taskname and schtasks.runasuser
                                // system properties override the indexes found in the header when
                                // both are set. If the first value is non-numeric, neither index
                                // changes; if only the second is, just the task-name index
                                // changes. Either way the error is printed.
                                if(i==k &&System.getProperty("schtasks.runasuser") != null && System.getProperty("schtasks.taskname") != null)
                                {
                                    try{
                                       taskNameId = Integer.parseInt(System.getProperty("schtasks.taskname")); 
                                       runAsUserId = Integer.parseInt(System.getProperty("schtasks.runasuser"));
                                    }
                                    catch(Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                    log.log(Level.FINEST, "TaskNameId  {0}"+taskNameId);
                                    log.log(Level.FINEST, "Run As User ID {0} "+runAsUserId);
                                    
                                }
				// If no header column matched and no override applies, both indexes stay 0 and no
				// row is collected.
				if(taskNameId>0 && runAsUserId > 0)
				{
					String runAsUser = columns[runAsUserId];
                                       String fallbackRunAsUser = columns[fallbackRunAsUserId];
					// Case-insensitive match through toUpperCase on both sides: a row matches when
					// its run-as value equals the down-level name or the UPN, so corp\svc matches
					// CORP\SVC.
					if(runAsUser != null && (((resetUserName != null) && (runAsUser.toUpperCase().equals(resetUserName.toUpperCase()))) || ((upn != null) && (runAsUser.toUpperCase().equals(upn.toUpperCase())))))
					{
						hash.put(columns[taskNameId], columns[runAsUserId]);
						arrayList.add(columns[taskNameId]);
					}
					else if(fallbackRunAsUser != null && (((resetUserName != null) && (fallbackRunAsUser.toUpperCase().equals(resetUserName.toUpperCase()))) || ((upn != null) && (fallbackRunAsUser.toUpperCase().equals(upn.toUpperCase())))))
					{
						hash.put(columns[taskNameId], columns[fallbackRunAsUserId]);
						arrayList.add(columns[taskNameId]);
					}
				}
			}
			return arrayList;
		}
		return arrayList;
    }
}
