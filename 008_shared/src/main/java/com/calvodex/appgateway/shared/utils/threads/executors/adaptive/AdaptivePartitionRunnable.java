/*
 * Base class for tasks that the adaptive executor accepts. Each task carries its home bucket id, a
 * name used in thread names and a job style, plus fields that the executor writes while scheduling
 * it. activeBucketId records which bucket supplied the thread, retryCounter is decremented before
 * every run, and tasks compare by creation time, oldest first.
 */
package com.calvodex.appgateway.shared.utils.threads.executors.adaptive;

import com.calvodex.appgateway.shared.constants.task.AgJobStyle;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AdaptivePartitionRunnable implements Runnable, Comparable<AdaptivePartitionRunnable> {

    private final int bucketId;
    private final String taskName;

    /**
     * Stays -1 until a thread is allocated. It then holds the supplying bucket's id, which is 0
     * for the high-priority bucket and is also reset to 0 when a hand-off fails.
     */
    int activeBucketId = -1;
    long createdTime;
    String defaultThreadName;
    /**
     * With the default of 1, the decrement before the first run leaves 0, so canRetry returns
     * false. After setRetryCount(3), 2 is left.
     */
    int retryCounter = 1;
    public final AtomicBoolean highPriority;
    public final AtomicBoolean isRetry;
    public final AgJobStyle jobStyle;

    protected AdaptivePartitionRunnable(int bucketId, String taskName, AgJobStyle jobStyle) {
        this.bucketId = bucketId;
        this.taskName = taskName;
        this.jobStyle = jobStyle;
        createdTime = System.currentTimeMillis();
        highPriority = new AtomicBoolean(false);
        isRetry = new AtomicBoolean(false);
    }

    public AdaptivePartitionRunnable setRetryCount(int retryCounter) {
        this.retryCounter = retryCounter;
        return this;
    }

    boolean isRunningInForeignPool() {
        if (highPriority.get()) return false;
        return activeBucketId != bucketId;
    }

    @Override
    public int compareTo(AdaptivePartitionRunnable o) {
        return Long.compare(this.createdTime, o.createdTime);
    }

    protected void incrementRetryCount(int val) {
        retryCounter = retryCounter + val;
    }

    public int bucketId() {
        return this.bucketId;
    }

    public boolean canRetry() {
        return this.retryCounter > 0;
    }

    public long createdTime() {
        return  this.createdTime;
    }

    public String taskName() {
        return  this.taskName;
    }
}
