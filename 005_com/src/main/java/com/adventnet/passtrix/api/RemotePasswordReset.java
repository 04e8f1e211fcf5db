/*
 * Contract for changing and verifying passwords on a remote target and checking whether it is
 * reachable, all from Properties, plus an error-message getter and a database-name Pattern;
 * implementers share LOG.
 */
package com.adventnet.passtrix.api;

import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public interface RemotePasswordReset {
    public static final Logger LOG = Logger.getLogger(RemotePasswordReset.class.getSimpleName());

    public boolean changeRemotePassword(Properties accountProps) throws Exception;

    public String getErrorMessage() throws Exception;

    public boolean verifyRemotePassword (Properties accountProps) throws Exception;

    public boolean isDeviceAvailable(Properties remoteProps) throws Exception;

    public Pattern getDbNamePattern();

}
