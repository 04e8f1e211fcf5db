/*
 * Contract for a gateway module with a display name, a loading order used to sort modules, load,
 * start and stop hooks, a monitoring callback, and default status and restart.
 */
package com.calvodex.appgateway.server.resources.interfaces;

import org.json.JSONObject;

public interface AppGatewayModule {

    String getModuleDisplayName();

    long getModuleLoadingOrder();

    void start() throws IllegalStateException;

    void stop() throws IllegalStateException;

    default JSONObject getStatus() throws NullPointerException {
        return new JSONObject()
                .put("order", getModuleLoadingOrder())
                .put("name", getModuleDisplayName());
    }

    /**
     * Calls start only, not stop, and returns true unless start throws.
     */
    default Boolean restart() throws IllegalStateException {
        this.start();
        return true;
    }

    Boolean onMonitor();

    void load() throws InstantiationException;
}
