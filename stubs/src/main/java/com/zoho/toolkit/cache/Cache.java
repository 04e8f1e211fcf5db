/*
 * Stand-in for the maker's cache toolkit (com.zoho.toolkit, not served by any registry):
 * a key-value cache. Only the members the gateway calls.
 */
package com.zoho.toolkit.cache;

import java.util.stream.Stream;

public interface Cache<K, V> extends AutoCloseable {

    V get(K key);

    void put(K key, V value);

    void remove(K key);

    boolean containsKey(K key);

    Stream<Entry<K, V>> stream();

    boolean isClosed();

    @Override
    void close();

    interface Entry<K, V> {
        K key();

        V value();
    }
}
