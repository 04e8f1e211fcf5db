package com.adventnet.taskexecutor;

import com.adventnet.taskexecutor.model.TaskResultDO;
import com.calvodex.appgateway.shared.utils.AgServiceClassLoader;

import org.json.JSONObject;

/**
 * Runs one task the way the application gateway's task engine does: the executor registered for the task
 * type (META-INF/services), a fresh instance of it, preProcessData, execute, then the result body.
 */
public final class TaskRun implements AgRunnerTaskData {
    private final String workType;
    private final JSONObject input;
    private JSONObject output = new JSONObject();
    private final JSONObject tmp = new JSONObject();

    private TaskRun(String workType, JSONObject input) {
        this.workType = workType;
        this.input = input;
    }

    public static JSONObject run(String taskType, JSONObject input) throws Exception {
        for (AppgatewayTaskExecutor registered : AgServiceClassLoader.load(AppgatewayTaskExecutor.class)) {
            if (registered.taskTypeName().equals(taskType)) {
                AppgatewayTaskExecutor executor = registered.getClass().getDeclaredConstructor().newInstance();
                TaskRun data = new TaskRun(taskType, input);
                executor.preProcessData(data);
                executor.execute(data);
                TaskResultDO result = executor.buildResultForPostRequest(data.output, data.tmp);
                return result.getBodyJson() != null ? result.getBodyJson() : data.output;
            }
        }
        throw new IllegalAccessException("No impl loaded for " + taskType);
    }

    @Override public String workType() { return workType; }
    @Override public Long workId() { return 1L; }
    @Override public JSONObject outputJson() { return output; }
    @Override public JSONObject inputJson() { return input; }
    @Override public JSONObject tmpJson() { return tmp; }
    @Override public JSONObject setOutputJson(JSONObject outputJson) { output = outputJson; return output; }
}
