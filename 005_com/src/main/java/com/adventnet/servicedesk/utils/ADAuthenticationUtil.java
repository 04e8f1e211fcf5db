package com.adventnet.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Authenticates users against Active Directory through a native library.
 */
public class ADAuthenticationUtil
{

    private static Logger logger = Logger.getLogger(ADAuthenticationUtil.class.getName());
    private static ADAuthenticationUtil util;

    /**
     * The native library loads only on Windows; elsewhere authenticateUser has no native code to
     * call.
     */
    static
    {
        if(System.getProperty("os.name").indexOf("Windows") != -1)
        {
            System.loadLibrary("ADAuth");
        }
        util = null;
    }

    /**
     * To return singleton object of ADAuthenticationUtil.
     * @return the shared instance
     * @throws java.lang.Exception
     */
    public static synchronized ADAuthenticationUtil getInstance() throws Exception
    {
        if (util == null)
        {
            util = new ADAuthenticationUtil();
        }
        return util;
    }

    public boolean authenticateUserInAD(String domainController, String domainName, String loginName, String password, boolean isSSL) throws Exception
    {
        if (loginName.indexOf("\\") != -1)
        {
            domainName = loginName.substring(0, loginName.indexOf("\\"));
            loginName = loginName.substring(loginName.indexOf("\\") + 1, loginName.length());
        }
        // Reassigns the shared static field to the singleton; the native call goes through it
        // whatever instance this method was called on.
        util = ADAuthenticationUtil.getInstance();
        return util.authenticateUser(domainController, domainName, loginName, password, isSSL);
    }

    /**
     * Authenticate
     * @param domainController
     * @param domainName
     * @param loginName
     * @param password
     * @param isSSL
     * @return true if the user is authenticated
    */
    public synchronized native boolean authenticateUser(String domainController, String domainName, String loginName, String password, boolean isSSL) throws Exception;

    /**
     * Log message from Authentication Library
     * @param message
     */
    public void nativeLog(String message)
    {
        logger.log(Level.INFO, "Authentication Log Message : {0}", message);
    }
}
