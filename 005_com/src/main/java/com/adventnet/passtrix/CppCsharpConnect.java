package com.adventnet.passtrix;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static bridge to the CppCsharpConnect native library, the Windows-side helper that lists and resets
 * accounts, services and scheduled tasks on Windows hosts. Every method answers "SUCCESS" or the error
 * text unless its type says otherwise.
 */
public class CppCsharpConnect
{
    private static Logger log = Logger.getLogger(CppCsharpConnect.class.getName());

    static
    {
        // A failed load is only logged, so the class still initialises; each native method then
        // fails when called instead of at class load.
        try
        {
            System.loadLibrary("CppCsharpConnect");
        }
        catch(Error e)
        {
            log.log(Level.INFO,"Error occured in cppcsharp dll {0}",e.getMessage());
        }
    }

    public native static String listUserAccount(String dnsName, String loginName, String password, String domainName);

    public native static String listUserAccountNonAscii(String dnsName, String loginName, String password, String domainName, String outputFile);

    public native static String listLocalService(String dnsName, String loginName, String password, String accountName, String domainName);

    public native static String listServices(String memberDnsName, String loginName, String password, String userPrincipalName, String localUser, String dcDnsName);

    public native static String remotePowershell(String dnsName, String loginName, String password, String script, String arguments);

    public native static String readSID(String dnsName, String loginName, String password, String accountName);

    public native static String listUserSchTask(String dnsName, String loginName, boolean isLocal, String password, String accountName, String sid);

    public native static boolean resetPwdSchTask(String dnsName, String loginName, boolean isLocal, String password, String taskName, String newPassword);

    public native static String isDomainPasswordSync(String adsPath, String userName, String password);

    public native static String changeDomainPassword(String adsPath, String userName, String oldPassword, String newPassword);

    public native static String changeLocalPassword(String dnsName, String loginName, String loginPassword, String accountName, String newPassword);

    public native static String serviceAccountReset(String memberDnsName, String loginName, String password, String newPassword, boolean isResetPwd,
            String accountPrincipalName, String timeout, String resetUserName, String domainName, String dnsName);
}
