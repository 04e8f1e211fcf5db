package com.adventnet.taskexecutor;

import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;

/**
 * Data handed to an AppgatewayTaskExecutor, identified by workType and workId.
 */
public interface AgRunnerTaskData {
    String workType();
    Long workId();
    JSONObject outputJson();
    JSONObject inputJson();
    JSONObject tmpJson();
    JSONObject setOutputJson(JSONObject outputJson);

    /**
     * Sub-task, post queue and job style of a task split in parts; a plain task has none.
     */
    default void setSubTaskId(Long subTaskId) {
    }

    default Long getSubTaskId() {
        return null;
    }

    default void setPostQueue(BlockingQueue<JSONObject> postQueue) {
    }

    default BlockingQueue<JSONObject> getPostQueue() {
        return null;
    }

    default Enum getJobStyle() {
        return null;
    }

    default void setJobStyle(Enum jobStyle) {
    }
}
