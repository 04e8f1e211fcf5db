/*
 * Stand-in for the maker's cache toolkit (com.zoho.toolkit, not served by any registry):
 * a named cache kept in a RocksDB store (org.rocksdb:rocksdbjni); its keys carry the cache name
 * as prefix, so several caches can share one store.
 */
package com.zoho.toolkit.cache.rocks;

import com.zoho.toolkit.cache.Cache;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;

public class RocksCache<K, V> implements Cache<K, V> {

    private final byte[] prefix;
    private final RocksCacheOptions<K, V> options;
    private volatile boolean closed;

    private RocksCache(String name, RocksCacheOptions<K, V> options) {
        if (options.rocksStore == null) {
            throw new IllegalArgumentException("No store for cache " + name);
        }
        this.prefix = (name + "\u0000").getBytes(StandardCharsets.UTF_8);
        this.options = options;
    }

    public static <K, V> Cache<K, V> create(String name, RocksCacheOptions<K, V> options) {
        return new RocksCache<>(name, options);
    }

    private RocksDB db() {
        if (closed) {
            throw new IllegalStateException("Cache is closed");
        }
        return options.rocksStore.db();
    }

    private byte[] key(K key) {
        byte[] keyBytes = options.keyMarshaller.toBytes(key);
        byte[] full = Arrays.copyOf(prefix, prefix.length + keyBytes.length);
        System.arraycopy(keyBytes, 0, full, prefix.length, keyBytes.length);
        return full;
    }

    @Override
    public V get(K key) {
        try {
            byte[] value = db().get(key(key));
            return value == null ? null : options.valueMarshaller.fromBytes(value);
        } catch (RocksDBException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public void put(K key, V value) {
        try {
            db().put(key(key), options.valueMarshaller.toBytes(value));
        } catch (RocksDBException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public void remove(K key) {
        try {
            db().delete(key(key));
        } catch (RocksDBException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public boolean containsKey(K key) {
        try {
            return db().get(key(key)) != null;
        } catch (RocksDBException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public Stream<Entry<K, V>> stream() {
        List<Entry<K, V>> entries = new ArrayList<>();
        try (RocksIterator iterator = db().newIterator()) {
            for (iterator.seek(prefix); iterator.isValid(); iterator.next()) {
                byte[] full = iterator.key();
                if (full.length < prefix.length || !Arrays.equals(prefix, 0, prefix.length, full, 0, prefix.length)) {
                    break;
                }
                K key = options.keyMarshaller.fromBytes(Arrays.copyOfRange(full, prefix.length, full.length));
                V value = options.valueMarshaller.fromBytes(iterator.value());
                entries.add(new Entry<K, V>() {
                    public K key() {
                        return key;
                    }

                    public V value() {
                        return value;
                    }
                });
            }
        }
        return entries.stream();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
