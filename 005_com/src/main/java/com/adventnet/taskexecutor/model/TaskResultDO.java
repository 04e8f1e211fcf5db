/*
 * Holds a task's result as a body JSON and a header JSON; both start null, and each setter returns
 * this so calls can be chained.
 */
package com.adventnet.taskexecutor.model;

import org.json.JSONObject;

/**
 * A POJO to store the response of the task executed
 */
public class TaskResultDO {
	private JSONObject bodyJson;
	private JSONObject headerJson;

	public JSONObject getBodyJson() {
		return bodyJson;
	}

	public TaskResultDO setBodyJson(JSONObject bodyJson) {
		this.bodyJson = bodyJson;
		return this;
	}

	public JSONObject getHeaderJson() {
		return headerJson;
	}

	public TaskResultDO setHeaderJson(JSONObject headerJson) {
		this.headerJson = headerJson;
		return this;
	}
}
