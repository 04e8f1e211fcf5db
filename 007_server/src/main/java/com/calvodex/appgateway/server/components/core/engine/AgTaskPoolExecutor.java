/*
 * Runs RunnableWorker tasks as a two-pool pipeline: a partitioned main pool runs the EXECUTE_TASK
 * phase, and an inner dequeue-based HTTP pool runs the fetch and post-result phases. After each
 * run, afterExecute reads the worker's next phase and resubmits it to the matching pool. A task
 * therefore moves between the two pools until it reaches TASK_COMPLETE or fails. Both pools share
 * BucketStats for id bookkeeping: new tasks are admitted only when trackTaskId accepts them, and
 * ids are removed on completion or on a DestroyWorker failure. Many-to-many runners use the main
 * pool but are tracked by sub job id and never migrated between pools.
 */
package com.calvodex.appgateway.server.components.core.engine;

import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.threads.AgDefaultUncaughtExceptionHandler;
import com.calvodex.appgateway.shared.utils.threads.AppGatewayThreadFactory;
import com.calvodex.appgateway.shared.utils.threads.executors.DequeueThreadExecutor;
import com.calvodex.appgateway.shared.utils.threads.executors.adaptive.AdaptivePartitionPolicy;
import com.calvodex.appgateway.shared.utils.threads.executors.adaptive.AdaptivePartitionThreadPoolExecutor;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class AgTaskPoolExecutor extends AdaptivePartitionThreadPoolExecutor<RunnableWorker>
{
    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgTaskPoolExecutor.class.getName());
    /**
     * Shared by the main and HTTP pools. It holds the tracked, active and completed task ids, the
     * tracked sub job ids and the per-bucket statistics.
     */
    private final BucketStats bucketStats;

    /**
     * Set by handleShutDown and never cleared. It is copied into each RunnableWorker before that
     * worker runs, so a worker can see a shutdown in progress.
     */
    private final AtomicBoolean isShutDown = new AtomicBoolean(false);
    private final AgWorkHttpExecutor httpPool;
    private final AdaptivePartitionPolicy policy;
    private final JSONObject statJson;
    private final int maxHttpThreads;

    AgTaskPoolExecutor(AdaptivePartitionPolicy policy)
    {
        super(policy, AppGatewayThreadFactory.getInstance("task-engine-core").setUncaughtExceptionHandler(new AgDefaultUncaughtExceptionHandler("task-engine")));
        this.policy = policy;
        // Must be assigned before httpPool is built, because the inner class constructor reads it
        // as the HTTP pool's thread count.
        maxHttpThreads = AgCoreOptimizer.getHttpPoolThreadCount();
        httpPool = new AgWorkHttpExecutor(AppGatewayThreadFactory.getInstance("task-engine-http", 8).setUncaughtExceptionHandler(new AgDefaultUncaughtExceptionHandler("task-engine")), policy);
        bucketStats = new BucketStats(policy.getTotalBuckets());
        statJson = new JSONObject();
    }

    /**
     * The same JSONObject is reused on every call, so each call overwrites the same keys and
     * returns the same instance. A caller holding an earlier result sees the new values.
     */
    JSONObject getExecutorStatus()
    {
        statJson.put("total-partition", policy.getTotalBuckets());
        statJson.put("running-tasks", tpState.tasksOnRun);
        statJson.put("tasks-in-queue", tpState.tasksInQueue);
        statJson.put("threads-throttle-max", tpState.sharedMainPoolMax);
        statJson.put("threads-throttle-current-max", tpState.sharedMainPoolMax);
        bucketStats.toJson(statJson);
        return statJson;
    }

    int getThrottleMax()
    {
        return super.tpState.getLatestThrottleSize();
    }

    /**
     * handleShutDown runs first, so the flag is set and the HTTP pool is shut down before the main
     * pool stops.
     */
    @Override
    public void shutdown()
    {
        handleShutDown();
        super.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow()
    {
        handleShutDown();
        return super.shutdownNow();
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable runnable)
    {
        // Many-to-many runners skip the duplicate check, the active mark and the shutdown-flag
        // copy, and go straight to the parent hook.
        if(runnable instanceof AgManyToManyTaskRunner){
            LOGGER.info("before execute for subJobIdD "+((AgManyToManyTaskRunner) runnable).getSubJobId());
            AgManyToManyTaskRunner taskObj=(AgManyToManyTaskRunner) runnable;
            LOGGER.info("before execute for subJobId "+taskObj.getSubJobId());
            super.beforeExecute(thread, taskObj);
        }else if(runnable instanceof RunnableWorker){
            RunnableWorker taskObj = (RunnableWorker) runnable;

            // This applies only to a worker that is not high priority and is about to run
            // EXECUTE_TASK while its id is already active or completed. Returning here leaves the
            // id state, the retry count and the shutdown flag untouched, and bypasses the parent
            // hook.
            if (!taskObj.highPriority.get() && taskObj.getNextPhase() == WorkerPhase.EXECUTE_TASK && (bucketStats.taskAlreadyExecuted(taskObj.getTaskId()) || bucketStats.isTaskActive(taskObj.getTaskId())))
            {
                LOGGER.info("Skipping execution for already active/completed taskId: " + taskObj.getTaskId());
                return;
            }
            bucketStats.markTaskActive(taskObj.getTaskId());
            // The retry count is reset to 1 on every main-pool run.
            taskObj.setRetryCount(1);
            taskObj.isShutDownCalled = this.isShutDown.get();
            LOGGER.info("before execute with taskId " + taskObj.getTaskId() + "phase " + taskObj.getNextPhase());
            super.beforeExecute(thread, taskObj);
        }
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable uncaughtException)
    {
        super.afterExecute(runnable, uncaughtException);
        if(runnable instanceof AgManyToManyTaskRunner){
            AgManyToManyTaskRunner runner=(AgManyToManyTaskRunner)runnable;
        }
        if (runnable instanceof RunnableWorker)
        {
            RunnableWorker taskObj = (RunnableWorker) runnable;

            LOGGER.info("afterr execute with taskId " + taskObj.getTaskId() + "phase " + taskObj.getNextPhase());

            // Completion is recorded only after a clean run that ended in TASK_COMPLETE.
            // migrateThreadToNextPhase then removes the tracked id.
            if (uncaughtException == null && taskObj.getNextPhase() == WorkerPhase.TASK_COMPLETE)
            {
                bucketStats.markTaskCompleted(taskObj.getTaskId());
                LOGGER.info("TaskId " + taskObj.getTaskId() + " marked as completed.");
            }

            // A DestroyWorker thrown in the main pool ends the task whatever its retry state,
            // unlike the HTTP pool, which checks canRetry. Any other exception still lets the
            // worker migrate by its next phase.
            if (null != uncaughtException && uncaughtException instanceof DestroyWorker)
            {
                bucketStats.removeTaskId(taskObj.getTaskId());
                LOGGER.info("Work " + taskObj.getName() + " is failed in " + taskObj.getNextPhase() + " " + uncaughtException);
                LOGGER.exception(uncaughtException);
                return;
            }
            migrateThreadToNextPhase(taskObj);
        }
    }

    @Override
    protected void handleShutDown()
    {
        isShutDown.set(true);
        super.handleShutDown();
        httpPool.shutdown();
    }

    /**
     * For example, a worker whose next phase is POST_TASK_RESULT goes to the HTTP pool, while one
     * whose next phase is still EXECUTE_TASK is resubmitted to this pool. Phases without a case
     * are left as they are.
     */
    private void migrateThreadToNextPhase(RunnableWorker taskObj)
    {
        WorkerPhase nextPhase = taskObj.getNextPhase();
        switch (nextPhase)
        {
            case EXECUTE_TASK:
                executeInTaskPool(taskObj);
                break;
            case POST_TASK_RESULT:
            case FETCH_TASKDATA_FROM_REMOTE:
                httpPool.executeInHttpPool(taskObj);
                break;
            case TASK_COMPLETE:
                LOGGER.info("Task has been completed removing taskId before migrating  " + taskObj.getTaskId());
                bucketStats.removeTaskId(taskObj.getTaskId());
                LOGGER.info(taskObj.getTaskId() + taskObj.getName(), "completed.");
                break;
        }
    }

    private void handleStatsAtEnd(RunnableWorker taskObj)
    {
        taskObj.runDur = System.currentTimeMillis() - taskObj.startTime;
        bucketStats.setAverages(taskObj.runDur, taskObj.waitDur, taskObj.bucketId());
    }

    private void handleStatsAtStart(RunnableWorker taskObj)
    {
        taskObj.startTime = System.currentTimeMillis();
        taskObj.waitDur = taskObj.startTime - taskObj.createdTime();
    }

    /**
     * The retry flag goes to trackTaskId along with the id. A false result means nothing was
     * queued.
     */
    boolean submitNewTask(RunnableWorker task)
    {
        if (bucketStats.trackTaskId(task.getTaskId(), task.isRetry.get()))
        {
            executeInTaskPool(task);
            return true;
        }
        return false;
    }

    /**
     * Admission works the same way as submitNewTask but is keyed by sub job id. A repeated id
     * returns false and nothing is queued.
     */
    boolean submitNewSubJobTask(AgManyToManyTaskRunner runnerObj)
    {
        if (bucketStats.trackSubJobsId(runnerObj.getSubJobId()))
        {
            LOGGER.info("going to execute many to many jobs in taskPool for subJobId " +runnerObj.getSubJobId());
            executeManyToManyJobsInTaskPool(runnerObj);
            return true;
        }
        return false;
    }

    private void executeInTaskPool(RunnableWorker command)
    {
        super.execute(command);
    }

    private void executeManyToManyJobsInTaskPool(AgManyToManyTaskRunner runnerObj){
        LOGGER.info("going to execute Jobs for runnerObj " +runnerObj.getSubJobId());
        // The cast makes the call resolve to the execute overload that takes a Runnable.
        super.execute((Runnable) runnerObj);
    }

    /**
     * A non-static inner class, so it shares isShutDown, bucketStats and maxHttpThreads with the
     * enclosing main pool.
     */
    private class AgWorkHttpExecutor extends DequeueThreadExecutor
    {
        private final AppGatewayThreadFactory threadFactory;
        private final LinkedBlockingDeque<Runnable> workQueue;

        AgWorkHttpExecutor(AppGatewayThreadFactory threadFactory, AdaptivePartitionPolicy policy)
        {
            // maxHttpThreads sets the thread count, and the keep-alive time from the policy is
            // read in seconds.
            super(maxHttpThreads, policy.keepAliveTime(), TimeUnit.SECONDS, threadFactory);
            allowCoreThreadTimeOut(policy.allowCoreThreadTimeOut());
            this.threadFactory = threadFactory;
            this.workQueue = getQueue();
        }

        @Override
        protected void beforeExecute(Thread thread, Runnable runnable)
        {
            // The cast is unconditional, so any runnable other than a RunnableWorker that reaches
            // this pool throws ClassCastException.
            RunnableWorker taskObj = (RunnableWorker) runnable;
            taskObj.isShutDownCalled = isShutDown.get();
            LOGGER.info("http before execute with taskId " + taskObj.getTaskId() + "phase " + taskObj.getNextPhase());
            super.beforeExecute(thread, taskObj);
        }

        @Override
        protected void afterExecute(Runnable runnable, Throwable uncaughtException)
        {
            RunnableWorker taskObj = (RunnableWorker) runnable;
            // A DestroyWorker that cannot be retried drops the id and skips both the parent hook
            // and migration. A retryable DestroyWorker falls through and is routed by its next
            // phase.
            if (null != uncaughtException && uncaughtException instanceof DestroyWorker && !taskObj.canRetry())
            {
                LOGGER.info("Work " + taskObj.getName() + " is failed in " + taskObj.getNextPhase() + " " + uncaughtException);
                bucketStats.removeTaskId(taskObj.getTaskId());
                return;
            }
            LOGGER.info("http after execute with taskId " + taskObj.getTaskId() + "phase " + taskObj.getNextPhase());
            super.afterExecute(runnable, uncaughtException);
            sendThreadToNextPhase(taskObj);
        }

        private void sendThreadToNextPhase(RunnableWorker taskObj)
        {
            WorkerPhase nextPhase = taskObj.getNextPhase();
            // FETCH_TASKDATA_FROM_REMOTE has no case here, so a worker that leaves an HTTP run
            // with that as its next phase is not resubmitted.
            switch (nextPhase)
            {
                case EXECUTE_TASK:
                    LOGGER.info("Executing task in thread phase " + taskObj.getTaskId());
                    executeInTaskPool(taskObj);
                    break;
                case POST_TASK_RESULT:
                    // Reposting continues while the post failure count is at most 2. For example,
                    // a count of 2 is requeued, while a count of 3 removes the id and ends the
                    // task.
                    if(2 >= taskObj.getPostFailureRetryCount()) {
                        executeInHttpPool(taskObj);
                    } else {
                        LOGGER.info("Removing task "+taskObj.getTaskId()+" from retry queue");
                        bucketStats.removeTaskId(taskObj.getTaskId());
                    }
                    break;
                case TASK_COMPLETE:
                    LOGGER.info("Task has been completed removing taskId " + taskObj.getTaskId());
                    bucketStats.removeTaskId(taskObj.getTaskId());
                    LOGGER.info(taskObj.getTaskId() + taskObj.getName(), "completed.");
                    break;
            }
        }

        /**
         * Only fetch and post phases are accepted; any other phase is dropped without logging.
         * High-priority workers go to the head of the deque, ahead of workers already queued.
         */
        void executeInHttpPool(RunnableWorker worker)
        {
            if (worker.getNextPhase() == WorkerPhase.FETCH_TASKDATA_FROM_REMOTE || worker.getNextPhase() == WorkerPhase.POST_TASK_RESULT)
            {
                if (worker.highPriority.get())
                {
                    super.submitAtFirst(worker);
                    return;
                }
                super.execute(worker);
            }
        }

    }
}
