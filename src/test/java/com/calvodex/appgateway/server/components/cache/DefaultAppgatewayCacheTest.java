package com.calvodex.appgateway.server.components.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.appgateway.server.resources.ApplicationProperty;
import com.calvodex.appgateway.server.resources.ConfigurationProperties;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * With asynchronous writes (ag.cache.cud.actions.use.async) the cache keeps the writes still queued
 * when it closes; the cache lives in a home of its own.
 */
class DefaultAppgatewayCacheTest {

    @Test
    void queuedWritesAreKeptWhenTheCacheCloses() throws Exception {
        Path home = Files.createTempDirectory("agcache");
        Files.createDirectories(home.resolve("data"));
        ConfigurationProperties.set("app.home", home.toString());
        ApplicationProperty.set("ag.cache.cud.actions.use.async", "true");

        DefaultAppgatewayCache cache = new DefaultAppgatewayCache();
        cache.initialize("tasks");
        for (int i = 0; i < 2000; i++) {
            cache.putAsync("task-" + i, new JSONObject().put("phase", i));
        }
        cache.remove("task-0");
        cache.close();

        cache.initialize("tasks");
        try {
            assertFalse(cache.has("task-0"));
            for (int i = 1; i < 2000; i++) {
                assertEquals(i, cache.get("task-" + i).optInt("phase", -1), "task-" + i);
            }
        } finally {
            cache.close();
        }
    }
}
