/*
 * Hands out named cache instances, creating each one on first request from the first
 * AppGatewayCache implementation the service loader finds, or from the built-in default. A
 * separate system cache is created when the class initializes and is held outside the name map.
 * stopAllCache walks only the map, so it does not stop the system cache.
 */
package com.calvodex.appgateway.server.components.cache;

import com.calvodex.appgateway.server.resources.interfaces.cache.AppGatewayCache;
import com.calvodex.appgateway.shared.utils.AgServiceClassLoader;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

import java.util.concurrent.ConcurrentHashMap;

public class AgCacheProvider {

    private static final ConcurrentHashMap<String, AppGatewayCache> CACHE_INSTANCE_MAP;

    protected static final AppGatewayCache SYSTEM_CACHE_IMPL;
    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgCacheProvider.class.getName());

    static {
        CACHE_INSTANCE_MAP = new ConcurrentHashMap<>();
        SYSTEM_CACHE_IMPL = getCacheImpl().initialize("system");
    }

    protected AgCacheProvider(){}

    public static AppGatewayCache getDefault() {
        return SYSTEM_CACHE_IMPL;
    }

    protected void getInstance(){}

    /**
     * Each cache is checked and shut down on its own; an exception from one is logged and the loop
     * goes on to the rest.
     */
    protected static void stopAllCache() {
        CACHE_INSTANCE_MAP
            .forEach((cacheName, cacheInst) -> {   
                LOGGER.info("Stopping cache " + cacheName);
                try {
                    if (cacheInst.isAliveAndRunning()) {
                        cacheInst.shutDown();
                    }
                  } catch (Exception exception) {
                      LOGGER.exception(exception);
                  }
            });
    }

    public static AppGatewayCache get(
                String cacheName
            ) {

        // Names are normalized before lookup, so "User-Sessions " and "usersessions" share one
        // instance. A null name throws NullPointerException on trim.
        cacheName = cacheName.trim()
            .toLowerCase()
            .replaceAll("[^a-z0-9]", "");

        if (!CACHE_INSTANCE_MAP.containsKey(cacheName)) {
            CACHE_INSTANCE_MAP.put(cacheName, getCacheImpl().initialize(cacheName));
        }

        return CACHE_INSTANCE_MAP.get(cacheName);
    }

    private static AppGatewayCache getCacheImpl() {
        // A new DefaultAppgatewayCache is constructed on each call as the fallback passed to
        // loadFirst.
        return AgServiceClassLoader.loadFirst(
                AppGatewayCache.class,
                new DefaultAppgatewayCache()
            );
    }

}
