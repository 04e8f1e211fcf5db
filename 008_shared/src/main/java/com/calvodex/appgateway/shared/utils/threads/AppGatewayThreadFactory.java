/*
 * Creates named threads for pools. Each instance takes a number from a static pool counter when
 * built and fixes its name prefix then. newThread appends a lowercased name and a per-factory
 * counter, and sets the uncaught exception handler, daemon flag and priority. factoryName comes
 * from the ag.threadpool.name.prefix property (default "Ag"), and init can replace it. Only
 * factories built after init see the new name, because the prefix is fixed in the constructor.
 * Setters return this for chaining.
 */
package com.calvodex.appgateway.shared.utils.threads;

import java.util.Optional;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class AppGatewayThreadFactory implements ThreadFactory {
    private static final AtomicInteger POOL_NUMBER = new AtomicInteger(0);
    private static final Thread.UncaughtExceptionHandler AG_DEFAULT_UNCAUGHT_EXCEPTION_HANDLER = new AgDefaultUncaughtExceptionHandler("thread-default-dumplog");
    private final String namePrefix;
    private final String poolNamePrefix;
    /**
     * incrementAndGet runs before use, so the first thread gets number 2.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final int threadPriority;
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = null;
    private Boolean useDeamon = false;
    private static String factoryName = "";


    static {
        factoryName = System.getProperty("ag.threadpool.name.prefix", "Ag");
    }
    private AppGatewayThreadFactory(String poolNamePrefix) {
        this(poolNamePrefix, 5);
    }

    private AppGatewayThreadFactory(String poolNamePrefix, int defaultPriority){
        threadPriority = defaultPriority;
        this.poolNamePrefix = poolNamePrefix.toLowerCase();
        // Example: with factoryName "Ag", the third factory, built for "dTp", gets "Ag-tp 3 dTp".
        // This keeps the original case, while poolNamePrefix is stored lowercased.
        namePrefix = factoryName + "-tp " + POOL_NUMBER.incrementAndGet()  + " " + poolNamePrefix;
    }

    public AppGatewayThreadFactory setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler){
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
        return this;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return newThread("t", runnable);
    }

    public Thread newThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setName(namePrefix + "-" + name.toLowerCase() + " " + threadNumber.incrementAndGet());

        // A handler set on this factory wins; otherwise the shared one logging to
        // "thread-default-dumplog" is used.
        thread.setUncaughtExceptionHandler(Optional.ofNullable(uncaughtExceptionHandler).orElse(AG_DEFAULT_UNCAUGHT_EXCEPTION_HANDLER));

        if (useDeamon){
            thread.setDaemon(true);
        }
        
        thread.setPriority(threadPriority);
        return thread;
    }


    public AppGatewayThreadFactory useDeamon(Boolean useDeamon){
        this.useDeamon = useDeamon;
        return this;
    }


    public static AppGatewayThreadFactory getInstance(String poolNamePrefix){
        return new AppGatewayThreadFactory(poolNamePrefix);
    }

    public static AppGatewayThreadFactory getInstance(String poolNamePrefix, int threadPriority){
        return new AppGatewayThreadFactory(poolNamePrefix, threadPriority);
    }

    public static void init(String productName){
        factoryName = productName;
    }
}
