package com.calvodex.appgateway.shared.constants.task;

/**
 * Headers of the TASK socket messages exchanged with the primary server.
 */
public enum AgTaskSocketMsgTypes {
    ADD_WORK,
    UPDATE_STATUS,
    UPDATE_SUBTASK_STATUS,
    UPDATE_MANYTOMANY_SUBJOBSTATUS,
    WORK_METADATA_ON_SERVER_START,
    WORK_METADATA_ON_RECONNECT
}
