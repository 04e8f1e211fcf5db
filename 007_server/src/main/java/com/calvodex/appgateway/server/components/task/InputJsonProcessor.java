/*
 * Contract for reworking a job's input JSON with the worker's stats; ManyToManyInputJsonProcessor
 * edits the given object and returns it.
 */
package com.calvodex.appgateway.server.components.task;

import com.calvodex.appgateway.server.components.core.engine.AgWorkerStat;

import org.json.JSONObject;

public interface InputJsonProcessor {
    public JSONObject process(JSONObject inputJson,AgWorkerStat workerStat);
}
