/*
 * Stores JSON objects as text in a RocksDB-backed cache, with one database directory per cache
 * name under the server's data folder. initialize must run first: it derives the name, creates the
 * directory and the store, builds the cache on that store, and in async mode starts one writer
 * thread. Values go in as JSONObject.toString() and come back parsed, and a missing or empty value
 * reads as an empty object. In async mode, puts and removals run in submission order on that
 * single thread, so a read made right after a write may not see it yet.
 */
package com.calvodex.appgateway.server.components.cache;

import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.server.resources.interfaces.cache.AppGatewayCache;
import com.calvodex.appgateway.shared.utils.Validators;
import com.calvodex.appgateway.shared.utils.inout.FileUtils;
import com.calvodex.appgateway.shared.utils.threads.AppGatewayThreadFactory;
import com.zoho.toolkit.cache.Cache;
import com.zoho.toolkit.cache.rocks.RocksCache;
import com.zoho.toolkit.cache.rocks.RocksCacheOptions;
import com.zoho.toolkit.marshaller.BinaryMarshaller;
import com.zoho.toolkit.rocksdb.RocksDBManager;
import com.zoho.toolkit.rocksdb.RocksStore;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.json.JSONObject;

class DefaultAppgatewayCache implements AppGatewayCache {

    private Cache<String, String> cache;

    private RocksStore rocksStore;

    private String dbPath;

    private String db_name;

    private String cache_name;

    /**
     * A single-thread executor when AgProps.USE_CACHE_ASYNC is set, otherwise null. put and remove
     * choose their path from the same flag.
     */
    private ExecutorService cacheWriterService;

    @Override
    public synchronized void close() throws Exception {
        // Queued writes finish before the cache closes; wait releases this lock meanwhile, since
        // a queued removal calls has().
        if (Objects.nonNull(cacheWriterService)) {
            cacheWriterService.shutdown();
            while (!cacheWriterService.isTerminated()) {
                wait(100);
            }
        }
        // The fields are cleared after closing so that isAliveAndRunning reports false afterwards.
        if (null != cache && !cache.isClosed()) {
            cache.close();
            cache = null;
        }
        if (null != rocksStore) {
            rocksStore.close();
            rocksStore = null;
        }
    }

    @Override
    public synchronized void forEach(BiConsumer<String,JSONObject> consumer){
        // Each stored value is parsed as it streams past; a stored empty string reaches the
        // consumer as an empty object.
        cache.stream()
            .forEach(
                entry -> consumer.accept(
                        entry.key(),
                        Validators.isNonEmptyString.test(entry.value()) ? new JSONObject(entry.value()) : new JSONObject()
                    )
                );
    }

    @Override
    public synchronized JSONObject get(
            String key
        ) {
        String cacheValue = cache.get(key);
        if (Validators.isNonEmptyString.test(cacheValue)) {
            return new JSONObject(cacheValue);
        }
        // A missing key and a stored empty string both yield {}, so use has to tell them apart.
        return new JSONObject();
    }

    @Override
    public synchronized Boolean has(
            String key
        ) {
        return cache.containsKey(key);
    }

    @Override
    public synchronized AppGatewayCache initialize(
            String cacheName
        ) {

        // Any character outside letters and digits becomes an underscore, so "System" becomes
        // "system" and "a-b" becomes "a_b". The result names both the database and the cache.
        cacheName = cacheName.toLowerCase().replaceAll("[^a-zA-Z0-9]", "_");
        db_name = cacheName;
        cache_name = cacheName;

        dbPath = FileUtils.buildPathString(
                AgProps.serverHomePath(), "data", db_name);

        // The store must exist before initCache, because initCache passes rocksStore into the
        // cache options.
        initDB();
        initCache();

        cacheWriterService = AgProps.USE_CACHE_ASYNC 
                            ? Executors.newSingleThreadExecutor(AppGatewayThreadFactory.getInstance("cache-writer: " + cacheName)) 
                            : null;

        return this;
    }

    private synchronized void initDB() {

        File filePath = new File(dbPath);

        if (!filePath.exists()) {
            // mkdir creates only the last path element, so the data folder under the server home
            // must already exist.
            filePath.mkdir();
        }

        // A store is created only when the manager has none under this name; otherwise rocksStore
        // keeps its current value, which is null on a new instance.
        if (!RocksDBManager.getInstance().contains(db_name)) {
            rocksStore = RocksDBManager.getInstance().createRocksStore(db_name, filePath.toPath());
        }

    }

    private synchronized void initCache() {
        // Keys and values are both marshalled with Java serialization of their String form.
        RocksCacheOptions<String,String> options = RocksCacheOptions
            .builder()
            .rocksStore(rocksStore)
            .keyMarshaller(BinaryMarshaller.javaSerializationMarshaller())
            .valueMarshaller(BinaryMarshaller.javaSerializationMarshaller())
            .build();
            
        cache = (Cache<String, String>) RocksCache.create(cache_name, options);

    }

    @Override
    public synchronized Boolean isAliveAndRunning() {
        return null != rocksStore 
                    && null != cache
                    && !cache.isClosed();
    }

    @Override
    public synchronized void put(String key,
            JSONObject data) {
        // Delegates to putAsync, which writes at once or queues the write depending on
        // AgProps.USE_CACHE_ASYNC.
        putAsync(key, data);
    }

    @Override
    public void putAsync(
            String key,
            JSONObject data
        ) {
        if (AgProps.USE_CACHE_ASYNC) {
            cacheWriterService.submit(
                    () -> cache.put(key, data.toString())
                );
        } else {
            cache.put(key, data.toString());
        }
    }

    @Override
    public synchronized void remove(String key) {
        if (AgProps.USE_CACHE_ASYNC) {
            // The existence check runs on the writer thread at removal time, after any writes
            // queued before it.
            cacheWriterService.submit(() -> {
                if (has(key)) {
                    cache.remove(key);
                }
            });
        } else if (has(key)) {
            cache.remove(key);
        }
    }

}
