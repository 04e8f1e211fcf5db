/*
 * Runs one sub-job of a many-to-many task as an AdaptivePartitionRunnable, in four phases:
 * preProcess, fetchJobData, executeTask, sendResult. Each phase reports progress to the remote
 * server over the socket connector, and fatal failures throw DestroyWorker so the later phases are
 * skipped. Task input is fetched over HTTP once per task id and shared through the static
 * AgTaskData maps, so sibling sub-jobs reuse it while each works on its own copy. Intermediate tmp
 * and out JSON is cached under the sub-job id and removed after a successful post.
 */
package com.calvodex.appgateway.server.components.core.engine;

import com.adventnet.taskexecutor.AppgatewayTaskExecutor;
import com.adventnet.taskexecutor.model.TaskResultDO;
import com.calvodex.appgateway.server.admin.CommandServerDetails;
import com.calvodex.appgateway.server.components.cache.AgCacheProvider;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayHttpProvider;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayURLConnection;
import com.calvodex.appgateway.server.components.connection.primary.AgSocketConnector;
import com.calvodex.appgateway.server.components.task.InputJsonProcessor;
import com.calvodex.appgateway.server.components.task.InputJsonProcessorFactory;
import com.calvodex.appgateway.server.resources.interfaces.http.AppGatewayHttp;
import com.calvodex.appgateway.shared.constants.HttpMethod;
import com.calvodex.appgateway.shared.constants.SocketMessageCategory;
import com.calvodex.appgateway.shared.constants.task.AgJobStyle;
import com.calvodex.appgateway.shared.constants.task.AgTaskSocketMsgTypes;
import com.calvodex.appgateway.shared.constants.task.AgTaskState;
import com.calvodex.appgateway.shared.dataobjects.SocketTransportObject;
import com.calvodex.appgateway.shared.dataobjects.task.AgTaskMetaData;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.Helpers;
import com.calvodex.appgateway.shared.utils.threads.executors.adaptive.AdaptivePartitionRunnable;

import java.io.IOException;
import java.net.URL;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * This is the initial class to execute a complete ManyToMany task.
 * This class is responsible for fetching the task data from the server, execute the solution, and post the result back to the server.
 *
 * During a failure, this class will post the failure status to the server.
 *
 *
 */
