/*
 * Shared counters that the executor updates: tasksOnRun rises and falls around each run,
 * tasksInQueue counts tasks put into bucket waiting queues, isShutDownState gates feeding, and the
 * two throttle fields record the running count seen whenever the base pool rejects a task.
 */
package com.calvodex.appgateway.shared.utils.threads.executors.adaptive;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AdaptivePartitionThreadPoolState {

    public final AtomicInteger sharedMainPoolMax = new AtomicInteger(0);
    public final AtomicInteger sharedMainPoolCurrentMax = new AtomicInteger(0);
    public final AtomicInteger tasksInQueue = new AtomicInteger(0);
    public final AtomicInteger tasksOnRun = new AtomicInteger(0);
    public final AtomicBoolean isShutDownState = new AtomicBoolean(false);

    /**
     * For example, 7 running with a recorded maximum of 5 sets both fields to 7 and returns 7. A
     * later call with 4 running leaves the maximum at 7.
     */
    int updateMaxThrottleStatus() {
        sharedMainPoolCurrentMax.set(tasksOnRun.get());
        if (sharedMainPoolMax.get() < sharedMainPoolCurrentMax.get()) {
            sharedMainPoolMax.set(sharedMainPoolCurrentMax.get());
        }
        return sharedMainPoolCurrentMax.get();
    }

    public int getLatestThrottleSize() {
        return sharedMainPoolCurrentMax.get();
    }
}
