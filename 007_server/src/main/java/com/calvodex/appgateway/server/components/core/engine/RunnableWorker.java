/*
 * Runs one gateway task through a chain of phases whose progress lives in a shared AgWorkerStat.
 * Pre-processing decides whether to resume from a cached snapshot. The fetch phase pulls the task
 * JSON over HTTP. Execution hands it to a type-specific AppgatewayTaskExecutor. The post phase
 * sends the result back over HTTP, or, for tasks with a scheduleJson, queues each subtask result
 * on BatchPostProcessor.postQueue. Each run() call performs only the phase named by
 * state.nextPhase and then records the next one, so finishing a task takes repeated runs. Status
 * changes go out over the socket connector, and snapshots are kept in a cache keyed by task id.
 */
package com.calvodex.appgateway.server.components.core.engine;

import com.adventnet.taskexecutor.AppgatewayTaskExecutor;
import com.adventnet.taskexecutor.model.TaskResultDO;
import com.calvodex.appgateway.server.admin.CommandServerDetails;
import com.calvodex.appgateway.server.components.cache.AgCacheProvider;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayHttpProvider;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayURLConnection;
import com.calvodex.appgateway.server.components.connection.primary.AgSocketConnector;
import com.calvodex.appgateway.server.resources.interfaces.http.AppGatewayHttp;
import com.calvodex.appgateway.shared.constants.HttpMethod;
import com.calvodex.appgateway.shared.constants.SocketMessageCategory;
import com.calvodex.appgateway.shared.constants.task.AgJobStyle;
import com.calvodex.appgateway.shared.constants.task.AgTaskSocketMsgTypes;
import com.calvodex.appgateway.shared.constants.task.AgTaskState;
import com.calvodex.appgateway.shared.dataobjects.SocketTransportObject;
import com.calvodex.appgateway.shared.dataobjects.task.AgTaskMetaData;
import com.calvodex.appgateway.shared.exceptions.AppGatewayWorkerException;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.Helpers;
import com.calvodex.appgateway.shared.utils.threads.executors.adaptive.AdaptivePartitionRunnable;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Responsible for undergoing all Thread Phases. From AppGateway Job Request reception to Result sent to the Cloud
 * AppGateway.
 *
 */
class RunnableWorker extends AdaptivePartitionRunnable {
	
	private static final AppGatewayLogger LOGGER=AppGatewayLogger.getLogger(RunnableWorker.class.getName());
    /**
     * Per-worker progress record built from the task metadata and this worker's bucket; every
     * phase class reads and advances its nextPhase and lastSuccessPhase.
     */
    private final AgWorkerStat         state;
    private static final String REQ_BODY = "reqBody";
    private static final String REQ_HEADER = "reqHeaders";
    /**
     * Snapshot written to the cache under the task id. It is loaded by isDataInCache, replaced
     * with an empty object by prepareFreshTaskStateObject, and filled by doCache, so doCache needs
     * one of those to have run first.
     */
    private JSONObject cacheDOB;
    /**
     * Assigned only in PreProcessor.execute. The fetch phase and sendResult both call it, so the
     * IN_QUEUE phase must run on this instance before them.
     */
    private AppGatewayHttp httpInstance;
    /**
     * When set, run() only finishes a pending result post and otherwise returns without changing
     * any phase.
     */
    boolean isShutDownCalled;
    long startTime,waitDur,runDur;

    /**
     * Initialises Worker with {@link AgTaskMetaData}.
     *
     * @param data
     *
     */
    RunnableWorker(AgTaskMetaData data) {

        /**
         * Setting Group Id.
         */
        super(AgWorkExecutorImplList.getGroupId(data.taskType()), data.taskType(), AgJobStyle.ONE_TO_ONE);
        // Built after the super call because bucketId() comes from the superclass, which is set up
        // there.
        state = new AgWorkerStat(data, bucketId());
		LOGGER.info("isHighPriority "+data.isHighPriority());
		 // Priority and retry flags live in the AdaptivePartitionRunnable base and are copied from
		 // the metadata so the executor can order and treat this worker accordingly.
		 highPriority.set(data.isHighPriority());
		isRetry.set(data.isRetryTask());
    }

    /**
     * Reports IN_WORKER_QUEUE with an empty message over the socket; no phase in state changes.
     */
    void updateTaskStateAsQueue(){
        LOGGER.log(Level.INFO,"updating task state as work in queue "+state.workId);
        updateTaskStatusInRemoteServer(AgTaskState.IN_WORKER_QUEUE,"");
    }
    private void updateTaskStatusInRemoteServer(AgTaskState taskStatus) {
        updateTaskStatusInRemoteServer(taskStatus,"");
    }

    /**
     * Sends a TASK-category UPDATE_STATUS message carrying taskId, the numeric state from
     * taskStatus.get() and the message text. No exception is caught here, so socket failures reach
     * the calling phase.
     */
    private void updateTaskStatusInRemoteServer(AgTaskState taskStatus,String message) {
        JSONObject dataJson = new JSONObject();
        dataJson.put("taskId",state.workId);
        dataJson.put("agTaskState",taskStatus.get());
        dataJson.put("message",message);
        SocketTransportObject workStatusUpdateWSObject = new SocketTransportObject(SocketMessageCategory.TASK, AgTaskSocketMsgTypes.UPDATE_STATUS.name(), dataJson);
        LOGGER.log(Level.INFO,"updating task state in remote server "+dataJson);
        AgSocketConnector.sendMessage(workStatusUpdateWSObject);
    }