public class AgManyToManyTaskRunner extends AdaptivePartitionRunnable {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgManyToManyTaskRunner.class.getName());
    /**
     * Holds this sub-job's ids, job style, cache instance and JSON data; it is built with the
     * bucketId() from the superclass.
     */
    private final AgWorkerStat state;
    /**
     * Created in fetchJobData and filled by doCache, so executeTask must run after fetchJobData.
     */
    private JSONObject cacheDOB;
    /**
     * Set in preProcess and used by fetchDataFromServer and by the post URL in sendResult.
     */
    private AppGatewayHttp httpInstance;
    private AppgatewayTaskExecutor solutionProvider;

    AgManyToManyTaskRunner(AgTaskMetaData data,String subJobId) {
        // The group id comes from AgWorkExecutorImplList for the task type.
        super(AgWorkExecutorImplList.getGroupId(data.taskType()), data.taskType(), AgJobStyle.MANY_TO_MANY);
        this.state = new AgWorkerStat(data, bucketId(),subJobId);
    }

        String getSubJobId() {
            return state.multiThreaded_subJobId;
        }

    Long getTaskId() {
        return state.workId;
    }

    void updateSubJobStatusInRemoteServer(AgTaskState subJobStatus) {
        updateSubJobStatusInRemoteServer(subJobStatus, "");
    }

    /**
     * Builds {taskId, subJobId, agTaskState, message} and sends it as a TASK socket message of
     * type UPDATE_MANYTOMANY_SUBJOBSTATUS, not over HTTP.
     */
    private void updateSubJobStatusInRemoteServer(AgTaskState subJobStatus, String message) {
        JSONObject dataJson = new JSONObject();
        dataJson.put("taskId",state.workId);
        dataJson.put("subJobId",state.multiThreaded_subJobId);
        dataJson.put("agTaskState",subJobStatus.get());
        dataJson.put("message",message);
            SocketTransportObject workStatusUpdateWSObject = new SocketTransportObject(SocketMessageCategory.TASK, AgTaskSocketMsgTypes.UPDATE_MANYTOMANY_SUBJOBSTATUS.name(), dataJson);
        AgSocketConnector.sendMessage(workStatusUpdateWSObject);
    }

    @Override
    public void run() {
        runAllPhases();
    }

    /**
     * The order matters. preProcess sets the cache and HTTP instances, fetchJobData sets the input
     * JSON and cacheDOB, executeTask fills outJson, and sendResult posts it. A DestroyWorker skips
     * the remaining phases; sendResult absorbs its own failures.
     */
    private void runAllPhases() {
        LOGGER.info("In runAllphases for subJobId " +state.multiThreaded_subJobId );
        preProcess();
        fetchJobData();
        executeTask();
        sendResult();
    }

    private void preProcess() {
        try {
            LOGGER.info("In preprocess for subJobId " +state.multiThreaded_subJobId );
            // Reported before any setup, so the server sees the start even if initialisation then
            // fails.
            updateSubJobStatusInRemoteServer(AgTaskState.WORK_STARTED);
            // Cache obtained by a fixed name; doCache and clearCache both use this instance.
            state.cacheInstance = AgCacheProvider.get("ufrmbxb");
            httpInstance = AppGatewayHttpProvider.getConnectionObject();
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception occurred in executing manyToMany preProcessor "+e);
            updateSubJobStatusInRemoteServer(AgTaskState.EXCEPTION_IN_GATEWAY_INITIALIZE,e.getMessage());
            // The initialise failure and its message are reported before the worker is aborted.
            throw new DestroyWorker(e);
        }
    }

    private void fetchJobData() {
        try {
            JSONObject reqJson = constructReqAndGetData();
            LOGGER.info("JobData for subJobId "+state.multiThreaded_subJobId+" "+reqJson);

            // The task type returned by the server must match the type this runner was built for.
            // On a mismatch it reports and aborts.
            if (!Objects.equals(state.workType, reqJson.getString("taskTypeName"))) {
                updateSubJobStatusInRemoteServer(AgTaskState.EXCEPTION_IN_GATEWAY_INITIALIZE,"Work getCategory mismatch");
                throw new IllegalAccessException("work getCategory mismatch.");
            }
            // A string round trip makes a deep copy, so later changes to inputJson never touch the
            // entry that sibling sub-jobs share.
            state.inputJson = new JSONObject(reqJson.getJSONObject("agTaskJson").toString());
            state.execution_index = 0;
            state.tmpJson = new JSONObject();
            state.outJson = new JSONObject();
            cacheDOB = new JSONObject();
        } catch (IllegalAccessException e) {
            LOGGER.log(Level.INFO,"exception occurred while fetching taskData "+e);
            throw new DestroyWorker(e);
        }
    }

    /**
     * The first runner for a task id fetches the data and stores it; later runners get the stored
     * JSON. If the fetch throws, ConcurrentHashMap records no entry, so the next sub-job tries
     * again.
     */
    private synchronized JSONObject constructReqAndGetData() {
        return AgTaskData.taskInputJson.computeIfAbsent(this.state.workId,workId -> {
            try {
                LOGGER.info("Fetching data since no data available in JVM  for subJobId "+state.multiThreaded_subJobId);
                JSONObject data = fetchDataFromServer();
                // Set only after a fetch succeeds.
                AgTaskData.isTaskDataSet.put(workId,true);
                return data;
            } catch (Exception e) {
                LOGGER.info("Exception occurred while fetching ManyToMany Job data");
                throw new DestroyWorker(e);
            }
        });
    }

    /**
     * GETs the task data from the URL that httpInstance builds. Any failure, including a response
     * without agTaskJson, is logged and becomes a DestroyWorker with a fixed message.
     */
    private JSONObject fetchDataFromServer() {
        JSONObject data;
        try (AppGatewayURLConnection urlConn = httpInstance.getUrlConnectionObject(new URL(httpInstance.getFetchUrl(CommandServerDetails.getActiveHttpURL(), this.state.workId, this.state.isLoadedFromCache)), HttpMethod.GET)) {
            data = urlConn.getResponseJson();
            data = httpInstance.parseResultJsonFromResponse(data);
            LOGGER.info("fetched task data for taskId "+this.state.workId+"for subtask "+state.multiThreaded_subJobId+" "+AgTaskData.isTaskDataSet );
            if (!data.has("agTaskJson")) {
                throw new NullPointerException(Helpers.Strings.append("No data is received for the task ", taskName(), this.state.workId));
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"failed while fetching job data for task "+e);
            throw new DestroyWorker("Unexpected failure in doHttpGetRequestAbdFetchData");
        }
        return data;
    }

    /**
     * When preProcessData returns true, a cache snapshot is taken before execution.
     * InstantiationException and IllegalAccessException in this block report
     * CATEGORY_NOT_FOUND_IN_APPGATEWAY and abort; other exceptions propagate without a status
     * update.
     */
    private void executeTask() {
        try {
            LOGGER.info("In Executing task for subJobId "+state.multiThreaded_subJobId);
            solutionProvider = AgWorkExecutorImplList.getExecutor(state.workType);
            updateSubJobStatusInRemoteServer(AgTaskState.WORK_IN_EXECUTION);
            if (solutionProvider.preProcessData(state)) {
                doCache();
            }
            InputJsonProcessor processor = InputJsonProcessorFactory.getProcessor(state.jobStyle);
            // The processor's output replaces inputJson, and doOutput later posts that value as
            // ipJson.
            if (state.jobStyle.equals(AgJobStyle.MANY_TO_MANY)) {
                state.inputJson = processor.process(state.inputJson, state);
            }
            solutionProvider.execute(state);
            buildRequestBody();
            updateSubJobStatusInRemoteServer(AgTaskState.COMPLETED_IN_GATEWAY_RUNNER);
            // This snapshot holds outJson after buildRequestBody, in its wrapped
            // reqHeaders/reqBody form.
            doCache();
        } catch (InstantiationException | IllegalAccessException e) {
            LOGGER.log(Level.INFO,"Exception occurred in taskExecution "+e);
            updateSubJobStatusInRemoteServer(AgTaskState.CATEGORY_NOT_FOUND_IN_APPGATEWAY);
            throw new DestroyWorker(e);
        }
    }

    /**
     * On success it records the phases and drops the cache entry. On failure it reports
     * UNABLE_TO_SEND_RESULT_TO_REMOTE and keeps the cache. The counter grows on every attempt.
     */
    private void sendResult() {
        try (AppGatewayURLConnection urlConnection = AppGatewayHttpProvider.getConnectionObject().getUrlConnectionObject(new URL(this.httpInstance.getPostUrl(CommandServerDetails.getActiveHttpURL())), HttpMethod.POST)) {
            buildConnObject(urlConnection);
            doOutput(urlConnection);
            handleResponse(urlConnection);
            state.nextPhase = WorkerPhase.TASK_COMPLETE;
            state.lastSuccessPhase = WorkerPhase.POST_TASK_RESULT;
            clearCache();
        } catch (Exception e) {
            LOGGER.info("Exception occurred while sending result to server -- "+e);
            LOGGER.exception(e);
            updateSubJobStatusInRemoteServer(AgTaskState.UNABLE_TO_SEND_RESULT_TO_REMOTE);
        } finally {
            state.sendFailureRetryCounter.incrementAndGet();
        }
    }

    /**
     * Same wrapping as the HTTP fetcher, but adds subJobId and jobStyle when a sub-job id exists.
     * Example: taskId 7, subJobId s1, type X gives reqBody {taskId:7, subJobId:s1, jobStyle,
     * taskTypeName:X, resultData:{X:{...}}}.
     */
    private void buildRequestBody() {
        TaskResultDO data = solutionProvider.buildResultForPostRequest(state.outJson, state.tmpJson);
        JSONObject finalOutJson = new JSONObject();
        if (null != data.getHeaderJson() && data.getHeaderJson().length() != 0) {
            finalOutJson.put("reqHeaders", data.getHeaderJson());
        }
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("taskId", state.workId);
        if (state.multiThreaded_subJobId != null) {
        bodyJson.put("subJobId",state.multiThreaded_subJobId);
            bodyJson.put("jobStyle", state.jobStyle);
        }

        bodyJson.put("taskTypeName", state.workType);
        bodyJson.put("resultData", new JSONObject().put(state.workType, Optional.ofNullable(data.getBodyJson()).orElse(state.outJson)));
        finalOutJson.put("reqBody", bodyJson);
        state.outJson = finalOutJson;
    }

    private void buildConnObject(AppGatewayURLConnection urlConnection) {
        if (state.outJson.has("reqHeaders")) {
            JSONObject headerJson = state.outJson.getJSONObject("reqHeaders");
            headerJson.keys().forEachRemaining(keyString -> urlConnection.setRequestHeader(keyString, headerJson.getString(keyString)));
        }
        urlConnection.setRequestHeader("requestType", "workResultUpdate" );
        urlConnection.setRequestHeader("Accept", "application/json");
    }

    /**
     * Posts the wrapped reqBody as payload together with the processed input as ipJson.
     */
    private void doOutput(AppGatewayURLConnection urlConnection) throws Exception {
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("payload", state.outJson.getJSONObject("reqBody"));
        LOGGER.info("dooutput "+state.inputJson);
        bodyJson.put("ipJson", state.inputJson );
        bodyJson.put("requestType", "workResultUpdate" );
        urlConnection.doOutput(bodyJson);
    }

    /**
     * Any code other than 200 throws an IOException, which sendResult catches and reports.
     */
    private void handleResponse(AppGatewayURLConnection urlConnection) throws IOException {
        JSONObject response = urlConnection.getResponseJson();
        if (200 == urlConnection.getResponseCode()) {
            return;
        }
        LOGGER.info(Thread.currentThread().getName(), "The response returned with workStatus code", String.valueOf(urlConnection.getResponseCode()));
        LOGGER.debug(response.toString());
        throw new IOException("Unable to get response / Failure response code received.");
    }

    /**
     * Called only after a successful post, so a failed send leaves the snapshot in the cache.
     */
    private void clearCache() {
        // Entries are removed by String.valueOf(subJobId), the same key doCache stores them under.
        if (state.cacheInstance.has(String.valueOf(state.multiThreaded_subJobId))) {
            state.cacheInstance.remove(String.valueOf(state.multiThreaded_subJobId));
        }
    }

    /**
     * The same cacheDOB object is reused and its three keys overwritten on each call. The key is
     * String.valueOf(subJobId), for example "s1", or "null" when there is no sub-job id.
     */
    private void doCache() {
        cacheDOB.put("WORK_CATEGORY",this.state.workType);
        cacheDOB.put("TEMP_DATASTORE", this.state.tmpJson);
        cacheDOB.put("OUTPUT_DATASTORE",this.state.outJson);
        state.cacheInstance.putAsync(String.valueOf(this.state.multiThreaded_subJobId),cacheDOB);
    }
}
