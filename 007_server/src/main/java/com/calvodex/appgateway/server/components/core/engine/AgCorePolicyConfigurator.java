/*
 * Collects per-level thread limits and executor settings and builds an AdaptivePartitionPolicy
 * from them. Instances come from getNewInstance and are filled through chained setters that return
 * this. buildPolicy then copies the collected maps and flags into a new policy. A level's max
 * capacity must be set before its lending capacity, because lending is checked against that max.
 */
package com.calvodex.appgateway.server.components.core.engine;

import com.adventnet.taskexecutor.AppgatewayTaskExecutor;
import com.calvodex.appgateway.shared.utils.threads.executors.adaptive.AdaptivePartitionPolicy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.naming.ConfigurationException;

class AgCorePolicyConfigurator {

    final int totalBuckets;
    private boolean allowCoreThreadTimeOut;
    /**
     * Keys are bucket levels from 0 to totalBuckets inclusive; values are the maximum threads
     * allowed at that level.
     */
    HashMap<Integer, Integer> max_thread_per_level;
    HashMap<Integer, Integer> lending_cap_per_level;
    boolean allowPriorityPreemption;
    long keepAliveTime;
    /**
     * Running sum of every setMaxCapacity call, passed to the policy as its max thread count.
     */
    int totalThreads;

    private AgCorePolicyConfigurator(final int bucketSize) throws ConfigurationException {
        // The upper bound always holds for an int, so only values below 1 are rejected.
        if (!(1 <= bucketSize && bucketSize <= Integer.MAX_VALUE)) throw new ConfigurationException("The bucket size must be in the range 1 <= bucketSize <= Integer.MAX_VALUE");
        this.allowCoreThreadTimeOut = true;
        totalBuckets = bucketSize;
        allowPriorityPreemption = false;
        max_thread_per_level = new HashMap<>();
        lending_cap_per_level = new HashMap<>();
        keepAliveTime = 120;
        totalThreads = 0;
    }

    AgCorePolicyConfigurator setAllowCoreThreadTimeOut(boolean allowCoreThreadTimeOut) {
        this.allowCoreThreadTimeOut = allowCoreThreadTimeOut;
        return this;
    }

    AgCorePolicyConfigurator setKeepAliveTime(long keepAliveTime) {
        this.keepAliveTime=keepAliveTime;
        return this;
    }

    public AgCorePolicyConfigurator setPriorityPreemption(boolean status) {
        this.allowPriorityPreemption = status;
        return this;
    }

    static int getPartitionCount() {
        Map<String, AppgatewayTaskExecutor> execList = AgWorkExecutorImplList.getExecutorsMap();
        HashSet<Integer> uniqVals = new HashSet<>();
        // Counts distinct task type groups, so executors in groups 1, 1 and 2 give a partition
        // count of 2, and an empty executor map gives 0.
        execList.forEach((key, classObj) -> uniqVals.add(classObj.taskTypeGroup()));
        return uniqVals.size();
    }

    AgCorePolicyConfigurator setLendingCapacity(int bucketLevel, int lendingCapacity) throws ConfigurationException {
        // For example, with max 10 at level 2, lending 4 is stored, while lending 11, or any
        // lending at a level whose max is unset, throws.
        if (!(bucketLevel >= 0 && bucketLevel <= totalBuckets) || max_thread_per_level.get(bucketLevel) == null || max_thread_per_level.get(bucketLevel) < lendingCapacity)
            throw new ConfigurationException("Bucket level is invalid / Max capacity of the level is not defined.");
        lending_cap_per_level.put(bucketLevel, lendingCapacity);
        return this;
    }

    AgCorePolicyConfigurator setMaxCapacity(int bucketLevel, int maxThreads) throws ConfigurationException {
        if (!(bucketLevel >= 0 && bucketLevel <= totalBuckets)) throw new ConfigurationException();
        // Adds to the total on every call, so setting the same level twice counts both values
        // while the map keeps only the last one.
        totalThreads += maxThreads;
        max_thread_per_level.put(bucketLevel, maxThreads);
        return this;
    }

    public AdaptivePartitionPolicy buildPolicy() {
        AdaptivePartitionPolicy policy = new AdaptivePartitionPolicy(totalBuckets);
        policy.setMax_thread_per_bucket(max_thread_per_level);
        policy.setLending_cap_per_bucket(lending_cap_per_level);
        policy.setAllowCrossBorrow(allowPriorityPreemption);
        // Core threads equal the bucket count, while max threads is the summed capacity from every
        // setMaxCapacity call.
        policy.setCoreThreads(totalBuckets);
        policy.setMaxThreads(totalThreads);
        policy.setKeepAliveTime(this.keepAliveTime);
        policy.setAllowCoreThreadTimeOut(allowCoreThreadTimeOut);
        return policy;
    }

    static AgCorePolicyConfigurator getNewInstance(final int bucketSize) throws ConfigurationException {
        return new AgCorePolicyConfigurator(bucketSize);
    }

}
