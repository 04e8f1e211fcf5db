/*
 * Extends task metadata with the task's full JSON body. Every constructor passes the parent the
 * shared LONG_ZERO constant as task id and the task type as its name. It then sets the server id
 * and, where given, the job style or sub-job ids. toJSON adds the body under agTaskJson alongside
 * the parent's keys.
 */
package com.calvodex.appgateway.shared.dataobjects.task;

import com.calvodex.appgateway.shared.constants.AgSharedConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgTaskDataObject
        extends AgTaskMetaData {

    private JSONObject workFullData;

    public AgTaskDataObject(Long appGatewayServerId,String taskType, JSONObject taskJson) {
        super(AgSharedConstants.LONG_ZERO,taskType);
        super.setAppGatewayServerId(appGatewayServerId);
        this.workFullData = taskJson;
    }
    public AgTaskDataObject(Long appGatewayServerId,String taskType, Long createdTimeMillis, JSONObject taskJson) {
        // Takes an explicit creation time instead of the current clock, which changes where
        // compareTo places the task.
        super(AgSharedConstants.LONG_ZERO,taskType, createdTimeMillis);
        super.setAppGatewayServerId(appGatewayServerId);
        this.workFullData = taskJson;
    }

    public AgTaskDataObject(Long appGatewayServerId,String taskType, JSONObject taskJson, Enum jobStyle) {
        super(AgSharedConstants.LONG_ZERO,taskType);
        super.setAppGatewayServerId(appGatewayServerId);
        this.workFullData = taskJson;
        super.setJobStyle(jobStyle);
    }
    public AgTaskDataObject(Long appGatewayServerId,String taskType, JSONObject taskJson, Enum jobStyle, JSONArray subTaskhashId) {
        super(AgSharedConstants.LONG_ZERO,taskType);
        super.setAppGatewayServerId(appGatewayServerId);
        super.setSubJobsIdArray(subTaskhashId);
        super.setJobStyle(jobStyle);
        // The sub-job count comes from the array length, so three ids give 3; subTaskhashId must
        // therefore be non-null.
        super.setMultithreadedSubJobCount((long)subTaskhashId.length());
        this.workFullData = taskJson;
    }

    protected AgTaskDataObject setTaskJson(JSONObject taskJson) {
        this.workFullData = taskJson;
        return this;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject returnJson = super.toJSON();
        returnJson.put("agTaskJson",workFullData);
        return returnJson;
    }

    public JSONObject taskJson() {
        return workFullData;
    }
}