    /**
     * Same as the task-level update, but adds the current state.subTaskId and uses
     * UPDATE_SUBTASK_STATUS. The id is whatever executeSubTask last set, so it names the subtask
     * being processed.
     */
    private void updateSubTaskStatusInRemoteServer(AgTaskState taskStatus, String message) {

        JSONObject dataJson = new JSONObject();
        dataJson.put("taskId",state.workId);
        dataJson.put("subTaskId",state.subTaskId);
        dataJson.put("agTaskState",taskStatus.get());
        dataJson.put("message",message);
        SocketTransportObject workStatusUpdateWSObject = new SocketTransportObject(SocketMessageCategory.TASK, AgTaskSocketMsgTypes.UPDATE_SUBTASK_STATUS.name(), dataJson);
        AgSocketConnector.sendMessage(workStatusUpdateWSObject);
    }

    /**
     * Joins type and id with an underscore; for example, type "T" and id 42 give "T_42".
     */
    String getName() {
        return state.workType + "_" + state.workId;
    }

    WorkerPhase getNextPhase() {
        return state.nextPhase;
    }

    /**
     * Counts post attempts. Both send methods increment it in a finally block, so it grows on
     * success as well as on failure.
     */
    int getPostFailureRetryCount() {
        return state.sendFailureRetryCounter.get();
    }
    public Long getTaskId() {
        return state.workId;
    }
    /**
     * Orders workers by bucketId first and falls back to the base ordering on ties. The argument
     * must be a RunnableWorker, or the cast throws ClassCastException.
     */
    @Override
    public int compareTo(AdaptivePartitionRunnable o) {
        RunnableWorker that = (RunnableWorker) o;
        int comparison = Integer.compare(state.bucketId, that.state.bucketId);
        if (0 == comparison) {
            comparison = super.compareTo(o);
        }
        return comparison;
    }

    @Override
    public void run() {
        this.runWorkerByItsPhase();
    }

    /**
     * Dispatches on state.nextPhase; each phase sets the next one on success, and failures surface
     * as DestroyWorker.
     */
    private void runWorkerByItsPhase() {

        if (this.isShutDownCalled) {
            // During shutdown only a result that is already built is sent, so finished work is not
            // lost; any other phase is skipped.
            if (WorkerPhase.POST_TASK_RESULT == state.nextPhase) {
                new PostResultPhase().sendResult();
            }
            return;
        }

        switch (state.nextPhase) {
            case IN_QUEUE:
                new PreProcessor().execute();
                break;
            case FETCH_TASKDATA_FROM_REMOTE:
                new FetchDataPhase().doFetchAndStore();
                break;
            case EXECUTE_TASK:
                new TaskExecution().start();
                break;
            case POST_TASK_RESULT:
                new PostResultPhase().sendResult();
                break;
            // Catches TASK_COMPLETE, EXECUTE_SUBTASK, SEND_JOB_TO_POSTQUEUE and any other phase
            // without a handler, so running a completed worker again ends it through
            // DestroyWorker.
            default:
                handleDefault();
                break;
        }
    }

    private void handleDefault() {
        throw new DestroyWorker("No valid phase is present");
    }

    /**
     * Fetches Job Data from Cloud AppGateway over HTTP.
     */
    private class FetchDataPhase {

        /**
         * Takes the partial path only on a cache resume where both phases equal
         * FETCH_TASKDATA_FROM_REMOTE, which is what loadNextThreadPhaseUsingCacheObj sets when the
         * snapshot stopped after fetching. Any other state starts fresh. On return the worker is
         * ready for EXECUTE_TASK.
         */
        void doFetchAndStore() throws DestroyWorker {
            JSONObject reqJson = doHttpGetRequestAbdFetchData();
            if (state.isLoadedFromCache && state.lastSuccessPhase==state.nextPhase)
                updatePartialTaskStateObject(reqJson);
            else
                prepareFreshTaskStateObject(reqJson);

            state.lastSuccessPhase = WorkerPhase.FETCH_TASKDATA_FROM_REMOTE;
            state.nextPhase = WorkerPhase.EXECUTE_TASK;
        }

        /**
         * Fresh start: the fetched taskTypeName must equal the worker's type. Execution index,
         * scratch data, output data and the snapshot are then reset, so nothing from an earlier
         * run carries over. IllegalAccessException serves only as an internal signal that is
         * converted into DestroyWorker.
         */
        private void prepareFreshTaskStateObject(JSONObject jsonObject) {
            LOGGER.log(Level.INFO,"Fetching jobData for taskId "+getTaskId());
            try {
                if (!Objects.equals(state.workType, jsonObject.getString("taskTypeName"))) {
                    updateTaskStatusInRemoteServer(AgTaskState.EXCEPTION_IN_GATEWAY_INITIALIZE,"Work getCategory mismatch");
                    throw new IllegalAccessException("work getCategory mismatch.");
                }
                state.inputJson = jsonObject.getJSONObject("agTaskJson");
                state.execution_index = 0;
                state.tmpJson = new JSONObject();
                state.outJson = new JSONObject();
                cacheDOB = new JSONObject();
            } catch (IllegalAccessException exception) {
                LOGGER.log(Level.INFO,"exception occured while fetching taskdata "+exception);
                throw new DestroyWorker(exception);
            }
        }

