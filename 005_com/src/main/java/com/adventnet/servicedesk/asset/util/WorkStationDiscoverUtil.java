package com.adventnet.servicedesk.asset.util;

import com.adventnet.passtrix.remote.windows.ProcessCommandUtil;
import com.adventnet.servicedesk.ServiceDeskException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Native bridge for reading domain account attributes; the native library loads only on Windows,
 * so every native call needs a Windows host.
 */
public class WorkStationDiscoverUtil
{

    private Logger logger = Logger.getLogger(WorkStationDiscoverUtil.class.getName());

    private static WorkStationDiscoverUtil workStationObject;

    static
    {
        // On other systems the library is never loaded, and getInstance refuses to create an
        // instance there.
        if(System.getProperty("os.name").indexOf("Windows") != -1)
        {
            System.loadLibrary("SDeskWmi");
        }
        workStationObject = null;
    }

    /**
     * To return singleton object of WorkStationDiscoverUtil.
     * Only available when the server runs on Windows.
     * @return the shared instance
     * @throws java.lang.Exception if the server is not running on Windows
     */
    public static synchronized WorkStationDiscoverUtil getInstance() throws Exception
    {
        // Checked on every call, so a non-Windows host always gets a ServiceDeskException, even
        // though the static block ran without error.
        if(System.getProperty("os.name").indexOf("Windows") == -1)
        {
            ServiceDeskException se = new ServiceDeskException("WorkStationDiscoverUtil can be instantiated only when server is running in Windows OS.");
            throw se;
        }
        // Lazy creation under the class lock, so concurrent callers share one instance.
        if (workStationObject == null)
        {
            workStationObject = new WorkStationDiscoverUtil();
        }
        return workStationObject;
    }

    /**
     * Log message from Agent Library
     * @param message
     */
    public void agentLog(String message)
    {
        logger.log(Level.FINEST, "Log message from Agent : {0}", message);
    }

    /**
     * Fetches the requested attributes of a domain account through the native library.
     * @param domainName
     * @param adServerName
     * @param samAccountName
     * @param loginName
     * @param password
     * @param propList
     * @param isSSL
     * @param isUser
     * @return the attributes found
     * @throws Exception
     */
    public native Properties getADUserInfo(String domainName, String adServerName, String samAccountName, String loginName, String password,ArrayList propList, boolean isSSL, boolean isUser) throws Exception;

    /**
     * Fetches the attributes of a domain user, with white and black list checks disabled.
     * @return the attributes found
    */
    public Properties getDomainUserInfo(String domainName, String adServerName, String samAccountName, String loginName, String password,ArrayList propList, boolean isSSL) throws Exception
    {
        // Defaults to looking up a user (isUser true) with both list checks off.
        return getDomainUserInfo(domainName, adServerName, samAccountName, loginName, password, propList, isSSL, true, false, false);
    }

    public Properties getDomainUserInfo(String domainName, String adServerName, String samAccountName, String loginName, String password,ArrayList propList, boolean isSSL, boolean isWhiteListEnabled, boolean isBlackListEnabled) throws Exception
    {
        // Always looks up a user; only the list checks are configurable.
        return getDomainUserInfo(domainName, adServerName, samAccountName, loginName, password, propList, isSSL, true, isWhiteListEnabled, isBlackListEnabled);
    }

    public Properties getDomainUserInfo(String domainName, String adServerName, String samAccountName, String loginName, String password,ArrayList propList, boolean isSSL, boolean isUser, boolean isWhiteListEnabled, boolean isBlackListEnabled) throws Exception
    {
        Properties props = new Properties();
        if (loginName.indexOf("\\") != -1)
        {
            domainName = loginName.substring(0, loginName.indexOf("\\"));
            loginName = loginName.substring(loginName.indexOf("\\") + 1, loginName.length());
        }

        WorkStationDiscoverUtil util = WorkStationDiscoverUtil.getInstance();
        props = util.getADUserInfo(domainName, adServerName, samAccountName, loginName, password, propList, isSSL, isUser);
        // Each returned value is screened; a value failing either the white list or the black list
        // check is blanked to "" rather than removed, so callers still see every requested key.
        Enumeration e = props.propertyNames();
        while(e.hasMoreElements())
        {
            String propertyName = (String) e.nextElement();
            boolean xssWhiteListError = false;
            boolean xssBlackListError = false;
            // Without a name both flags stay false and the value is kept.
            if (propertyName != null)
            {
                xssWhiteListError = ProcessCommandUtil.violatesWhiteList(props.getProperty(propertyName), isWhiteListEnabled);
                xssBlackListError = ProcessCommandUtil.isBlackListed(props.getProperty(propertyName), isBlackListEnabled);
            }
            if(xssWhiteListError || xssBlackListError)
            {
                props.setProperty(propertyName, "");
            }
        }
        return props;
    }
}
