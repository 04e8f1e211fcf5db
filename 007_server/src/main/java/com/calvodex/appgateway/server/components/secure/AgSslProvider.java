package com.calvodex.appgateway.server.components.secure;

import com.calvodex.appgateway.server.resources.interfaces.crypto.AppGatewayHttpSSL;
import com.calvodex.appgateway.shared.utils.AgServiceClassLoader;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

import java.util.Objects;

/**
 * A class that provides the {@link javax.net.ssl.SSLContext}'s implementation instance
 * <p>
 *     Requires an instance {@link com.calvodex.appgateway.server.resources.interfaces.crypto.AppGatewayHttpSSL}'s implementation
 * </p>
 *
 */
public class AgSslProvider {
    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgSslProvider.class.getName());
    private static AppGatewayHttpSSL sslImplInstance;

    static {
        // loadInstance logs and swallows errors, so the field can still be null after class
        // initialization.
        loadInstance();
    }

    /**
     * Get instance of the implementation which to be used
     *
     * @return
     */
    public static AppGatewayHttpSSL getInstance() {
        // Retries the load on each call while the instance is still null.
        if (Objects.isNull(sslImplInstance)) {
            loadInstance();
        }
        return sslImplInstance;
    }

    private static void loadInstance() {
        try {
            // Keeps an instance that is already loaded, so repeated calls do not replace it.
            if (!Objects.isNull(sslImplInstance)) {
                return;
            }
            sslImplInstance = AgServiceClassLoader.loadFirst(AppGatewayHttpSSL.class, new DefaultAppgatewayLowSecureHttpSSL());
        } catch (final Exception exception) {
            LOGGER.exception(exception);
        }
    }

}
