/*
 * Keeps one process-wide AppGatewayHttp, loaded when the class initializes from the first
 * service-loader implementation or else from DefaultAppGatewayHttp. Load failures are logged
 * rather than thrown. While the instance is null, getConnectionObject retries the load and can
 * still return null.
 */
package com.calvodex.appgateway.server.components.connection.http;

import com.calvodex.appgateway.server.resources.interfaces.http.AppGatewayHttp;
import com.calvodex.appgateway.shared.utils.AgServiceClassLoader;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

import java.util.Objects;
import java.util.Optional;

/**
 * <b>
 * Serves as wrapper/bridge to get the AppGatewayHttp supplied through the AgServiceClassLoader
 * </b>
 * @see com.calvodex.appgateway.server.resources.interfaces.http.AppGatewayHttp
 * @see com.calvodex.appgateway.server.components.connection.http.DefaultAppGatewayHttp
 */
public class AppGatewayHttpProvider {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AppGatewayHttpProvider.class.getName());

    private static AppGatewayHttp httpImplInstance;

    static {
        loadInstance();
    }

    public static AppGatewayHttp getConnectionObject() throws Exception  {
        return Optional.ofNullable(httpImplInstance)
            .orElseGet(() -> {
                loadInstance();
                return httpImplInstance;
            });
    }

    private static void loadInstance() {
        try {
            // Returns early once an instance exists, so repeated calls keep the first one.
            if (!Objects.isNull(httpImplInstance)) {
                return;
            }
            httpImplInstance = AgServiceClassLoader.loadFirst(
                AppGatewayHttp.class,
                new DefaultAppGatewayHttp()
                );
            LOGGER.info("Loaded ", AppGatewayHttpProvider.class.getName(), " instance of", httpImplInstance.getClass().getName());
        } catch(Exception exception) {
            // A failure leaves httpImplInstance null, so a later getConnectionObject call retries
            // the load.
            LOGGER.exception(exception);
        }
    }

}
