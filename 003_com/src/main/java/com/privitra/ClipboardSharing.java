/*
 * Holds two static maps, named primary and secondary, from string key to CliprdrChannel, which any
 * code in the process can fill, read and clear from any thread. ConcurrentHashMap rejects null
 * keys and values, so put with either null throws NullPointerException; get on a missing key
 * returns null.
 */
package com.privitra;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registries of CliprdrChannel by key, shared across threads.
 */
public final class ClipboardSharing {
    static private Map<String, CliprdrChannel> primary = new ConcurrentHashMap<String, CliprdrChannel>();
    static private Map<String, CliprdrChannel> secondary = new ConcurrentHashMap<String, CliprdrChannel>();

    public static void putPrimary(String key, CliprdrChannel channel) {
        primary.put(key, channel);
    }

    public static CliprdrChannel getPrimary(String key) {
        return primary.get(key);
    }

    public static void removePrimary(String key) {
        primary.remove(key);
    }

    public static void putSecondary(String key, CliprdrChannel channel) {
        secondary.put(key, channel);
    }

    public static CliprdrChannel getSecondary(String key) {
        return secondary.get(key);
    }

    public static void removeSecondary(String key) {
        secondary.remove(key);
    }

}
