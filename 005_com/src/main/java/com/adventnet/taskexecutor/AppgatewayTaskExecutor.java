package com.adventnet.taskexecutor;

import com.adventnet.taskexecutor.model.TaskResultDO;

import org.json.JSONObject;

/**
 * Describes the properties required by an Task Executor
 */
public interface AppgatewayTaskExecutor {

	/**
	 * Used to check if Task Executor confirms to the preprocessing requirements
	 * @param taskData incoming Task data
	 * @return True or False
	 */
	boolean preProcessData(AgRunnerTaskData taskData);

	/**
	 * Used to actually execute the task
	 * @param taskData incoming Task data
	 */
	void execute(AgRunnerTaskData taskData);

	/**
	 * The name used to identify the execution
	 * @return Execution task name
	 */
	String taskTypeName();

	/**
	 * Defines the group number of this task executor
	 * @return Group number
	 */
	Integer taskTypeGroup();

	/**
	 * By default only the result becomes the body; tempObject is ignored and no header is set.
	 */
	default TaskResultDO buildResultForPostRequest(JSONObject resultObject, JSONObject tempObject){
		return new TaskResultDO().setBodyJson(resultObject);
	};
}
