/*
 * Exposes the shared primary socket connector as a gateway module, so the module framework can
 * load, start, monitor and stop it. The connection state and retry counting come from
 * AgSocketConnector, which this class extends. load initialises the client. start and onMonitor
 * reconnect whichever socket is down. stop shuts the spark gateway before closing the sockets.
 */
package com.calvodex.appgateway.server.components.connection.primary;

import com.calvodex.appgateway.server.resources.interfaces.AppGatewayModule;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.inout.ConsoleOut;
import com.privitra.gateway.SparkGateway;

import org.json.JSONObject;

public class AgConnectionModule extends AgSocketConnector implements AppGatewayModule  {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgConnectionModule.class.getName());

    @Override
    public JSONObject getStatus() throws NullPointerException {
        return AppGatewayModule.super.getStatus();
    }


    @Override
    public String getModuleDisplayName() {
        return "Socket Module";
    }

    @Override
    public long getModuleLoadingOrder() {
        return 20L;
    }

    @Override
    public void load() throws InstantiationException {
        getConnector().init();
    }

    /**
     * Reports healthy on every pass, whatever the reconnect attempts achieve.
     */
    @Override
    public Boolean onMonitor() {
        // The primary socket is checked before the PSM socket. tryConnect handles its own
        // ConnectException, so a failed primary attempt does not block the PSM attempt.
        if(!getConnector().isConnected() ) {
            tryConnect();
        }
        if(!getConnector().isAGPSMConnected()) {
            connectPSMSocket();
        }
        return true;
    }

    @Override
    public Boolean restart() throws IllegalStateException {
        return true;
    }

    @Override
    public void start() throws IllegalStateException {
        tryConnect();
    }

    /**
     * Stops the spark gateway, waits two seconds, then closes the connector's sockets.
     */
    @Override
    public void stop() throws IllegalStateException {
        ConsoleOut.println("Closing gateway connection");
        SparkGateway.stop();

        try {
            // The two-second pause separates stopping the gateway from closing the sockets. An
            // interrupt is rethrown unchecked, which skips disConnect.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        getConnector().disConnect();

    }
}
