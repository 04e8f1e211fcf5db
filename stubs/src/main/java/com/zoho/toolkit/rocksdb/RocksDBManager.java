/*
 * Stand-in for the maker's cache toolkit (com.zoho.toolkit, not served by any registry):
 * keeps the open RocksDB stores of the process by name.
 */
package com.zoho.toolkit.rocksdb;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

public class RocksDBManager {

    private static final RocksDBManager INSTANCE = new RocksDBManager();

    private final ConcurrentHashMap<String, RocksStore> stores = new ConcurrentHashMap<>();

    public static RocksDBManager getInstance() {
        return INSTANCE;
    }

    public boolean contains(String name) {
        return stores.containsKey(name);
    }

    public synchronized RocksStore createRocksStore(String name, Path path) {
        if (stores.containsKey(name)) {
            throw new IllegalStateException("Store " + name + " is already open");
        }
        RocksStore store = new RocksStore(name, path);
        stores.put(name, store);
        return store;
    }

    void remove(String name) {
        stores.remove(name);
    }
}
