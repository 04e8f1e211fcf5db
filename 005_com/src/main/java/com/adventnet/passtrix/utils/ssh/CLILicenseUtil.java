/*
 * Calls CLISession.isSetDebug once when the class is loaded, logging any exception at SEVERE
 * instead of passing it on.
 */
package com.adventnet.passtrix.utils.ssh;

import com.adventnet.cli.CLISession;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CLILicenseUtil {
    private static Logger logger = Logger.getLogger(CLILicenseUtil.class.getName());

    static {
        initializeCLILicense();
    }


    /**
     * Can also be called directly to repeat that call.
     */
    public static void initializeCLILicense() {
        try {
            CLISession.isSetDebug();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in initializing CLISession for the purpose of getting for proper license file");
        }
    }


}
