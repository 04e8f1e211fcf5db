/*
 * Holds one process-wide AgEncryptDecrypt, chosen once while the class initializes.
 * AgServiceClassLoader.loadFirst is given a new AgDefaultCrypt as its alternative, and the chosen
 * instance is then initialized. A RuntimeException here is logged and rethrown as
 * AppGatewayInitException, so the class fails to load.
 */
package com.calvodex.appgateway.server.components.secure;

import com.calvodex.appgateway.server.resources.interfaces.crypto.AgEncryptDecrypt;
import com.calvodex.appgateway.shared.exceptions.AppGatewayInitException;
import com.calvodex.appgateway.shared.utils.AgServiceClassLoader;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

/**
 * loads the implementation of the encrypt/decrypt handler and allow to refer the apis from this object
 *
 */
public class AgEd {
    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgEd.class.getName());
    private static final AgEncryptDecrypt CRYPT_IMPL_INSTANCE;

    static {
        try {
            // The AgDefaultCrypt argument is built first, which reads or creates its key file
            // whatever loadFirst returns.
            CRYPT_IMPL_INSTANCE = AgServiceClassLoader.loadFirst(AgEncryptDecrypt.class, new AgDefaultCrypt()).initialize();
        } catch (final RuntimeException exception) {
            LOGGER.exception(exception);
            throw new AppGatewayInitException(exception);
        }
    }

    public static AgEncryptDecrypt getInstance() {
        return CRYPT_IMPL_INSTANCE;
    }
}