        /**
         * Resume path: keeps tmpJson and outJson restored from the cache, replaces only the input,
         * and then drops subtasks whose results are already queued. On a type mismatch the stale
         * snapshot is removed before the worker is destroyed.
         */
        private void updatePartialTaskStateObject(JSONObject reqJson) {
            try {
                if (!Objects.equals(state.workType, reqJson.getString("taskTypeName"))) {
                    clearCache();
                    updateTaskStatusInRemoteServer(AgTaskState.EXCEPTION_IN_GATEWAY_INITIALIZE,"work getCategory in cache is not matching with the request");
                    throw new IllegalAccessException("work getCategory mismatch. so deleted from cache.");
                }
                state.inputJson = reqJson.getJSONObject("agTaskJson");
                excludeCompletedSchedules(state.inputJson);
            } catch (IllegalAccessException exception) {
                LOGGER.log(Level.INFO,"Exception occured while updating partial task state "+exception);
                throw new DestroyWorker(exception);
            }
        }

        /**
         * offer the results of subtasks already present in the post queue cache back to BatchPostProcessor
         */
        private void excludeCompletedSchedules(JSONObject input) {
            if(!input.has("scheduleJson"))
                return;
            // Deep copy made by a toString round trip, so keys can be removed from the copy while
            // iterating the original's keys.
            JSONObject scheduleJson=new JSONObject(input.getJSONObject("scheduleJson").toString());
            LOGGER.log(Level.INFO,"schedule job size before excluding completed tasks - "+scheduleJson.length()+"for taskId "+state.workId);
            // If no post-queue entry exists for this task id, no subtask has been queued yet and
            // the schedule stays whole.
            boolean isTaskPresent = isTaskIdPresentInQueueCache();
            if(!isTaskPresent){
                return;
            }
            Iterator<String> keys = input.getJSONObject("scheduleJson").keys();
            while (keys.hasNext()) {
                String subTaskId = keys.next();
                // Each subtask found in the cache is re-offered to the queue and removed from the
                // copy. For example, a schedule {a, b, c} with cached results for a and c
                // re-offers a and c and leaves only {b} to execute.
                boolean subTaskAlreadyDone = reOffersubTaskResultToQueue(subTaskId);
                if(subTaskAlreadyDone){
                    scheduleJson.remove(subTaskId);
                    LOGGER.log(Level.INFO,"removed the subtaskdata from execution since job is already done "+subTaskId);
                }
            }
            // Writes the reduced schedule back into input, which is state.inputJson, so
            // TaskExecution sees only the pending subtasks.
            input.put("scheduleJson", scheduleJson);
            LOGGER.log(Level.INFO,"schedule job size after excluding completed tasks - "+scheduleJson.length()+"for taskId "+state.workId);
        }

        /**
         * True when "postQueue_Data" in the cache holds an object under the task id as a string.
         */
        private boolean isTaskIdPresentInQueueCache() {
            if(state.cacheInstance.has("postQueue_Data")) {
                JSONObject postQueueData=state.cacheInstance.get("postQueue_Data");
                JSONObject taskData=postQueueData.optJSONObject(String.valueOf(state.workId));
                if(taskData!=null) {
                    LOGGER.log(Level.INFO,"taskId is already present in postqueue cache...");
                    return true;
                }
            }
            return false;
        }

