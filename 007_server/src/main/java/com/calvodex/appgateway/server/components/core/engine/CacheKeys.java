/*
 * Package-level string constants, each equal to its own name, for work category, success phases,
 * remote data, force quit, worker stage, data stores and work id.
 */
package com.calvodex.appgateway.server.components.core.engine;

class CacheKeys {
    static final String WORK_CATEGORY = "WORK_CATEGORY";
    static final String LASTSUCCESS_EXEC_PHASE = "LASTSUCCESS_EXEC_PHASE";
    static final String DATA_FROM_REMOTE = "DATA_FROM_REMOTE";
    static final String LASTSUCCESS_THREAD_PHASE = "LASTSUCCESS_THREAD_PHASE";
    static final String ISFORCEQUIT = "ISFORCEQUIT";
    static final String WORKER_STAGE = "WORKER_STAGE";
    static final String OUTPUT_DATASTORE = "OUTPUT_DATASTORE";
    static final String WORKID = "WORKID";
    static final String TEMP_DATASTORE = "TEMP_DATASTORE";
}
