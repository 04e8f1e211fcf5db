package com.privitra;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registries of ClientToggles by key, shared across threads.
 */
public final class ClipboardSharing {
    static private Map<String, ClientToggles> primary = new ConcurrentHashMap<String, ClientToggles>();
    static private Map<String, ClientToggles> secondary = new ConcurrentHashMap<String, ClientToggles>();

    public static void putPrimary(String key, ClientToggles channel) {
        // ConcurrentHashMap rejects null keys and values, so a null here throws
        // NullPointerException.
        primary.put(key, channel);
    }

    public static ClientToggles getPrimary(String key) {
        // Returns null when nothing is registered under the key.
        return primary.get(key);
    }

    public static void removePrimary(String key) {
        primary.remove(key);
    }

    public static void putSecondary(String key, ClientToggles channel) {
        secondary.put(key, channel);
    }

    public static ClientToggles getSecondary(String key) {
        return secondary.get(key);
    }

    public static void removeSecondary(String key) {
        secondary.remove(key);
    }

}