        /**
         * Has a side effect: a cached subtask body is offered straight to
         * BatchPostProcessor.postQueue before true is returned, so callers must not queue it
         * again.
         */
        private boolean reOffersubTaskResultToQueue(String subTaskId) {
            if(state.cacheInstance.has("postQueue_Data")) {
                JSONObject postQueueData=state.cacheInstance.get("postQueue_Data");
                JSONObject taskData=postQueueData.optJSONObject(String.valueOf(state.workId));

                if(taskData!=null){
                    JSONObject subTaskData=taskData.optJSONObject(subTaskId);
                    if(subTaskData!=null){
                        BatchPostProcessor.postQueue.offer(subTaskData);

                        LOGGER.log(Level.INFO,"subtaskId is already present in postqueue cache so offering that data to queue ... "+subTaskId);
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Makes at most two attempts with a two-second pause between them. A reply without
         * agTaskJson raises a NullPointerException, which the outer catch treats as a failed
         * attempt. For example, attempt 1 fails, the thread sleeps 2000 ms, attempt 2 fails, and
         * DestroyWorker wraps the second exception.
         */
        private JSONObject doHttpGetRequestAbdFetchData() throws DestroyWorker {
            int maxAttempts = 2;
            int attempt = 0;

            while (attempt < maxAttempts) {
                try {
                    attempt++;
                    // The fetch URL is built from the active server URL, the task id and whether
                    // state came from the cache, so a resumed worker asks for a refetch.
                    AppGatewayURLConnection connection = RunnableWorker.this.httpInstance.getUrlConnectionObject(new URL(RunnableWorker.this.httpInstance.getFetchUrl(CommandServerDetails.getActiveHttpURL(), state.workId, state.isLoadedFromCache)), HttpMethod.GET);
                    Throwable failure = null;
                    try {
                        JSONObject data = connection.getResponseJson();
                        data = RunnableWorker.this.httpInstance.parseResultJsonFromResponse(data);
                        if (!data.has("agTaskJson")) {
                            throw new NullPointerException(Helpers.Strings.append(new Object[]{"No data is received for the task ", RunnableWorker.this.taskName(), RunnableWorker.this.getTaskId()}));
                        }
                        return data;
                    } catch (Throwable thrown) {
                        failure = thrown;
                        throw thrown;
                    } finally {
                        // The connection is closed on every path. If closing fails after an
                        // earlier error, the close error is attached as suppressed so the first
                        // cause is kept.
                        if (connection != null) {
                            if (failure != null) {
                                try {
                                    connection.close();
                                } catch (Throwable closeFailure) {
                                    failure.addSuppressed(closeFailure);
                                }
                            } else {
                                connection.close();
                            }
                        }
                    }
                } catch (Exception exception) {
                    LOGGER.log(Level.INFO, "Attempt " + attempt + " failed while fetching job data for task " + getTaskId() + exception);

                    // On the final attempt the failure ends the worker instead of sleeping.
                    if (attempt >= maxAttempts) {
                        LOGGER.log(Level.SEVERE, "All attempts failed for task " + getTaskId());
                        throw new DestroyWorker(exception);
                    }

                    // Wait a bit before retrying
                    try {
                        Thread.sleep(2000); // 2 second delay
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before ending the worker, so code further up
                        // can still see the interruption.
                        Thread.currentThread().interrupt();
                        throw new DestroyWorker("Retry interrupted for task " + getTaskId());
                    }
                }
            }

            // This line should never be reached
            throw new DestroyWorker("Unexpected failure in doHttpGetRequestAbdFetchData");


        }

        private String getFetchUrl() {
            return Helpers.Strings.append(CommandServerDetails.getActiveHttpURL(), "?requestType=", "fetchTaskDataJson", "&", "taskId", "=", state.workId, state.isLoadedFromCache ? "&reFetch=true" : "");
        }
    }

    /**
     * Prepares Result and calls Load to Post Queue.
     */
    private class PostResultPhase {

        /**
         * POSTs the built result to the URL from httpInstance.getPostUrl. The phase becomes
         * TASK_COMPLETE only after headers, body and a 200 response all succeed. Any Exception,
         * including the IOException for a non-200 code, is logged and reported as
         * UNABLE_TO_SEND_RESULT_TO_REMOTE, and nextPhase stays POST_TASK_RESULT so a later run
         * posts again.
         */
        private void sendResult() {
            try {

                AppGatewayURLConnection apiConn = AppGatewayHttpProvider.getConnectionObject().getUrlConnectionObject(new URL(httpInstance.getPostUrl(CommandServerDetails.getActiveHttpURL())), HttpMethod.POST);
                Throwable failure = null;

                try {
                    this.buildConnObject(apiConn);
                    this.doOutput(apiConn);
                    this.handleResponse(apiConn);
                    state.nextPhase = WorkerPhase.TASK_COMPLETE;
                    state.lastSuccessPhase = WorkerPhase.POST_TASK_RESULT;
                    // The snapshot is removed only after the server accepts the result. Until
                    // then, its EXECUTE_TASK phase lets a restarted worker resume at posting
                    // without executing again.
                    clearCache();
                } catch (Throwable thrown) {
                    failure = thrown;
                    throw thrown;
                } finally {
                    if (apiConn != null) {
                        if (failure != null) {
                            try {
                                apiConn.close();
                            } catch (Throwable closeFailure) {
                                failure.addSuppressed(closeFailure);
                            }
                        } else {
                            apiConn.close();
                        }
                    }

                }
            }catch (Exception exception){
                LOGGER.info( "Exception occured while sending result to server -- " +exception);
                LOGGER.exception(exception);

                updateTaskStatusInRemoteServer(AgTaskState.UNABLE_TO_SEND_RESULT_TO_REMOTE);

            } finally {
                state.sendFailureRetryCounter.incrementAndGet();
            }

        }

        /**
         * Despite its name, this sends no request itself. It sets headers on a fresh connection,
         * queues the body for BatchPostProcessor, keeps the connection in state.connection and
         * marks TASK_COMPLETE. Failures are reported under the current subtask id.
         */
        private void sendResultForSubtasks() {

            try{
                AppGatewayURLConnection apiConn = AppGatewayHttpProvider.getConnectionObject().getUrlConnectionObject(new URL(getPostUrl()), HttpMethod.POST);
                Throwable failure = null;
                try {
                    this.buildConnObject(apiConn);
                    this.doOutputForSubTasks(apiConn);
                    state.nextPhase = WorkerPhase.TASK_COMPLETE;
                } catch (Throwable thrown) {
                    failure = thrown;
                    throw thrown;
                } finally {
                    if (apiConn != null) {
                        if (failure != null) {
                            try {
                                apiConn.close();
                            } catch (Throwable closeFailure) {
                                failure.addSuppressed(closeFailure);
                            }
                        } else {
                            apiConn.close();
                        }
                    }

                }
            }catch (Exception exception){
                LOGGER.info( "Exception occured while sending result to server -- " +exception);
                LOGGER.exception(exception);

                updateSubTaskStatusInRemoteServer(AgTaskState.UNABLE_TO_SEND_RESULT_TO_REMOTE,"");

            } finally {
                state.sendFailureRetryCounter.incrementAndGet();
            }
        }

        /**
         * Appends "?requestType=workResultUpdate" to the active server URL; only the subtask path
         * uses this URL.
         */
        private String getPostUrl() {

            String appUrl = CommandServerDetails.getActiveHttpURL();
            appUrl = Helpers.Strings.append(appUrl + "?requestType=" + "workResultUpdate");
            return appUrl;
        }

        /**
         * The body is read before the code is checked, so it can be logged. Any code other than
         * 200 becomes an IOException that sends the caller into its failure branch.
         */
        private void handleResponse(AppGatewayURLConnection apiConn) throws IOException {
            JSONObject jsonObject = apiConn.getResponseJson();
            if (200 == apiConn.getResponseCode()) {
                return;
            }
            LOGGER.info(new Object[] { Thread.currentThread().getName(), "The response returned with workStatus code", String.valueOf(apiConn.getResponseCode()) });
            LOGGER.debug(jsonObject.toString());
            throw new IOException("Unable to get response / Failure response code received." );
        }

        /**
         * Needs reqBody in outJson, which buildRequestBody creates. On a cache resume, outJson
         * comes from OUTPUT_DATASTORE, which doCache saved after that build, so the key is present
         * there too.
         */
        private void doOutput(AppGatewayURLConnection apiConn) throws Exception {
            JSONObject bodyJson =new JSONObject();
            bodyJson.put("payload", state.outJson.getJSONObject(REQ_BODY));
            bodyJson.put("ipJson",state.inputJson);
            bodyJson.put("requestType" , "workResultUpdate");
            apiConn.doOutput( bodyJson);
        }

        /**
         * Unlike doOutput, the body goes to the post queue, not the connection. outJson is reset
         * so the next subtask's buildRequestBody starts from empty output.
         */
        private void doOutputForSubTasks(AppGatewayURLConnection apiConn){
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("payload", state.outJson.getJSONObject(REQ_BODY));
            bodyJson.put("ipJson",state.inputJson);

            addToQueue(bodyJson);

            state.connection=apiConn;
            state.outJson=new JSONObject();

        }

        /**
         * The offer and the cache write happen under one lock on the queue object, so code
         * synchronizing on the same queue sees both or neither. The last-subtask flag for this
         * task is cleared once its final body is queued.
         */
        private void addToQueue(JSONObject data){
            LOGGER.info("adding data to queue "+state.subTaskId+"with taskId "+state.workId);
            synchronized (BatchPostProcessor.postQueue) {
                BatchPostProcessor.postQueue.offer(data);
                storePostQueueInCache(data);
                LOGGER.info("size " + BatchPostProcessor.postQueue.size());
            }
            state.lastSuccessPhase = WorkerPhase.SEND_JOB_TO_POSTQUEUE;

            if(state.isLastSubTask.containsKey(String.valueOf(state.workId)) && state.isLastSubTask.get(String.valueOf(state.workId)).equals(true)) {
                state.isLastSubTask.remove(String.valueOf(state.workId));
            }
        }

        /**
         * Cache layout is postQueue_Data → task id → subtask id → body. For example, task 7 and
         * subtask 3 store the body at postQueue_Data["7"]["3"], and the whole map is written back
         * under the same key.
         */
        private void storePostQueueInCache(JSONObject data) {
            String cacheKey = "postQueue_Data";
            JSONObject postQueueData;

            if (state.cacheInstance.has(cacheKey)) {
                postQueueData = state.cacheInstance.get(cacheKey);
            } else {
                postQueueData = new JSONObject();
            }
            JSONObject taskData = postQueueData.optJSONObject(String.valueOf(state.workId));
            if (taskData == null) {
                taskData = new JSONObject();
            }
            taskData.put(String.valueOf(state.subTaskId), data);
            postQueueData.put(String.valueOf(state.workId), taskData);
            state.cacheInstance.put(cacheKey, postQueueData);
        }
        private void sendBatchPostRequest(JSONObject bodyJson) throws Exception{
            state.connection.doOutput(bodyJson);
            handleResponse(state.connection);
            state.nextPhase=WorkerPhase.TASK_COMPLETE;
            state.lastSuccessPhase=WorkerPhase.SEND_JOB_TO_POSTQUEUE;
            if(state.isLastSubTask.containsKey(String.valueOf(state.workId)) && state.isLastSubTask.get(String.valueOf(state.workId)).equals(true)) {
                state.isLastSubTask.remove(String.valueOf(state.workId));
            }

        }

        /**
         * Copies any custom headers produced by the executor, then sets the fixed requestType and
         * Accept headers after them.
         */
        private void buildConnObject(AppGatewayURLConnection apiConn) {
            if (state.outJson.has(REQ_HEADER)) {
                JSONObject headerJson = state.outJson.getJSONObject(REQ_HEADER);
                headerJson.keys().forEachRemaining(keyString -> {
                    apiConn.setRequestHeader(keyString, headerJson.getString(keyString));
                });
            }
            apiConn.setRequestHeader("requestType" , "workResultUpdate");
            apiConn.setRequestHeader("Accept", "application/json");
        }
    }

    private class PreProcessor {

        /**
         * Reports WORK_STARTED as soon as the phase object is created, before execute checks the
         * cache.
         */
        private PreProcessor() {
            updateTaskStatusInRemoteServer(AgTaskState.WORK_STARTED);
        }

        /**
         * Checks for Job data in Cache and continue with the Last Success and Next Phases accordingly.
         */
        void execute() {
            // Resumes only when a snapshot exists, its WORK_CATEGORY matches, and its recorded
            // thread phase is resumable. The && chain short-circuits, so cacheDOB is set before it
            // is validated. Otherwise any snapshot is cleared and the worker fetches fresh. Any
            // exception is reported with its message and ends the worker.
            try {
                state.cacheInstance = AgCacheProvider.get("ufrmbxb");
                httpInstance = AppGatewayHttpProvider.getConnectionObject();
                if (isDataInCache() && validateCacheData() && loadNextThreadPhaseUsingCacheObj()) {
                    state.isLoadedFromCache = true;
                    loadWorkerStateFromCacheObj();
                } else {
                    clearCache();
                    state.lastSuccessPhase = WorkerPhase.IN_QUEUE;
                    state.nextPhase = WorkerPhase.FETCH_TASKDATA_FROM_REMOTE;
                }
            }catch(Exception exception){
                LOGGER.log(Level.INFO,"Exception occured in executing preProcessor "+exception);
                updateTaskStatusInRemoteServer(AgTaskState.EXCEPTION_IN_GATEWAY_INITIALIZE,exception.getMessage());
                state.nextPhase = WorkerPhase.FETCH_TASKDATA_FROM_REMOTE;
                throw new DestroyWorker(exception);
            }
        }

        /**
         * Missing snapshot keys fall back to empty objects and execution index 0, so a partial
         * snapshot still gives usable state.
         */
        private void loadWorkerStateFromCacheObj() {

            state.inputJson = cacheDOB.has("DATA_FROM_REMOTE") ? cacheDOB.getJSONObject("DATA_FROM_REMOTE") : new JSONObject();
            state.tmpJson = cacheDOB.has("TEMP_DATASTORE") ? cacheDOB.getJSONObject("TEMP_DATASTORE") : new JSONObject();
            state.execution_index = cacheDOB.has("LASTSUCCESS_EXEC_PHASE") ? cacheDOB.getInt("LASTSUCCESS_EXEC_PHASE") : 0;
            state.outJson = cacheDOB.has("OUTPUT_DATASTORE") ? cacheDOB.getJSONObject("OUTPUT_DATASTORE") : new JSONObject();
        }

        /**
         * Has a side effect: when an entry exists, it becomes cacheDOB for the checks and restore
         * that follow.
         */
        private Boolean isDataInCache() {
            if (state.cacheInstance.has(state.workId)) {
                cacheDOB = state.cacheInstance.get(state.workId);
                return true;
            }
            return false;
        }

        private boolean validateCacheData() {
            // getString throws when WORK_CATEGORY is absent, and execute's catch turns that into a
            // reported failure and DestroyWorker.
            return null != cacheDOB && cacheDOB.length() != 0 && state.workType.equals(cacheDOB.getString("WORK_CATEGORY"));
        }

        private Boolean loadNextThreadPhaseUsingCacheObj() {

            // A snapshot that stopped after fetching fetches again and takes the partial-update
            // path, because both phases become FETCH. One that stopped after executing goes
            // straight to posting. Any other recorded phase returns false, which forces a fresh
            // start.
            WorkerPhase loadedLastSuccessPhase = WorkerPhase.get(cacheDOB.has("LASTSUCCESS_THREAD_PHASE") ? cacheDOB.getInt("LASTSUCCESS_THREAD_PHASE") : 0);
            if (WorkerPhase.FETCH_TASKDATA_FROM_REMOTE == loadedLastSuccessPhase) {
                state.lastSuccessPhase = WorkerPhase.FETCH_TASKDATA_FROM_REMOTE;
                state.nextPhase = WorkerPhase.FETCH_TASKDATA_FROM_REMOTE;
            } else if (WorkerPhase.EXECUTE_TASK == loadedLastSuccessPhase) {
                state.lastSuccessPhase = WorkerPhase.EXECUTE_TASK;
                state.nextPhase = WorkerPhase.POST_TASK_RESULT;
            } else {
                return false;
            }
            return true;
        }
    }

    private class TaskExecution {
        /**
         * Resolved once per phase object from the worker type; both execute and
         * buildResultForPostRequest go through this executor.
         */
        private final AppgatewayTaskExecutor solutionProvider;

        private TaskExecution() {
            // A type with no instantiable executor is reported as CATEGORY_NOT_FOUND_IN_APPGATEWAY
            // and ends the worker before any execution starts.
            try {
                solutionProvider = AgWorkExecutorImplList.getExecutor(state.workType);
                updateTaskStatusInRemoteServer(AgTaskState.WORK_IN_EXECUTION);
            }
            catch (InstantiationException | IllegalAccessException exception){
                LOGGER.log(Level.INFO,"Exception occured in taskExecution "+exception);
                updateTaskStatusInRemoteServer(AgTaskState.CATEGORY_NOT_FOUND_IN_APPGATEWAY);
                throw new DestroyWorker(exception);
            }
        }

        /**
         * A scheduleJson in the input switches to per-subtask execution. Otherwise the whole task
         * runs once. Phases are set before doCache, so the snapshot records EXECUTE_TASK and a
         * restart resumes at posting. Any Exception, including a wrapped subtask failure, is
         * reported as EXCEPTION_IN_GATEWAY_RUNNER and ends the worker.
         */
        void start() {
            try {
                doPreProcess();
                if(state.inputJson.has("scheduleJson")){
                    LOGGER.log(Level.INFO,"inputJson length - "+state.inputJson.getJSONObject("scheduleJson").length()+"for taskId "+state.workId);
                    startSubTaskExecution(state.inputJson);
                } else {
                    solutionProvider.execute(state);
                    updateTaskStatusInRemoteServer(AgTaskState.COMPLETED_IN_GATEWAY_RUNNER);
                    buildRequestBody();
                    state.lastSuccessPhase = WorkerPhase.EXECUTE_TASK;
                    state.nextPhase = WorkerPhase.POST_TASK_RESULT;
                    doCache();
                    updateTaskStatusInRemoteServer(AgTaskState.COMPLETED_IN_GATEWAY);
                }
            } catch (Exception exception) {
                LOGGER.log(Level.INFO, "Exception occured while executing tasks for taskId " + state.workId);
                LOGGER.log(Level.INFO, exception.getMessage());
                updateTaskStatusInRemoteServer(AgTaskState.EXCEPTION_IN_GATEWAY_RUNNER,exception.getMessage());
                throw new DestroyWorker(exception);
            }
        }

        /**
         * Runs the subtasks on the common ForkJoinPool, and join() blocks this worker thread until
         * they finish. join rethrows failures inside a CompletionException, which start's catch
         * handles.
         */
        synchronized void startSubTaskExecution(JSONObject inputJson) {

            CompletableFuture<Void> subTaskPromise=CompletableFuture.runAsync(() -> {
                try{
                    // Works on a copy, so executeSubTask replacing state.inputJson does not
                    // disturb the keys being iterated.
                    JSONObject input=new JSONObject(inputJson.getJSONObject("scheduleJson").toString());
                    LOGGER.info("schedule job size - "+input.length());

                    Iterator<String> keys = input.keys();
                    JSONObject tempJson=new JSONObject();
                    String lastSubTaskId = null;
                    while (keys.hasNext()) {
                        String key = keys.next();
                        LOGGER.info("Processing key: " + key + " for taskId "+state.workId);

                        // Remote login account subtasks are held back and executed last
                        if (input.getJSONObject(key).has("isRemoteLoginAccount") && input.getJSONObject(key).optBoolean("isRemoteLoginAccount")) {
                            // Held subtasks are collected in encounter order, and lastSubTaskId
                            // records that at least one was held.
                            tempJson.put(key, input.getJSONObject(key));
                            lastSubTaskId = key;

                        }else {

                            try {
                                // A regular subtask counts as last only when it is the final key
                                // and nothing was held back. For keys {a, b remote, c}, c is not
                                // last because b is held, and b then runs as the last subtask.
                                boolean isLastSubTask = !keys.hasNext();

                                if (isLastSubTask && tempJson.isEmpty()) {
                                    LOGGER.info("going to execute last task for taskId - " + state.workId);

                                    executeSubTask(input.getJSONObject(key), key, true);
                                    clearCache();

                                } else {
                                    executeSubTask(input.getJSONObject(key), key, false);
                                }
                            } catch (Exception exception) {
                                // Reports the failure for this subtask under its own subtask id
                                // through updateSubTaskStatusInRemoteServer.
                                LOGGER.info("Error executing subtask for key: " + exception);
                                updateSubTaskStatusInRemoteServer(AgTaskState.EXCEPTION_IN_GATEWAY_RUNNER, exception.getMessage());
                                new DestroyWorker(exception);
                            }
                        }
                    }

                    // Held subtasks run after all regular ones, and only the final held key is
                    // flagged as last.
                    if(!tempJson.isEmpty() && lastSubTaskId != null) {
                        Iterator<String> heldKeys = tempJson.keys();
                        while (heldKeys.hasNext()) {
                            String heldKey = heldKeys.next();
                            executeSubTask(tempJson.getJSONObject(heldKey), heldKey, !heldKeys.hasNext());
                        }
                        LOGGER.info("completed execution for taskId - "+state.workId);
                    }

                }catch(Exception exception){
                    // Covers errors outside the per-subtask catch, such as a held subtask failing
                    // or a schedule entry that is not an object. The report uses whatever subtask
                    // id was set last.
                    LOGGER.info("Exception occured while executing subtasks for subtaskId "+state.subTaskId);
                    LOGGER.exception(exception);
                    updateSubTaskStatusInRemoteServer(AgTaskState.EXCEPTION_IN_GATEWAY_RUNNER,exception.getMessage());
                    throw new DestroyWorker(exception);
                }
            }, ForkJoinPool.commonPool());

            // Block and wait for completion
            subTaskPromise.join();
            LOGGER.info("Thread Task completed for taskId " + getTaskId());
        }

        /**
         * The key must parse as a Long, or Long.valueOf throws. The subtask JSON replaces
         * state.inputJson, so the executor and the snapshot see only this subtask. After execution
         * the result is built, the phases are recorded, the snapshot is cached and the body is
         * queued. The last subtask also clears the snapshot and the task's post-queue entry.
         */
        void executeSubTask(JSONObject subTaskJson, String key, boolean isLastSubTask){
            state.setSubTaskId(Long.valueOf(key));
            state.inputJson=subTaskJson;

            solutionProvider.execute(state);
            updateSubTaskStatusInRemoteServer(AgTaskState.COMPLETED_IN_GATEWAY_RUNNER,"");
            buildRequestBody(isLastSubTask);
            state.isLastSubTask.put(String.valueOf(state.workId),isLastSubTask);
            state.lastSuccessPhase = WorkerPhase.EXECUTE_SUBTASK;
            state.nextPhase = WorkerPhase.SEND_JOB_TO_POSTQUEUE;
            doCache();
            updateSubTaskStatusInRemoteServer(AgTaskState.COMPLETED_IN_GATEWAY,"");

            new PostResultPhase().sendResultForSubtasks();

            if(isLastSubTask){
                clearCache();
                removeResultDataFromQueue();
            }

        }

        /**
         * Removes this task's entry from the postQueue_Data object read from the cache once all
         * its subtasks are done.
         */
        private void removeResultDataFromQueue() {

            if(state.cacheInstance.has("postQueue_Data")) {
                JSONObject postQueueData=state.cacheInstance.get("postQueue_Data");
                if(postQueueData.has(String.valueOf(state.workId))) {
                    postQueueData.remove(String.valueOf(state.workId));
                }
            }

        }

        private void buildRequestBody() {
            buildRequestBody(false);
        }

        /**
         * The executor turns outJson and tmpJson into a TaskResultDO, whose headers are kept only
         * when non-empty. resultData is keyed by the worker type and falls back to the raw outJson
         * when the executor gives no body. For example, type "T", id 5 and a null body give
         * reqBody {taskId:5, taskTypeName:"T", resultData:{T: previous outJson}}.
         */
        private void buildRequestBody(boolean isLastSubTask) {

            TaskResultDO data = solutionProvider.buildResultForPostRequest(state.outJson, state.tmpJson);

            JSONObject finalOutJson = new JSONObject();

            if (null != data.getHeaderJson() && data.getHeaderJson().length() != 0)
                finalOutJson.put(REQ_HEADER, data.getHeaderJson());

            JSONObject bodyJson = new JSONObject();
            bodyJson.put("taskId", state.workId);
            // subTaskId is added only once a subtask has set it, and isLastSubTask only when true,
            // so single-task bodies carry neither field.
            if(state.subTaskId!=null)
                bodyJson.put("subTaskId",state.subTaskId);

            if(isLastSubTask)
                bodyJson.put("isLastSubTask",isLastSubTask);

            bodyJson.put("taskTypeName", state.workType);
            bodyJson.put("resultData", new JSONObject().put(state.workType, (Object) Optional.ofNullable(data.getBodyJson()).orElse(state.outJson)));
            finalOutJson.put(REQ_BODY, bodyJson);
            // outJson now has the reqHeaders/reqBody shape that buildConnObject and doOutput read.
            state.outJson = finalOutJson;
        }

        /**
         * Skipped on a cache resume, because the snapshot was taken after any earlier
         * pre-processing. The state is cached only when the executor reports that pre-processing
         * changed it.
         */
        private void doPreProcess() throws AppGatewayWorkerException {
            if (state.isLoadedFromCache) {
                return;
            }
            if (solutionProvider.preProcessData(state))
                doCache();
        }
    }

    /**
     * Removes the snapshot for this task id, if present, so the next PreProcessor run starts
     * fresh.
     */
    private void clearCache() {
        if (this.state.cacheInstance.has(this.state.workId)) {
            this.state.cacheInstance.remove(this.state.workId);
        }
    }

    /**
     * Stores the phase as its numeric value, which loadNextThreadPhaseUsingCacheObj reads back
     * through WorkerPhase.get. Writes the snapshot asynchronously under the task id as a string.
     * cacheDOB must already exist.
     */
    private void doCache() {

        cacheDOB.put("WORK_CATEGORY", this.state.workType);
        cacheDOB.put("DATA_FROM_REMOTE", state.inputJson);
        cacheDOB.put("TEMP_DATASTORE", state.tmpJson);
        cacheDOB.put("OUTPUT_DATASTORE", state.outJson);
        cacheDOB.put("LASTSUCCESS_EXEC_PHASE", state.execution_index);
        cacheDOB.put("LASTSUCCESS_THREAD_PHASE", state.lastSuccessPhase.phase);

        this.state.cacheInstance.putAsync(String.valueOf(this.state.workId), cacheDOB);
    }

}
