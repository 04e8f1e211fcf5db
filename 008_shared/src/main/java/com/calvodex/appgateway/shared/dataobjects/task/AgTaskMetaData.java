/*
 * Holds a task's scheduling metadata (ids, type name, creating server, priority and retry flags,
 * and multithreaded sub-job details) and converts it to and from JSON. toJSON writes the keys that
 * the JSONObject constructor reads back, so the two must stay in step. resourceName and
 * accountName are written but not read back. scheduleId, state, subTaskId, subJobId and
 * hasSubTasks are never written. compareTo orders tasks by creation time, and toString returns the
 * JSON text.
 */
package com.calvodex.appgateway.shared.dataobjects.task;

import com.calvodex.appgateway.shared.constants.task.AgJobStyle;
import com.calvodex.appgateway.shared.constants.task.AgTaskState;
import com.calvodex.appgateway.shared.interfaces.DataTransferObject;
import com.calvodex.appgateway.shared.utils.Validators;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgTaskMetaData
        implements DataTransferObject<AgTaskMetaData> {

    /**
     * Creation time in milliseconds. It is held in one final AtomicLong that every constructor and
     * setter updates through set, and compareTo and toJSON read it through get.
     */
    private final AtomicLong createdTimeMillis = new AtomicLong(0L);
    private Long appGatewayServerId = 0L;
    private AgTaskState state;
    private Long taskId = 0L;
    private Long subTaskId = 0L;
    private String taskName = "";
    /**
     * These start out null; of the four, only uniqueIdentity is read back by the JSON constructor.
     */
    private String uniqueIdentity, resourceName, accountName, scheduleId;
    private boolean isRetry = false;
    private boolean isHighPriority = false;
    private Long multithreadedSubJobCount = 0L;
    private Boolean hasSubTasks = false;
    //multi-threaded subJobs
    private String subJobId = null;
    private JSONArray subJobsIdArray=new JSONArray();
    private Enum jobStyle;

    /**
     * Leaves every field at its initializer value, so the creation time is 0 and state and
     * jobStyle are null.
     */
    @SuppressWarnings("unused")
    private AgTaskMetaData() {

    }

    /**
     * Stamps the task with the current wall-clock time from System.currentTimeMillis.
     */
    public AgTaskMetaData(Long taskId, String taskName) {
        this(taskId, taskName, System.currentTimeMillis());
    }

    public AgTaskMetaData(Long taskId, String taskName, Long createdTimeMillis) {
        this.taskId = taskId;
        this.createdTimeMillis.set(createdTimeMillis);
        this.taskName = taskName;
    }

    /**
     * A null subJobIds keeps the empty array and a count of 0. Otherwise the array is stored as
     * given and the count is its length, so four ids give a count of 4.
     */
    public AgTaskMetaData(Long taskId, String taskName, Long createdTimeMillis, JSONArray subJobIds) {
        this.taskId = taskId;
        this.createdTimeMillis.set(createdTimeMillis);
        this.taskName = taskName;
        if(subJobIds!=null){
            this.subJobsIdArray = subJobIds;
            this.multithreadedSubJobCount = (long) subJobIds.length();
        }
    }

    /**
     * taskId, createdTime, taskTypeName, agServerId and isHighPriority are required and getLong,
     * getString or getBoolean throws if one is missing; a missing agTaskUnqIdentity, which toJSON
     * leaves out while it is null, reads back as null.
     */
    public AgTaskMetaData(JSONObject metaDataJson) {
        this.taskId = metaDataJson.getLong("taskId");
        this.createdTimeMillis.set(metaDataJson.getLong("createdTime"));
        this.taskName = metaDataJson.getString("taskTypeName");
        this.appGatewayServerId = metaDataJson.getLong("agServerId");
        this.uniqueIdentity = metaDataJson.optString("agTaskUnqIdentity", null);
        this.isHighPriority = metaDataJson.getBoolean("isHighPriority");
        // Optional keys: a missing isRetry reads as false, a missing subJobsCount as 0, and a
        // missing subJobsIds leaves the array null rather than empty.
        this.isRetry = metaDataJson.optBoolean("isRetry");
        this.multithreadedSubJobCount = metaDataJson.optLong("subJobsCount");
        this.subJobsIdArray = metaDataJson.optJSONArray("subJobsIds");
        // jobStyle must hold the name of an AgJobStyle constant, or valueOf throws
        // IllegalArgumentException.
        this.jobStyle = AgJobStyle.valueOf(metaDataJson.optString("jobStyle"));
    }

    public AgTaskMetaData setAppGatewayServerId(Long appGatewayServerId) {
        this.appGatewayServerId = appGatewayServerId;
        return this;
    }

    public AgTaskMetaData setCreatedTimeMillis(Long createdTimeMillis) {
        this.createdTimeMillis.set(createdTimeMillis);
        return this;
    }

    public AgTaskMetaData setState(AgTaskState state) {
        this.state = state;
        return this;
    }

    public void setHighPriority(Boolean highPriority) {
        isHighPriority = highPriority;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    /**
     * Writes to subTaskId and leaves taskId untouched, despite the parameter name.
     */
    public void setSubTaskId(Long taskId) {
        this.subTaskId = taskId;
    }

    public AgTaskMetaData setTaskName(String taskName) {
        this.taskName = taskName;
        return this;
    }

    public AgTaskMetaData setUniqueIdentity(String uniqueIdentity) {
        this.uniqueIdentity = uniqueIdentity;
        return this;
    }

    public void setIsRetryTask(boolean isRetry){
        this.isRetry = isRetry;
    }

    public boolean isRetryTask(){
        return isRetry;
    }

    public AgTaskMetaData setResourceName(String resourceName) {
        this.resourceName = resourceName;
        return this;
    }

    public AgTaskMetaData setAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public AgTaskMetaData setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
        return this;
    }

    @Override
    public int compareTo(AgTaskMetaData that) {//with respect to createdTime
        return Long.compare(this.createdTimeMillis.get(), that.createdTimeMillis.get());
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    @Override
    public JSONObject toJSON() {

        // In org.json, putting a null value removes the key. A null uniqueIdentity, resourceName,
        // accountName, subJobsIds or jobStyle is therefore absent from the output.
        JSONObject returnJson = new JSONObject();
        returnJson.put("createdTime", createdTimeMillis.get());
        returnJson.put("taskId", taskId);
        returnJson.put("taskTypeName", taskName);
        returnJson.put("agServerId", appGatewayServerId);
        returnJson.put("agTaskUnqIdentity", uniqueIdentity);
        returnJson.put("resourceName",resourceName);
        returnJson.put("accountName",accountName);
        returnJson.put("isHighPriority",isHighPriority());
        returnJson.put("isRetry",isRetryTask());
        returnJson.put("subJobsCount",getMultithreadedSubJobCount());
        returnJson.put("subJobsIds",getSubJobsIdArray());
        returnJson.put("jobStyle",getJobStyle());

        return returnJson;
    }


    @Override
    public Boolean isNullOrEmpty() {
        // Empty means the task type name fails Validators.isEmptyString; ids and the other fields
        // are not checked.
        return Validators.isEmptyString.test(taskName);
    }

    public Long appGatewayServerId() {
        return appGatewayServerId;
    }

    public Long createdTimeMillis() {
        return createdTimeMillis.get();
    }

    public boolean isHighPriority() {
        return isHighPriority;
    }

    public AgTaskState state() {
        // Reports AgTaskState.NA instead of null when no state has been set.
        return Optional.ofNullable(state).orElse(AgTaskState.NA);
    }

    public Long taskId() {
        return taskId;
    }

    public Long subTaskId(){
        return subTaskId;
    }

    public String taskType() {
        return taskName;
    }

    public String uniqueIdentity() {
        return uniqueIdentity;
    }

    public String resourceName() {return resourceName;}

    public String accountName() {return accountName;}

    public String getScheduleId(){return scheduleId;}

    public Long getMultithreadedSubJobCount() {
        return multithreadedSubJobCount;
    }

    public void setMultithreadedSubJobCount(Long multithreadedSubJobCount) {
        this.multithreadedSubJobCount = multithreadedSubJobCount;
    }

    public Boolean getHasSubTasks() {
        return hasSubTasks;
    }

    public void setHasSubTasks(Boolean hasSubTasks) {
        this.hasSubTasks = hasSubTasks;
    }

    public String getSubJobId() {
        return subJobId;
    }

    public void setSubJobId(String subJobId) {
        this.subJobId = subJobId;
    }

    public JSONArray getSubJobsIdArray() {
        return subJobsIdArray;
    }

    /**
     * Does not touch multithreadedSubJobCount, so callers must set the count separately to match
     * the new array.
     */
    public void setSubJobsIdArray(JSONArray subJobsIdArray) {
        this.subJobsIdArray = subJobsIdArray;
    }

    /**
     * Typed as a raw Enum, so any enum can be stored here. The JSON constructor, however, only
     * reads AgJobStyle names back.
     */
    public Enum getJobStyle() {
        return jobStyle;
    }

    public void setJobStyle(Enum jobStyle) {
        this.jobStyle = jobStyle;
    }

}
