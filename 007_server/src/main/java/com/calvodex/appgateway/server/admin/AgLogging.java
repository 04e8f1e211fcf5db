package com.calvodex.appgateway.server.admin;

import com.calvodex.appgateway.server.resources.ApplicationProperty;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

/**
 * AgLogging controls the state of the logger used by the application.
 * It provides all the required configuration and flow to get any required
 * logging done.
 */
class AgLogging {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgLogging.class.getName());

    /**
     * Following method uses the server home location to redirect the
     * system out and error stream to the logs
     */
    static void redirectSystemErrLogStream() {
        // Failures here are logged and startup goes on with the original streams.
        try {
            AppGatewayLogger.redirectSystemStreams(AgProps.serverHomePath());
        } catch (Exception exception) {
            LOGGER.exception(exception);
        }
    }

    static void updateLogLevel() {
        // Defaults to false, so debug logging stays off unless ag.logger.level.debug is set true.
        AppGatewayLogger.DEBUGMODE.set(ApplicationProperty.getBoolean("ag.logger.level.debug", false));
        updateLoggerState(AppGatewayLogger.DEBUGMODE.get());
    }

    /**
     * Sets the flag and then passes it to the logger so both agree.
     */
    private static void updateLoggerState(Boolean state) {
        AppGatewayLogger.DEBUGMODE.set(state);
        AppGatewayLogger.setDebugMode(AppGatewayLogger.DEBUGMODE.get());
    }
}
