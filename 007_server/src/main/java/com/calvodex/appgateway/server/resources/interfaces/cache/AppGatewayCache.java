/*
 * Contract for a named store of JSON values under string keys that can be closed as an
 * AutoCloseable. The Long-key defaults convert with String.valueOf, so get(42L) and get("42")
 * reach the same entry, and shutDown simply calls close.
 */
package com.calvodex.appgateway.server.resources.interfaces.cache;

import java.util.function.BiConsumer;

import org.json.JSONObject;

public interface AppGatewayCache extends AutoCloseable {

    AppGatewayCache initialize(String identifier);

    void putAsync(String key, JSONObject value);

    void put(String key, JSONObject value);

    default JSONObject get(Long key) {
        return get(String.valueOf(key));
    }
    JSONObject get(String key);


    default Boolean has(Long key) {
        return has(String.valueOf(key));
    }
    Boolean has(String key);

    default void remove(Long key) {
        remove(String.valueOf(key));
    }
    void remove(String key);

    void forEach(BiConsumer<String, JSONObject> map);

    Boolean isAliveAndRunning();

    default void shutDown() throws Exception {
        this.close();
    }
}
