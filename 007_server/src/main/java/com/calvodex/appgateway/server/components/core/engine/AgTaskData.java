/*
 * Holds process-wide static maps keyed by task id: fetched task input JSON, and a flag set once
 * that fetch succeeds, shared by runners of one task.
 */
package com.calvodex.appgateway.server.components.core.engine;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class AgTaskData {
    public static ConcurrentHashMap<Long,JSONObject> taskInputJson = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Long,Boolean > isTaskDataSet = new ConcurrentHashMap<>();
    public static AgTaskData inst = null;
    public static AgTaskData getInstance(){
        if (inst==null){
            inst = new AgTaskData();
        }
        return inst;
    }
}
