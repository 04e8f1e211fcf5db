/*
 * Holds the sizing settings that the adaptive executor reads when it is built and when it is
 * reconfigured: per-bucket thread caps and lending caps keyed by bucket id, the base pool's core
 * and maximum sizes, keep-alive in seconds, core thread timeout, and whether borrowing may go both
 * ways. Setters return the same instance so calls can be chained before it is passed to the
 * executor, which reads the package-private fields directly.
 */
package com.calvodex.appgateway.shared.utils.threads.executors.adaptive;

import java.util.HashMap;

public class AdaptivePartitionPolicy {

    /**
     * Both maps must hold an entry for every id from 1 to totalBuckets before the executor is
     * built, because getLendingCount and getMaxThreadCount unbox the looked-up value and a missing
     * id throws NullPointerException.
     */
    private HashMap<Integer, Integer> lending_cap_per_bucket;       // bucketId - lending capacity
    private HashMap<Integer, Integer> max_thread_per_bucket;        // bucketId - max threads
    int coreThreads;
    boolean allowCoreThreadTimeOut;
    long keepAliveTime;
    /**
     * When false, only a bucket with a lower id can lend threads to a task of a higher-numbered
     * bucket. When true, any other bucket can lend.
     */
    boolean allowCrossBorrow;
    /**
     * Also used as the thread cap of the executor's high-priority bucket when the executor is
     * constructed.
     */
    int maxThreads;
    private int totalBuckets;

    public boolean allowCoreThreadTimeOut() {
        return allowCoreThreadTimeOut;
    }

    public long keepAliveTime() {
        return keepAliveTime;
    }

    public AdaptivePartitionPolicy setAllowCoreThreadTimeOut(boolean allowCoreThreadTimeOut) {
        this.allowCoreThreadTimeOut = allowCoreThreadTimeOut;
        return this;
    }

    public AdaptivePartitionPolicy setAllowCrossBorrow(boolean allowCrossBorrow) {
        this.allowCrossBorrow = allowCrossBorrow;
        return this;
    }

    public AdaptivePartitionPolicy setCoreThreads(int coreThreads) {
        this.coreThreads = coreThreads;
        return this;
    }

    public AdaptivePartitionPolicy setKeepAliveTime(long keepAliveTime) {
        this.keepAliveTime = keepAliveTime;
        return this;
    }

    protected AdaptivePartitionPolicy setLendingCapPerBucket(HashMap<Integer, Integer> lendingArrays) {
        setLending_cap_per_bucket(lendingArrays);
        return this;
    }

    /**
     * The defaults are five buckets, core timeout on and keep-alive zero. With timeout on,
     * keepAliveTime must be set above zero, or the base pool rejects the setting with
     * IllegalArgumentException.
     */
    private AdaptivePartitionPolicy () {
        lending_cap_per_bucket = new HashMap<>();
        max_thread_per_bucket = new HashMap<>();
        totalBuckets = 5;
        allowCoreThreadTimeOut = true;
    }

    public AdaptivePartitionPolicy(int totalBuckets) {
        this();
        setTotalBuckets(totalBuckets);
    }

    /**
     * Stores the caller's map itself, so later changes to that map are seen by the next lookup.
     */
    public AdaptivePartitionPolicy setLending_cap_per_bucket(HashMap<Integer, Integer> lending_cap_per_bucket) {
        this.lending_cap_per_bucket = lending_cap_per_bucket;
        return this;
    }

    protected AdaptivePartitionPolicy setMaxThreadPerBucket(HashMap<Integer, Integer> maxThreadPerBucket) {
        setMax_thread_per_bucket(maxThreadPerBucket);
        return this;
    }

    public AdaptivePartitionPolicy setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
        return this;
    }

    public AdaptivePartitionPolicy setMax_thread_per_bucket(HashMap<Integer, Integer> max_thread_per_bucket) {
        this.max_thread_per_bucket = max_thread_per_bucket;
        return this;
    }

    protected AdaptivePartitionPolicy allowCoreThreadTimeOut(boolean allowCoreThreadTimeOut) {
        setAllowCoreThreadTimeOut(allowCoreThreadTimeOut);
        return this;
    }

    public AdaptivePartitionPolicy setTotalBuckets(int totalBuckets) {
        this.totalBuckets = totalBuckets;
        return this;
    }

    int getLendingCount (int level) {
        return lending_cap_per_bucket.get(level);
    }

    int getMaxThreadCount (int level) {
        return max_thread_per_bucket.get(level);
    }

    public int getTotalBuckets() {
        return totalBuckets;
    }
}
