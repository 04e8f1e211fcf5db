package com.calvodex.appgateway.shared.utils.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppGatewayThreadUtil {
    protected static final ScheduledExecutorService SCHEDULER;
    protected static final ThreadPoolExecutor SERVICE;
    protected static final AppGatewayThreadFactory THREAD_FACTORY_INSTANCE;

    /**
     * Property values below 1 are raised to 1. A value that is not a number fails class
     * initialisation.
     */
    protected static int threadsCount = Math.max(Integer.parseInt(System.getProperty("ag.general.threadpool.count", "20")), 1);

    static {
        THREAD_FACTORY_INSTANCE = AppGatewayThreadFactory.getInstance("dTp");

        SERVICE = new ThreadPoolExecutor(
            threadsCount, 
            threadsCount,
            30L, 
            TimeUnit.SECONDS, 
            new LinkedBlockingQueue<>(), 
            AppGatewayThreadFactory.getInstance("system-common")
        );
        // Idle core threads end after 30 seconds, so the pool can shrink to zero.
        SERVICE.allowCoreThreadTimeOut(true);
        SERVICE.setMaximumPoolSize(Math.max(250, threadsCount));

        // One scheduler thread only dispatches work. Long tasks are handed to SERVICE so they do
        // not delay other schedules.
        SCHEDULER = Executors.newSingleThreadScheduledExecutor(AppGatewayThreadFactory.getInstance("system-scheduler"));
    }


    protected static void init(int threads){
        // Never below 20. The result is then reduced by 1, so init(30) gives a core size of 29.
        int temp = Math.max(Math.max(threads, threadsCount), 20);

        threadsCount = temp-1;
        // The core size stays at most 250 unless init is given more than 251. Above the maximum
        // pool size this call throws.
        SERVICE.setCorePoolSize(threadsCount);
    }

    protected static void shutDown(){
        SCHEDULER.shutdown();
        SERVICE.shutdown();
    }

    /**
     * @apiNote    This will create new thread using ThreadPool Factory
     * @param threadName   Thread name suffix. Ex: {factoryName}-tp {poolNumber} dTp-{threadName} {threadNumber}
     * @param task         thread logic
     * @return             new thred
     */
    public static Thread getNewThread(String threadName, Runnable task){
        return THREAD_FACTORY_INSTANCE.newThread(threadName, task);
    }

    /**
     * @apiNote     This will add the thread into a pool(or) creates a new thread and execute the task with returning a future
     * @param command   Callback
     * @return Future
     */
    public static <T> Future<T> runInNewThread(Callable<T> command){
        return SERVICE.submit(command);
    }

     /**
     * @apiNote     This will add the thread into a pool(or) creates a new thread and execute the task
     * @param task   Runnable task
     * @return Future
     */
    public static <T> Future<T> runInNewThread(Runnable task){
        return (Future<T>) SERVICE.submit(task);
    }

    /**
     * @apiNote     This will add the thread into a scheduler and create a new thread after time delay 'timeDelay' mentioned and execute the task with returning a future
     * @param command   Callback
     * @return Future
     */
    public static ScheduledFuture runInNewThread(Runnable command, Integer timeDelay, TimeUnit timeUnit){
        return SCHEDULER.schedule(() -> {
            // The returned future completes once the task has been handed on, not when the command
            // finishes. Failures in the command go to the pool thread's uncaught exception handler.
            SERVICE.execute(command);
        }, timeDelay, timeUnit);
    }


    // The scheduler only triggers; the command itself runs on the common pool
    public static <T> ScheduledFuture<T> scheduleWithFixedDelay(Runnable command, Long initialDelay, Long delay, TimeUnit unit){
        // Because the command is only submitted, the delay is measured between submissions, not
        // completions. Slow commands can therefore overlap.
        return (ScheduledFuture<T>) SCHEDULER.scheduleWithFixedDelay(() -> {
            SERVICE.execute(command);
        }, initialDelay, delay, unit);
    }

    public static void scheduleWithFixedRate(Runnable command, Long initialDelay, Long delay, TimeUnit unit){
        // Each tick only submits the command, so slow runs pile up in SERVICE rather than delaying
        // later ticks.
        SCHEDULER.scheduleAtFixedRate(() -> {
            SERVICE.execute(command);
        }, initialDelay, delay, unit);
    }
}
