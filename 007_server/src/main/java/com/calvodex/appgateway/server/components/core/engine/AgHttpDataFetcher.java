/*
 * Pulls a list of jobs from the active command server over HTTP and runs them one after another on
 * the calling thread. fetchAllTasks gets the job list. For each entry it builds an
 * AgHttpWorkState, fetches that job's task JSON, picks an executor by work type, runs it and posts
 * the result back. The fields httpInstance, state and solutionProvider are shared by the helper
 * methods and replaced for each job, so the URL and body builders read whichever job is current
 * and rely on fetchAllTasks having set them first.
 */
package com.calvodex.appgateway.server.components.core.engine;

import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;
import com.adventnet.taskexecutor.model.TaskResultDO;
import com.calvodex.appgateway.server.admin.CommandServerDetails;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayHttpProvider;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayURLConnection;
import com.calvodex.appgateway.server.resources.interfaces.http.AppGatewayHttp;
import com.calvodex.appgateway.shared.constants.HttpMethod;
import com.calvodex.appgateway.shared.exceptions.AppGatewayWorkerException;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.Helpers;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * This class is used to execute all work in sequential order for gateways using HTTP communication.
 * In this class, an HTTP request polls the work from the server and runs it sequentially.
 *
 */
public class AgHttpDataFetcher {
    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getInstance(AgHttpDataFetcher.class.getName());

    /**
     * Set by doHttpGetRequestAndFetchJobData and reused for every task fetch; it is null until
     * fetchAllTasks has run.
     */
    private AppGatewayHttp httpInstance;
    /**
     * The current job, reassigned on each loop pass; getFetchUrl, buildRequestBody,
     * buildConnObject and doOutput all read this field rather than a parameter.
     */
    private AgHttpWorkState state;
    /**
     * Executor for the current job's work type, chosen in fetchAllTasks before processJob, which
     * reads it through startJob and buildRequestBody.
     */
    private AppgatewayTaskExecutor solutionProvider;

    /**
     * Keys under which buildRequestBody stores the body and headers in outJson; doOutput and
     * buildConnObject read them back.
     */
    private static final String REQ_BODY = "reqBody";
    private static final String REQ_HEADER = "reqHeaders";

    /**
     * Method to fetch the complete task data from the server.
     *
     * @throws Exception when doHttpGetRequestAndFetchJobData() failed to fetch data from the server
     */
    public void fetchAllTasks() throws Exception {
        // Jobs run one at a time in server order. A job whose task fetch returns null is skipped;
        // any other failure is rethrown as a RuntimeException and stops the jobs that follow it.
        JSONArray jobData = doHttpGetRequestAndFetchJobData();
        jobData.forEach(jobObject -> {
            try {
                // The constructor reads taskId and taskTypeName. A missing key throws, and the
                // catch below turns that into a RuntimeException that ends the whole loop.
                state = new AgHttpWorkState((JSONObject) jobObject);
                // This returns null when the fetch fails, and that job is then skipped.
                JSONObject taskJson = doHttpGetRequestAndFetchTaskData();
                if (null == taskJson) {
                    return;
                }
                // agTaskJson was already checked in doHttpGetRequestAndFetchTaskData, so this only
                // fails if the value is not an object.
                state.inputJson = taskJson.getJSONObject("agTaskJson");
                // Fresh tmp and out objects for each job, so one job's results never carry into
                // the next.
                state.tmpJson = new JSONObject();
                state.outJson = new JSONObject();
                solutionProvider = AgWorkExecutorImplList.getExecutor(state.workType);
                processJob(state);
            } catch (Exception exception) {
                throw new RuntimeException(exception);
            }
        });
        return;
    }

    /**
     * sendResult runs even when startJob only logged a failure. If buildRequestBody never ran,
     * outJson has no reqBody, doOutput throws and sendResult logs it.
     */
    private void processJob(AgHttpWorkState state) {
        startJob(state);
        sendResult(state);
    }

    /**
     * Sends a GET with requestType=getAllJobs and returns the taskData array. Any failure is
     * logged and rethrown as AppGatewayWorkerException, so fetchAllTasks stops before running any
     * job.
     */
    private JSONArray doHttpGetRequestAndFetchJobData() throws Exception {
        JSONArray jobData;
        httpInstance = AppGatewayHttpProvider.getConnectionObject();
        try (AppGatewayURLConnection urlConnection = httpInstance.getUrlConnectionObject(new URL(getJobDataFetchUrl()), HttpMethod.GET)) {
            JSONObject data = urlConnection.getResponseJson();
            data = httpInstance.parseResultJsonFromResponse(data);
            jobData = data.getJSONArray("taskData");
        } catch (Exception e) {
            LOGGER.exception(e);
            throw new AppGatewayWorkerException(e);
        }
        return jobData;
    }

    private String getJobDataFetchUrl() {
        // For example, an active URL of <base> gives <base>?requestType=getAllJobs.
        return Helpers.Strings.append(CommandServerDetails.getActiveHttpURL(), "?requestType=", "getAllJobs");
    }

    /**
     * Returns the parsed response only when it holds agTaskJson. Any failure, including that key
     * being absent (signalled by the NullPointerException below), is logged and returns null.
     */
    private JSONObject doHttpGetRequestAndFetchTaskData() {
        JSONObject data;
        try (AppGatewayURLConnection urlConnection = httpInstance.getUrlConnectionObject(new URL(getFetchUrl()), HttpMethod.GET)) {
            data = urlConnection.getResponseJson();
            data = httpInstance.parseResultJsonFromResponse(data);
            if (!data.has("agTaskJson")) {
                throw new NullPointerException(Helpers.Strings.append("No data is received for the task "));
            }
        } catch (Exception exception) {
            LOGGER.exception(exception);
            return null;
        }
        return data;
    }

