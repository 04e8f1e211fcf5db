package com.adventnet.taskexecutor;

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
}
