/*
 * Keeps per-bucket running averages of task run time and wait time, plus maps of the task and
 * sub-job ids the engine has taken on, marked active or completed. setAverages folds one sample
 * into a bucket's averages, and toJson copies the stored values into a caller's JSON under
 * bucket-stats. trackTaskId and trackSubJobsId turn away ids already recorded. The id maps are
 * concurrent maps, and their check-then-add and removal steps run while holding this object's
 * lock.
 */
package com.calvodex.appgateway.server.components.core.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

class BucketStats {
    private final int bCount;
    private final HashMap<Integer, Long> bTaskAvg;
    private final HashMap<Integer, Long> bTaskCounter;
    private final HashMap<Integer, Long> bTaskWaitAvg;
    private final JSONObject statJson;
    private final ConcurrentHashMap<Long, Object> taskIds;
    private final ConcurrentHashMap<String, Object> subJobIds;
    private final ConcurrentHashMap<Long, Boolean> completedTasks = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Long, ArrayList<Long>> subJobIdsMap = new ConcurrentHashMap<>();
    public boolean taskAlreadyExecuted(Long taskId) {
        return completedTasks.containsKey(taskId);
    }
    private final ConcurrentHashMap<Long, Boolean> activeTasks = new ConcurrentHashMap<>();

    public boolean isTaskActive(Long taskId) {
        return activeTasks.containsKey(taskId);
    }

    public void markTaskActive(Long taskId) {
        activeTasks.put(taskId, true);
    }

    void markTaskCompleted(Long taskId) {
        completedTasks.put(taskId, true);
    }


    BucketStats(int bucketCount) {
        bCount = bucketCount;
        bTaskCounter = new HashMap<>(bCount);
        bTaskAvg = new HashMap<>(bCount);
        bTaskWaitAvg = new HashMap<>(bCount);
        statJson = new JSONObject();
        taskIds = new ConcurrentHashMap<>();
        subJobIds = new ConcurrentHashMap<>();
    }

    /**
     * Drops the id from all three id maps in one locked step, so a later trackTaskId accepts it
     * again.
     */
    void removeTaskId(Long id) {
        synchronized (this) {
            taskIds.remove(id);
            activeTasks.remove(id);
            completedTasks.remove(id);
        }
    }

    /**
     * Clears averages and counters, so the next setAverages for a bucket starts again from zero.
     */
    void resetStats() {
        this.bTaskWaitAvg.clear();
        this.bTaskAvg.clear();
        this.bTaskCounter.clear();
    }

    /**
     * A bucket seen for the first time is set to zeros before the sample is folded in.
     */
    void setAverages(Long avgRuntime, Long avgWaitTime, int bucketId) {
        if (!bTaskCounter.containsKey(bucketId) || null == bTaskCounter.get(bucketId)) {
            setinitialVals(bucketId);
        }
        long totalTask = bTaskCounter.get(bucketId);
        long cAvgRunTime = bTaskAvg.get(bucketId);
        long cAvgWaitTime = bTaskWaitAvg.get(bucketId);
        // Integer division truncates. For example, an average of 10 over 2 tasks plus a sample of
        // 15 gives (20 + 15) / 3 = 11, and the counter becomes 3.
        cAvgWaitTime = (cAvgWaitTime * totalTask + (avgWaitTime)) / (totalTask + 1);
        bTaskWaitAvg.put(bucketId, cAvgWaitTime);
        cAvgRunTime = (cAvgRunTime * totalTask + (avgRuntime)) / (totalTask + 1);
        bTaskAvg.put(bucketId, cAvgRunTime);
        bTaskCounter.put(bucketId, (totalTask + 1));
    }

    /**
     * Also creates the bucket's entry in statJson, which toJson fills in later.
     */
    private void setinitialVals(int bucketId) {
        bTaskWaitAvg.put(bucketId, 0L);
        bTaskAvg.put(bucketId, 0L);
        bTaskCounter.put(bucketId, 0L);
        statJson.put(String.valueOf(bucketId), new JSONObject());
    }

    void toJson(JSONObject jsonObject) {
        // Only buckets that setAverages has counted are written, each into the object made for it
        // in setinitialVals.
        bTaskCounter.forEach((key, taskCount) -> {
            JSONObject bucketJson = statJson.getJSONObject(String.valueOf(key));
            bucketJson.put("total-jobs", taskCount);
            bucketJson.put("average-waiting-duration", bTaskWaitAvg.get(key));
            bucketJson.put("average-execution-duration", bTaskAvg.get(key));
        });
        jsonObject.put("bucket-stats", statJson);
    }

    /**
     * A known id with isRetry is put back and returns true, a known id without isRetry returns
     * false, and an unknown id is added and returns true.
     */
    boolean trackTaskId(Long taskId, boolean isRetry) {
        synchronized (this) {
            if (taskIds.containsKey(taskId) && isRetry) {
                taskIds.remove(taskId);
            } else if (taskIds.containsKey(taskId)) {
                return false;
            }
            taskIds.put(taskId, taskId);
            return true;
        }
    }

    /**
     * Returns false for an id already tracked, otherwise adds the id and returns true.
     */
    boolean trackSubJobsId(String subTaskId) {
        synchronized (this) {
            if (subJobIds.containsKey(subTaskId)) {
                return false;
            } else if (subJobIds.containsKey(subTaskId)) {
                return false;
            }
            subJobIds.put(subTaskId, subTaskId);
            return true;
        }
    }


}