    private String getFetchUrl() {
        // With workId 42 this gives <base>?requestType=fetchTaskDataJson&taskId=42. When
        // isLoadedFromCache is true it adds &reFetch=true; that field starts false and no code in
        // this class assigns it.
        return Helpers.Strings.append(CommandServerDetails.getActiveHttpURL(), "?requestType=", "fetchTaskDataJson", "&", "taskId", "=", state.workId, (state.isLoadedFromCache ? "&reFetch=true" : ""));
    }

    /**
     * Exceptions from execute or buildRequestBody are only logged, so processJob still goes on to
     * sendResult.
     */
    private void startJob(AgHttpWorkState state) {
        try {
            solutionProvider.execute(state);
            buildRequestBody();
        } catch (Exception exception) {
            LOGGER.exception(exception);
        }
    }

    /**
     * Wraps the executor's result for posting and replaces state.outJson with it. Headers are kept
     * only if non-empty, and the body falls back to the raw outJson when the executor returns
     * none. Example: workId 7, type X gives {reqBody:{taskId:7, taskTypeName:X,
     * resultData:{X:{...}}}}.
     */
    private void buildRequestBody() {
        TaskResultDO data = solutionProvider.buildResultForPostRequest(state.outJson, state.tmpJson);
        JSONObject finalOutJson = new JSONObject();
        if (null != data.getHeaderJson() && data.getHeaderJson().length() != 0) {
            finalOutJson.put(REQ_HEADER, data.getHeaderJson());
        }
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("taskId", state.workId);
        bodyJson.put("taskTypeName", state.workType);
        bodyJson.put("resultData", new JSONObject().put(state.workType, Optional.ofNullable(data.getBodyJson()).orElse(state.outJson)));
        finalOutJson.put("reqBody", bodyJson);
        state.outJson = finalOutJson;
    }

    /**
     * Posts to requestType=workResultUpdate. Errors are logged and not rethrown, so the next job
     * still runs.
     */
    private void sendResult(AgHttpWorkState state) {
        try (AppGatewayURLConnection urlConnection = AppGatewayHttpProvider.getConnectionObject().getUrlConnectionObject(new URL(getPostUrl()), HttpMethod.POST)) {
            buildConnObject(urlConnection);
            doOutput(urlConnection);
            handleResponse(urlConnection);
        } catch (Exception exception) {
            LOGGER.exception(exception);
        } finally {
            // Runs in finally, so it counts every send attempt, successful or not.
            state.sendFailureRetryCounter.incrementAndGet();
        }
    }

    /**
     * Reads the body before checking the code so it can be logged. Any code other than 200 throws
     * an IOException, which sendResult catches.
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

    private String getPostUrl() {
        String appUrl = CommandServerDetails.getActiveHttpURL();
        appUrl = Helpers.Strings.append(appUrl, "?requestType=", "workResultUpdate") ;
        return appUrl;
    }

    /**
     * Copies each reqHeaders entry as a request header, then sets requestType and Accept.
     */
    private void buildConnObject( AppGatewayURLConnection urlConnection) {
        if (state.outJson.has(REQ_HEADER)) {
            JSONObject headerJson = state.outJson.getJSONObject(REQ_HEADER);
            headerJson.keys().forEachRemaining(keyString -> urlConnection.setRequestHeader(keyString, headerJson.getString(keyString)));
        }
        urlConnection.setRequestHeader("requestType", "workResultUpdate" );
        urlConnection.setRequestHeader("Accept", "application/json");
    }

    /**
     * Needs reqBody in outJson, which only buildRequestBody puts there.
     */
    private void doOutput( AppGatewayURLConnection urlConnection) throws Exception {
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("payload", state.outJson.getJSONObject(REQ_BODY));
            bodyJson.put("requestType", "workResultUpdate" );
            urlConnection.doOutput(bodyJson);
    }

    /**
     * Per-job data handed to the executor through AgRunnerTaskData. workId and workType are fixed
     * from the job metadata; the JSON fields are filled in by fetchAllTasks and may be replaced by
     * the executor.
     */
    class AgHttpWorkState implements AgRunnerTaskData {
        final Long workId;
        final String workType;
        JSONObject tmpJson;
        JSONObject outJson;
        JSONObject inputJson;
        boolean isLoadedFromCache;
        final AtomicInteger sendFailureRetryCounter = new AtomicInteger(0);

        AgHttpWorkState(JSONObject agTaskMetaData) {
            this.workId = agTaskMetaData.getLong("taskId");
            this.workType = agTaskMetaData.getString("taskTypeName");
        }

        @Override
        public JSONObject inputJson() {
            return inputJson;
        }

        @Override
        public JSONObject outputJson() {
            return outJson;
        }

        /**
         * Lets the executor swap outJson, and buildRequestBody then reads the new object.
         */
        @Override
        public JSONObject setOutputJson(JSONObject newOutJson) {
            outJson = newOutJson;
            return outJson;
        }

        @Override
        public JSONObject tmpJson() {
            return tmpJson;
        }

        @Override
        public Long workId() {
            return workId;
        }

        @Override
        public String workType() {
            return workType;
        }
    }
}
