/*
 * Exposes the cache provider as module number 1 in the loading order. AgCacheProvider's static
 * initializer builds the system cache before any instance of this subclass exists, so load only
 * calls the empty getInstance.
 */
package com.calvodex.appgateway.server.components.cache;

import com.calvodex.appgateway.server.resources.interfaces.AppGatewayModule;

public class CacheModule extends AgCacheProvider implements AppGatewayModule {

    @Override
    public String getModuleDisplayName() {
        return "AppGatewayCache Module";
    }

    @Override
    public long getModuleLoadingOrder() {
        return 1;
    }

    @Override
    public void load() {
        getInstance();
    }

    @Override
    public Boolean onMonitor() throws NullPointerException {
        return SYSTEM_CACHE_IMPL.isAliveAndRunning();        
    }

    @Override
    public void start() throws IllegalStateException {
        if (getDefault().isAliveAndRunning()) {
            return;
        }
        // Reinitializes the same system cache object under the name "system" when it is not alive.
        SYSTEM_CACHE_IMPL.initialize("system");
    }

    @Override
    public void stop() throws IllegalStateException {
        stopAllCache();
    }
    
}
