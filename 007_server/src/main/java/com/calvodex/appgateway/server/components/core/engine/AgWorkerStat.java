/*
 * Holds one task's state as the engine hands it to task runners through the AgRunnerTaskData
 * interface. Both constructors copy the task id, type, sub-job count, sub-job id and job style
 * from the metadata and start the worker at IN_QUEUE. The interface methods then read or replace
 * the output JSON, sub-task id, job style and post queue. Input and temp JSON have getters only,
 * and fields without modifiers are package-visible, so other classes in this package can set them
 * directly.
 */
package com.calvodex.appgateway.server.components.core.engine;

import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayURLConnection;
import com.calvodex.appgateway.server.resources.interfaces.cache.AppGatewayCache;
import com.calvodex.appgateway.shared.dataobjects.task.AgTaskMetaData;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class AgWorkerStat implements AgRunnerTaskData
{
	
    final int bucketId;
    final Long workId;
    public Long subTaskId;
    final String workType;
    public int execution_index;
   AppGatewayCache cacheInstance;
    JSONObject tmpJson;
    JSONObject outJson;
    JSONObject inputJson;
    /**
     * Starts at 0 and is atomic, so several threads can count send retries for the same task
     * without locking.
     */
    final AtomicInteger sendFailureRetryCounter = new AtomicInteger(0);
    boolean isLoadedFromCache;
    WorkerPhase nextPhase;
    WorkerPhase lastSuccessPhase;
    /**
     * Each instance starts with its own empty queue until setPostQueue swaps in another one.
     */
    public BlockingQueue<JSONObject> postQueue = new LinkedBlockingQueue<>();
    /**
     * Starts at 1, not 0.
     */
    public AtomicInteger iterator = new AtomicInteger(1);
    public AppGatewayURLConnection connection;
    public Long multiThreaded_subJobsCount;
    public String multiThreaded_subJobId;
    public ConcurrentHashMap isLastSubTask = new ConcurrentHashMap();
    public Enum jobStyle;

    AgWorkerStat(AgTaskMetaData agTaskMetaData, int bucketId) {
        this.bucketId = bucketId;
        this.workId = agTaskMetaData.taskId();
        this.workType = agTaskMetaData.taskType();
        this.multiThreaded_subJobsCount = agTaskMetaData.getMultithreadedSubJobCount();
        this.multiThreaded_subJobId = agTaskMetaData.getSubJobId();
        this.nextPhase = WorkerPhase.IN_QUEUE;
        this.jobStyle = agTaskMetaData.getJobStyle();
    }

    /**
     * Same as the first constructor, except that the subJobId argument overwrites the sub-job id
     * just read from the metadata.
     */
    AgWorkerStat(AgTaskMetaData agTaskMetaData, int bucketId, String subJobId) {
        this.bucketId = bucketId;
        this.workId = agTaskMetaData.taskId();
        this.workType = agTaskMetaData.taskType();
        this.multiThreaded_subJobsCount = agTaskMetaData.getMultithreadedSubJobCount();
        this.multiThreaded_subJobId = agTaskMetaData.getSubJobId();
        this.nextPhase = WorkerPhase.IN_QUEUE;
        this.jobStyle = agTaskMetaData.getJobStyle();
        this.multiThreaded_subJobId = subJobId;
    }

    @Override
    public JSONObject inputJson() {
        return inputJson;
    }

    @Override
    public JSONObject outputJson() {
        return outJson;
    }

    @Override
    public JSONObject setOutputJson(JSONObject newOutJson) {
        this.outJson = newOutJson;
        return this.outJson;
    }

    @Override
    public void setSubTaskId(Long subId) {
        this.subTaskId = subId;
    }

    @Override
    public Long getSubTaskId() {
        return subTaskId;
    }

    @Override
    public JSONObject tmpJson() {
        return tmpJson;
    }

    @Override
    public Long workId() {
        return this.workId;
    }

    @Override
    public String workType() {
        return this.workType;
    }

    @Override
    public void setPostQueue(BlockingQueue<JSONObject> newQueue) {
        this.postQueue = newQueue;
    }

    @Override
    public BlockingQueue<JSONObject> getPostQueue() {
        return this.postQueue;
    }

    @Override
    public Enum getJobStyle() {
        return jobStyle;
    }

    @Override
    public void setJobStyle(Enum jobStyle) {
        this.jobStyle = jobStyle;
    }

}
