/*
 * Runs AdaptivePartitionRunnable tasks on one shared base pool while limiting how many threads
 * each numbered bucket may use, with a separate high-priority bucket. Every allocation decision
 * runs on a single feeder thread: execute queues a feed step, which tries a slot in the task's own
 * bucket, then one lent by another bucket, and otherwise parks the task in its bucket's waiting
 * queue. When a task finishes, afterExecute releases its slot and queues a feed step that starts
 * one waiting task, high-priority tasks first. Counters and queues change under the executor's own
 * lock, and shutdown stops the feeder and clears the bucket queues.
 */
package com.calvodex.appgateway.shared.utils.threads.executors.adaptive;

import com.calvodex.appgateway.shared.constants.task.AgJobStyle;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.threads.executors.DequeueThreadExecutor;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AdaptivePartitionThreadPoolExecutor<RUNNABLE extends AdaptivePartitionRunnable> extends ThreadPoolExecutor {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AdaptivePartitionThreadPoolExecutor.class.getName());

    /**
     * This queue holds no tasks, so each hand-off either reaches an idle or new worker thread or
     * is rejected. Waiting happens in the bucket queues instead.
     */
    private final SynchronousQueue<RUNNABLE> systemQueue;
    /**
     * Keyed by bucket ids 1 to totalBuckets. Id 0 is not present, so getBucket(0) returns null.
     */
    private final ConcurrentHashMap<Integer, ThreadBucket> threadBalancers;

    private final AdaptivePartitionPolicy tpPolicy;
    /**
     * Bucket id 0, with maxThreads slots and no lending, used only for high-priority tasks.
     */
    protected final ThreadBucket hPBucket;
    /**
     * Its single thread runs feed steps one at a time. High-priority steps are put at the front of
     * its deque.
     */
    protected final DequeueThreadExecutor taskFeeder;
    protected final AdaptivePartitionThreadPoolState tpState;

    /**
     * Turns a rejection by the base pool into an exception that carries the task and the executor.
     * doExecute catches it, and its caller then undoes the bucket reservation.
     */
    private static class AdaptiveRejectionHandler implements RejectedExecutionHandler{

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            throw new AdaptivePartitionRejectedException(r, executor);
        }

    }

    static class AdaptivePartitionRejectedException extends RejectedExecutionException {

        final AdaptivePartitionRunnable runnableRef;
        final AdaptivePartitionThreadPoolExecutor threadPoolExecutorRef;

        AdaptivePartitionRejectedException(Runnable r, ThreadPoolExecutor executor) {
            super();
            this.threadPoolExecutorRef = (AdaptivePartitionThreadPoolExecutor) executor;
            this.runnableRef = (AdaptivePartitionRunnable) r;
        }
    }

    public AdaptivePartitionThreadPoolExecutor(AdaptivePartitionPolicy tpPolicy, ThreadFactory factory) {
        // Core size 0 and an unbounded maximum mean thread counts are limited by the buckets, not
        // by the base pool. Keep-alive is in seconds and, with core timeout on, must be above zero
        // or allowCoreThreadTimeOut throws IllegalArgumentException.
        super(0, Integer.MAX_VALUE, tpPolicy.keepAliveTime, TimeUnit.SECONDS, new SynchronousQueue<>(), factory, new AdaptiveRejectionHandler());
        super.allowCoreThreadTimeOut(tpPolicy.allowCoreThreadTimeOut);
        this.systemQueue = (SynchronousQueue<RUNNABLE>) (SynchronousQueue<?>) getQueue();
        this.tpPolicy = tpPolicy;
        this.hPBucket = new ThreadBucket(0, tpPolicy.maxThreads, 0);
        this.threadBalancers = new ConcurrentHashMap<>(this.tpPolicy.getTotalBuckets());
        tpState = new AdaptivePartitionThreadPoolState();
        taskFeeder = DequeueThreadExecutor.getSingleThreadExecutor(factory);
        // The rename step is queued on the feeder before any task can be fed. isDone does not wait
        // for it.
        Future<?> check = taskFeeder.submit(() -> {
            handleFeederThreadProps();
        });
        check.isDone();
        // Bucket ids start at 1, so id 0 stays free for the high-priority bucket.
        initBuckets();
    }

    private void initBuckets() {
        int totalLevels = tpPolicy.getTotalBuckets();
        for (int index = 0; index < totalLevels; index++) {
            threadBalancers.put(index + 1, new ThreadBucket(index + 1, tpPolicy.getMaxThreadCount(index + 1), tpPolicy.getLendingCount(index + 1)));
        }
    }

    // modify thread Name
    private void handleFeederThreadProps() {
        String name = Thread.currentThread().getName();
        name = name + "-supply-new/waiting-tasks";
        Thread.currentThread().setName(name);
    }

    @Override
    public void execute(Runnable command) {
        // A plain Runnable must subclass AdaptivePartitionRunnable. Anything else is refused here
        // rather than failing later on the casts in beforeExecute and afterExecute.
        if (!(command instanceof AdaptivePartitionRunnable)) {
            throw new IllegalArgumentException("The object must be child instance of " + AdaptivePartitionRunnable.class.getName());
        }
        this.execute((RUNNABLE) (AdaptivePartitionRunnable) command);
    }

    @Override
    public void shutdown() {
        handleShutDown();
        super.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        handleShutDown();
        return super.shutdownNow();
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        tpState.tasksOnRun.incrementAndGet();
        RUNNABLE taskObj = (RUNNABLE) r;
        // Runs on the worker thread before the task body. A task run once with the default counter
        // can therefore no longer retry.
        taskObj.retryCounter--;
        preModifyThreadPropsBasedOnRunnable(t, taskObj);
        super.beforeExecute(t, taskObj);
    }

    // modify thread Name
    private void preModifyThreadPropsBasedOnRunnable(Thread thread, RUNNABLE taskObj) {
        // The worker's own name is kept on the task so that afterExecute can put it back after the
        // run.
        taskObj.defaultThreadName = thread.getName();
        StringBuilder name = new StringBuilder();

        if (taskObj.jobStyle.equals(AgJobStyle.MANY_TO_MANY)) {
            name.append(thread.getName()).append(" ").append(taskObj.taskName()).append("-B ManyToMany").append(taskObj.bucketId());
            if (taskObj.isRunningInForeignPool()) name.append("-F").append(taskObj.activeBucketId);
        }
        else {
            if (taskObj.highPriority.get()) {
                thread.setPriority(4);
                name.append(thread.getName()).append(" ").append(taskObj.taskName()).append("-HP");
            }
            else {
                // For example, worker "w-1" running task "sync" of bucket 3 on a thread lent by
                // bucket 1 is renamed "w-1 sync-B3-F1".
                name.append(thread.getName()).append(" ").append(taskObj.taskName()).append("-B").append(taskObj.bucketId());
                if (taskObj.isRunningInForeignPool()) {
                    name.append("-F").append(taskObj.activeBucketId);
                }
            }
            thread.setName(name.toString());
        }
        LOGGER.info("Thread Name for taskId " + taskObj.taskName() + " " + thread);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        LOGGER.info("In after executee..");
        super.afterExecute(r, t);
        Thread thread = Thread.currentThread();
        RUNNABLE taskObj = (RUNNABLE) r;

        // The slot is freed before the next waiting task is scheduled, so that task can take it.
        // tasksOnRun drops only after both steps.
        postModifyThreadPropsBasedOnRunnable(thread, taskObj);
        handleTaskCompleteOnLogicalLayer(taskObj);
        tpState.tasksOnRun.decrementAndGet();
    }

    protected void handleShutDown() {
        // only the first call clears the waiting queues and stops the feeder
        if (tpState.isShutDownState.getAndSet(true)) return;
        // The lock keeps the clearing from interleaving with addTaskInWaitingQueue. shutdownNow
        // drops feed steps still waiting on the feeder.
        synchronized (this) {
            this.threadBalancers.forEach((bucketId, bucket) -> bucket.queue.clear());
            taskFeeder.shutdownNow();
        }

    }

    /**
     * The inherited submit methods would wrap the task in a FutureTask, which the casts in execute
     * and beforeExecute would reject. These overrides pass the task straight through and return
     * null, so callers get no Future.
     */
    @Override
    public Future<?> submit(Runnable task) {
        execute(task);
        return null;
    }

    @Override
    public <T> Future<T> submit(Runnable task,T result) {
        execute(task);
        return null;
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        // A Callable is accepted only if it is also an AdaptivePartitionRunnable. Otherwise the
        // cast throws ClassCastException.
        execute((Runnable)task);
        return null;
    }

    private void addNewTaskToFeeder(RUNNABLE task, ThreadBucket bucket) {
        // High-priority feed steps go ahead of queued normal steps on the feeder, while normal
        // steps keep their arrival order.
        if (task.highPriority.get()) {
            taskFeeder.submitAtFirst(() -> {
                feedTaskWrapper(() -> {
                    LOGGER.info("trying to execute highPriorityTask------ ");
                    boolean value = tryExecuteHpTask(task);
                    LOGGER.info("tryExecuteHpTask " + value );
                });
            });
        }
        else {
            taskFeeder.submit(() -> {
                feedTaskWrapper(() -> {
                    LOGGER.info("tryexecutetask " + task.toString());
                    tryExecute(task, bucket);
                });
            });
        }
    }

    private boolean allocateThreadFromOwnBucket(RUNNABLE command, ThreadBucket bucket) {
        // The slot is counted before the hand-off, so afterExecute, which needs this lock to
        // release it, always finds it reserved. If the hand-off is rejected, the reservation is
        // undone.
        synchronized (this) {
            if (!bucket.isThreadsAvailable()) return false;
            command.activeBucketId = bucket.bucketId;
            bucket.incrementAndGetActiveCoreThreads();
            if (!doExecute(command)) {
                command.activeBucketId = 0;
                bucket.decrementAndGetActiveCoreThreads();
                return false;
            } else {
                return true;
            }
        }
    }

    private boolean allocateThreadFromForeignBucket(RUNNABLE command, ThreadBucket bucket) {
        synchronized (this) {
            ThreadBucket foreignBucket = getForeignBucketThatCanLend(bucket.bucketId);
            if (null == foreignBucket) return false;
            if (executeForeignTask(command, foreignBucket)) {
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean executeForeignTask(RUNNABLE command, ThreadBucket foreignBucket) {
        foreignBucket.incrementAndGetActiveForeignThreads();
        command.activeBucketId = foreignBucket.bucketId;
        if (!doExecute(command)) {
            foreignBucket.decrementAndGetActiveForeignThreads();
            command.activeBucketId = 0;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Calls the base execute directly, skipping this class's execute so the task is not fed a
     * second time. Any exception, including the handler's rejection, returns false and records the
     * running count as the throttle level.
     */
    private boolean doExecute(RUNNABLE command) {
        boolean isExecuted = false;
        try {
            super.execute(command);
            isExecuted = true;
        } catch (Exception e) {
            LOGGER.info("Pool max throttle reached: " + tpState.updateMaxThrottleStatus());
        }
        return isExecuted;
    }

    /**
     * High-priority tasks never borrow. If hPBucket is full, the task waits in its queue, which
     * tasksInQueue does not count.
     */
    private boolean tryExecuteHpTask(RUNNABLE command) {
        if (allocateThreadFromOwnBucket(command, hPBucket)) return true;
        hPBucket.enqueueTask(command);
        return false;
    }

    // Runs the task unless the pool has been shut down.
    private void feedTaskWrapper(Runnable task) {
        if (tpState.isShutDownState.get()) return;
        task.run();
    }

    private ThreadBucket getForeignBucketThatCanLend(int runnableBucketId) {
        for (Map.Entry<Integer, ThreadBucket> entry : this.threadBalancers.entrySet()) {
            int bucketId = entry.getKey();
            ThreadBucket bucket = entry.getValue();
            // The task's own bucket is always skipped. Lower ids are candidates, and higher ids
            // only with cross borrow; the first candidate in map iteration whose canLend holds is
            // returned. For example, a task of bucket 3 without cross borrow can borrow only from
            // buckets 1 or 2.
            if ((bucketId >= runnableBucketId && (bucketId <= runnableBucketId || !tpPolicy.allowCrossBorrow)) ||
                    !bucket.canLend()) continue;
            return bucket;
        }
        return null;
    }

    private void handleTaskCompleteOnLogicalLayer(RUNNABLE taskObj) {
        synchronized (this) {
            cleanUpBuckets(taskObj);
            // Each completion schedules at most one start: a waiting high-priority task if there
            // is one, otherwise one task picked starting from the bucket that supplied the
            // finished task's thread.
            if (!checkHPBuckets()) {
                taskFeeder.submit(() -> {
                    feedTaskWrapper(() -> {
                        LOGGER.info("executing task from waiting queue " + taskObj.defaultThreadName);
                        // activeBucketId is read when the step runs. For a high-priority task it
                        // is 0, which has no bucket, so the step takes a task from the
                        // highest-numbered bucket that has tasks waiting.
                        executeWaitingTasksFromQueue(taskObj.activeBucketId);
                    });
                });
            }
        }
    }

    private void executeWaitingTasksFromQueue(int currentBucketId) {
        ThreadBucket bucket = getBucket(currentBucketId);
        RUNNABLE task;
        if (null != bucket && bucket.hasTasksWaiting()) {
            LOGGER.info("current bucket has tasks waiting " + currentBucketId);
            task = (RUNNABLE) bucket.pollTask();
        } else {
            LOGGER.info("bucket is free so executing task from other buckets " + currentBucketId);
            task = getTaskFromForeignQueue(currentBucketId);
            if (Objects.isNull(task)) return;
            // Switching to the task's home bucket makes tryExecute try that bucket's own slots
            // before borrowing.
            bucket = getBucket(task.bucketId());
        }
        if (Objects.isNull(task)) return;
        tpState.tasksInQueue.decrementAndGet();
        tryExecute(task, bucket);
    }

    private RUNNABLE getTaskFromForeignQueue(int currentBucketId) {
        AdaptivePartitionRunnable task = null;
        int totalBuckets = tpPolicy.getTotalBuckets();
        // Scans from the highest id down and skips the current bucket; lower ids are taken only
        // with cross borrow. For example, with 5 buckets and current id 2, buckets 5, 4 and 3 are
        // checked in that order.
        for (int iter = totalBuckets; iter > 0; iter--) {
            ThreadBucket bucket = getBucket(iter);
            if (bucket.hasTasksWaiting() && iter != currentBucketId && (iter > currentBucketId || tpPolicy.allowCrossBorrow)) {
                task = (RUNNABLE) bucket.pollTask();
                break;
            }
        }
        return (RUNNABLE) task;
    }

    private boolean checkHPBuckets() {
        if(hPBucket.hasTasksWaiting()) {
            taskFeeder.submitAtFirst(() -> {
                feedTaskWrapper(() -> {
                    tryExecuteWaitingHpTasks();
                });
            });
            return true;
        }
        return false;
    }

    private void postModifyThreadPropsBasedOnRunnable(Thread thread, RUNNABLE taskObj) {
        thread.setName(taskObj.defaultThreadName);
    }

    private void cleanUpBuckets(RUNNABLE taskObj) {
        if (taskObj.highPriority.get()) {
            hPBucket.decrementAndGetActiveCoreThreads();
        } else {
            // A slot lent by another bucket is released from that bucket's foreign count.
            // Otherwise it is released from the core count of the bucket that ran the task.
            if (taskObj.isRunningInForeignPool()) {
                getBucket(taskObj.activeBucketId).decrementAndGetActiveForeignThreads();
            } else {
                getBucket(taskObj.activeBucketId).decrementAndGetActiveCoreThreads();
            }
        }
    }

    private boolean tryExecute(RUNNABLE command, ThreadBucket bucket) {
        // Tries the own bucket first, then a lender. If both fail, the task joins its home
        // bucket's waiting queue, not the bucket passed in.
        if (allocateThreadFromOwnBucket(command, bucket) || allocateThreadFromForeignBucket(command, bucket)) {
            return true;
        }
        addTaskInWaitingQueue(command);
        return false;
    }

    private boolean tryExecuteWaitingHpTasks() {
        RUNNABLE taskObj = (RUNNABLE) hPBucket.pollTask();
        return tryExecuteHpTask(taskObj);
    }

    private void addTaskInWaitingQueue(RUNNABLE command) {
        synchronized (this) {
            getBucket(command.bucketId()).enqueueTask(command);
            tpState.tasksInQueue.incrementAndGet();
        }
    }

    protected ThreadBucket getBucket(int bucketId) {
        return this.threadBalancers.get(bucketId);
    }

    public void execute(RUNNABLE command) {
        // After shutdown, tasks are dropped without an error.
        if (tpState.isShutDownState.get()) return;
        ThreadBucket bucket = null;
        if (command.highPriority.get()) {
            bucket = hPBucket;
        } else {
            bucket = getBucket(command.bucketId());
        }
        // Thrown for a bucket id outside 1 to totalBuckets.
        if (null == bucket) {
            throw new ArrayIndexOutOfBoundsException("Unable to find the partition");
        }
        addNewTaskToFeeder(command, bucket);
    }

    /**
     * Only the bucket count must match. Per-bucket caps and the base pool's core size, maximum and
     * keep-alive in seconds are replaced under the lock. setMaximumPoolSize throws
     * IllegalArgumentException if maxThreads is not positive or is below the new coreThreads.
     */
    public void reconfigureBuckets(AdaptivePartitionPolicy newConfig) throws IllegalAccessException {
        if (newConfig.getTotalBuckets() != tpPolicy.getTotalBuckets()) {
            throw new IllegalAccessException("bucket count mismatch");
        }
        synchronized (this) {
            this.threadBalancers.forEach((bucketId, bucket) -> {
                bucket.updateBucketCap(newConfig.getMaxThreadCount(bucketId), newConfig.getLendingCount(bucketId));
            });
            this.setCorePoolSize(newConfig.coreThreads);
            this.setMaximumPoolSize(newConfig.maxThreads);
            this.setKeepAliveTime(newConfig.keepAliveTime, TimeUnit.SECONDS);
        }
    }

    /**
     * Only queues the task again, with a fresh creation time, so it now compares as a new task.
     * Nothing is fed at this point: the task starts when a later completion drains its queue. A
     * task whose counter is 0 or below is dropped.
     */
    protected void handleRetryTask(RUNNABLE taskObj) {
        if(0 >= taskObj.retryCounter) return;
        taskObj.createdTime = System.currentTimeMillis();
        if (taskObj.highPriority.get()) {
            hPBucket.enqueueTask(taskObj);
        } else {
            addTaskInWaitingQueue(taskObj);
        }
    }
}
