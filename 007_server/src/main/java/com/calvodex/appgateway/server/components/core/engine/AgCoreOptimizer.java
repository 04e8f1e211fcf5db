package com.calvodex.appgateway.server.components.core.engine;

import com.calvodex.appgateway.server.admin.AgProps;

import javax.naming.ConfigurationException;

class AgCoreOptimizer {

    private static final Integer MAX_POOL_HTTP_SIZE = AgProps.TASK_HTTP_THREADS;
    private static final Integer MAX_POOL_SIZE = AgProps.TASK_CORE_THREADS;

    static int getHttpPoolThreadCount() {
        return MAX_POOL_HTTP_SIZE;
    }

    /**
     * This configures how the partitions have to be balanced.
     * This policy optimizes the lending ratio depending upon the number of threads.
     *
     * @param configurator is an instance of {@link AgCorePolicyConfigurator}
     * @throws ConfigurationException
     */
    static void setPartitionValues(AgCorePolicyConfigurator configurator) throws ConfigurationException {

        // Splits the core thread total evenly across buckets; the remainder from integer division
        // goes to the last bucket.
        int totalThreads = MAX_POOL_SIZE, tempC;
        int totalBuckets = configurator.totalBuckets;
        // Integer division already truncates, so the round has no effect. With 22 threads and 4
        // buckets each gets 5.
        int totalThreadsPerBucket = Math.round(totalThreads / totalBuckets);
        // Division happens before multiplication: 5 / 5 * 2 gives 2, but 4 / 5 * 2 gives 0.
        int eachLendSize = Math.round(totalThreadsPerBucket / 5 * 2);

        for (int iter = 1; iter <= totalBuckets; iter++) {
            configurator.setMaxCapacity(iter, totalThreadsPerBucket);
            configurator.setLendingCapacity(iter, eachLendSize);
        }

        // With 22 threads and 4 buckets, 20 are assigned, so bucket 4 is raised to 5 + 2 = 7.
        if ((tempC = totalThreadsPerBucket * totalBuckets) < totalThreads) {
            tempC = totalThreads - tempC;
            // setMaxCapacity adds to totalThreads again, so the configurator's total then also
            // counts the replaced value of the last bucket.
            configurator.setMaxCapacity(totalBuckets, totalThreadsPerBucket + tempC);
        }
    }

}
