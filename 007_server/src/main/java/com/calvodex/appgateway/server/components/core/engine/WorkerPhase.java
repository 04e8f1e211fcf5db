/*
 * Numbered worker phases, each constant storing its number in phase. get maps 1 to 5 back to their
 * constants and returns null for any other number.
 */
package com.calvodex.appgateway.server.components.core.engine;

enum WorkerPhase {
    IN_QUEUE(1), FETCH_TASKDATA_FROM_REMOTE(2), EXECUTE_TASK(3), POST_TASK_RESULT(4),
    TASK_COMPLETE(5), SEND_JOB_TO_POSTQUEUE(6) , EXECUTE_SUBTASK(7);
    int phase;
    WorkerPhase (int p){
        this.phase = p;
    }

    static WorkerPhase get(int p) {
        switch (p) {
            case 1:
                return IN_QUEUE;
            case 2:
                return FETCH_TASKDATA_FROM_REMOTE;
            case 3:
                return EXECUTE_TASK;
            case 4:
                return POST_TASK_RESULT;
            case 5:
                return TASK_COMPLETE;
            default:
                return null;
        }
    }

}
