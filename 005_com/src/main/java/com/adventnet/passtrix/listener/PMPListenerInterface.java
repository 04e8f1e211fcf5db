package com.adventnet.passtrix.listener;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * Listener executed when a password is reset, e.g. a PowerShell script listener.
 */
public interface PMPListenerInterface {
    
    /**
     * Shared logger for all listener implementations.
     */
    public static final Logger LOG = Logger.getLogger(PMPListenerInterface.class.getName());

    /**
     * Executes a configured listener for the respective password reset.
     * @param resourceProps Resource details
     * @param accountProps Account details
     * @param listenerFilePath File path of the listener script
     * @param oldPassword Existing password for the account before reset
     * @return Result of the execution
     */
    public String executeListener(Properties resourceProps, Properties accountProps, String listenerFilePath, String oldPassword) throws Exception;

}
