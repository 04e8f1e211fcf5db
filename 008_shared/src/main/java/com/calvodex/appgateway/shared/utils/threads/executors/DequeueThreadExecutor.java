package com.calvodex.appgateway.shared.utils.threads.executors;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @implNote An executor that internally holds an unbounded blocking
 * deque, where it is possible to feed new tasks at the front as well
 * as at the rear.
 * */
public class DequeueThreadExecutor extends ThreadPoolExecutor {

    /**
     * LinkedBlockingDeque is a thread safe blocking deque, new tasks can be added at the front as well as the rear.
     * */
    private final LinkedBlockingDeque<Runnable> queue;

    /**
     * Core and maximum pool size are both maxThreads, so with the unbounded deque the pool never
     * grows past maxThreads and extra tasks wait in the deque.
     */
    public DequeueThreadExecutor(int maxThreads, long keepAliveTime, TimeUnit timeUnit) {
        super(maxThreads, maxThreads, keepAliveTime, timeUnit, new LinkedBlockingDeque<>());
        super.allowCoreThreadTimeOut(false);
        // The deque passed to super is kept here so tasks can be pushed at its head; getQueue
        // returns this same instance.
        queue = (LinkedBlockingDeque<Runnable>) super.getQueue();
    }

    public DequeueThreadExecutor(int maxThreads, long keepAliveTime, TimeUnit timeUnit, ThreadFactory factory) {
        // Unlike the other constructors, core thread timeout is left at the ThreadPoolExecutor
        // default (off).
        super(maxThreads, maxThreads, keepAliveTime, timeUnit, new LinkedBlockingDeque<>(), factory);
        queue = (LinkedBlockingDeque<Runnable>) super.getQueue();
    }

    public DequeueThreadExecutor(int corePoolSize, ThreadFactory factory) {
        super(corePoolSize, corePoolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(), factory);
        super.allowCoreThreadTimeOut(false);
        queue = (LinkedBlockingDeque<Runnable>) super.getQueue();
    }

    @Override
    public LinkedBlockingDeque<Runnable> getQueue() {
        return queue;
    }

    /**
     * One thread with an unbounded deque: tasks run one at a time, in deque order.
     */
    public static DequeueThreadExecutor getSingleThreadExecutor(ThreadFactory threadFactory) {
        return new DequeueThreadExecutor(1, 0L, TimeUnit.MILLISECONDS, threadFactory);
    }

    /**
     * When the deque is empty the task goes through execute so a worker can be started for it;
     * otherwise it jumps ahead of every queued task.
     */
    public void submitAtFirst(Runnable runnable) {
        if (queue.isEmpty()) {
            super.execute(runnable);
            return;
        }
        queue.addFirst(runnable);
    }

}
