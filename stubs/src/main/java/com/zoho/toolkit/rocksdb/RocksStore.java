/*
 * Stand-in for the maker's cache toolkit (com.zoho.toolkit, not served by any registry):
 * one RocksDB database in a folder (made if missing), over the served org.rocksdb:rocksdbjni.
 */
package com.zoho.toolkit.rocksdb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

public class RocksStore implements AutoCloseable {

    static {
        RocksDB.loadLibrary();
    }

    private final String name;
    private final Options options;
    private final RocksDB db;

    RocksStore(String name, Path path) {
        this.name = name;
        this.options = new Options().setCreateIfMissing(true);
        try {
            Files.createDirectories(path);
            this.db = RocksDB.open(options, path.toString());
        } catch (RocksDBException | IOException exception) {
            options.close();
            throw new IllegalStateException(exception);
        }
    }

    public RocksDB db() {
        return db;
    }

    public String name() {
        return name;
    }

    @Override
    public void close() {
        RocksDBManager.getInstance().remove(name);
        db.close();
        options.close();
    }
}
