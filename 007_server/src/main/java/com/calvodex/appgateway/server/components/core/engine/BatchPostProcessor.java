/*
 * Collects task results from the shared static postQueue and posts them to the command server in
 * batches. scheduleBatchProcessorDaemon starts one scheduled thread whose runs drain up to 300
 * results, wrap them in a workResultUpdate request, and pass it to sendBatchPostRequest under a 55
 * second limit. sendBatchPostRequest reposts on status 500, using handleResponse to read each
 * reply. On an exception or repeated 500s it calls requeueBatch, which returns the results to
 * postQueue for a later run. getInstance creates the instance held in inst on first use.
 */
package com.calvodex.appgateway.server.components.core.engine;

import com.calvodex.appgateway.server.admin.CommandServerDetails;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayHttpProvider;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayURLConnection;
import com.calvodex.appgateway.shared.constants.HttpMethod;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.Helpers;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatchPostProcessor {

    /**
     * Static, so every producer and every run share one queue; each run removes at most 300
     * entries.
     */
    public static BlockingQueue<JSONObject> postQueue = new LinkedBlockingQueue<>();
    public static BatchPostProcessor inst = null;

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(BatchPostProcessor.class.getName());

    protected static volatile ScheduledExecutorService resultExecutor;
    public static BatchPostProcessor getInstance(){
        if (inst == null) {
            inst = new BatchPostProcessor();
        }
        return inst;
    }

    /**
     * Reads the active HTTP URL again on every post and adds the query
     * requestType=workResultUpdate.
     */
    private static synchronized String getBatchPostUrl() {
        String appUrl = "";
        appUrl = CommandServerDetails.getActiveHttpURL();
        appUrl = Helpers.Strings.append(appUrl + "?requestType=" + "workResultUpdate");
        return appUrl;
    }
    public synchronized void scheduleBatchProcessorDaemon(){
        LOGGER.info("scheduleBatchProcessorDaemon started...");
        ThreadFactory threadFactory = r -> {
            Thread t = new Thread(r, "postProcess-executor");
            t.setPriority(Thread.MAX_PRIORITY);
            t.setUncaughtExceptionHandler((thread, ex) ->
                    LOGGER.log(Level.INFO, "Uncaught exception in thread: " + thread.getName()+ex));
            return t;
        };
        resultExecutor = Executors.newSingleThreadScheduledExecutor(threadFactory);
        // The initial delay is 0, so the first run starts at once. Each later run starts one
        // minute after the previous one returns, and that includes its wait of up to 55 seconds,
        // so the scheduled runs never overlap.
        resultExecutor.scheduleWithFixedDelay(() -> {
            LOGGER.info("Scheduler triggered...");
            // A separate executor per run lets the timed wait below bound the batch; finally shuts
            // it down after every run.
            ExecutorService timeoutExecutor = Executors.newSingleThreadExecutor();
            Future<?> batchFuture = timeoutExecutor.submit(() -> {
                try {
                if (!postQueue.isEmpty()) {
                    LOGGER.info("Processing jobs in the queue... Queue size: " + postQueue.size());
                    List<JSONObject> batch = new ArrayList<>();
                    synchronized (postQueue) {
                        // Moves at most 300 results. For example, 750 queued results go out as
                        // 300, 300 and then 150 over three runs, with new arrivals added behind
                        // them.
                        postQueue.drainTo(batch, 300);
                    }
                    if (!batch.isEmpty()) {
                        JSONObject scheduleJson = new JSONObject();
                        scheduleJson.put("requestType", "workResultUpdate");
                        scheduleJson.put("IsScheduleTasks", true);
                        // org.json stores the list as a JSONArray, which is the form requeueBatch
                        // reads back under postResultJson.
                        scheduleJson.put("postResultJson", batch);

                        LOGGER.info("Sending batch post request...");
                        sendBatchPostRequest(scheduleJson);
                        LOGGER.info("Batch post request completed successfully.");
                    }
                } else {
                    LOGGER.log(Level.INFO, "Queue is empty. Nothing to process.");
                }
            } catch (Exception exception) {
                    LOGGER.log(Level.INFO, "Error during batch processing"+exception);
            }
            });
            try {
                // Waits for the batch; on timeout the worker is interrupted, and a post that then
                // fails puts its results back on the queue.
                batchFuture.get(55, TimeUnit.SECONDS);
            } catch (TimeoutException te) {
                LOGGER.log(Level.INFO, "Batch processing exceeded time limit. Task will be cancelled.");
                batchFuture.cancel(true);
            }catch (Exception exception){
                LOGGER.log(Level.SEVERE, "Unexpected error during scheduled task execution"+exception);
            }finally {
                timeoutExecutor.shutdownNow();
            }
        }, 0, 1, TimeUnit.MINUTES);
    }
    private static void sendBatchPostRequest(JSONObject bodyJson){
        LOGGER.log(Level.INFO, "Sending result via post Call...");
        int maxAttempts = 4;
        int attempts = 0;
        int statuscode = 0;
        // All attempts reuse this one connection, and try-with-resources closes it when the method
        // ends.
        try (AppGatewayURLConnection connection = AppGatewayHttpProvider.getConnectionObject().getUrlConnectionObject(new URL(getBatchPostUrl()), HttpMethod.POST)) {
            LOGGER.log(Level.INFO, "Build connection for postcall " + connection);
            while (attempts < maxAttempts) {
                if (attempts == 0) {
                    LOGGER.log(Level.INFO,"doing output "+connection);
                    connection.doOutput(bodyJson);
                    LOGGER.log(Level.INFO,"going to handle response  " +connection );
                    statuscode = handleResponse(connection);
                }
                LOGGER.log(Level.INFO,"statuscode from handleresponse "+statuscode);
                // The body is sent once at the top of the first pass; each pass that sees 500
                // sends it once more after the 2 second pause, so it is posted at most 4 times.
                if(statuscode != 500){
                    break;
                }
                else{
                    attempts++;
                    if(attempts < maxAttempts) {
                        LOGGER.log(Level.INFO, "attempting againn..");
                        Thread.sleep(2000);
                        connection.doOutput(bodyJson);
                        statuscode = handleResponse(connection);
                        LOGGER.info("Response code returned as 500, retrying attempt " + (attempts + 1));
                    }
                }
            }
            // DestroyWorker thrown here is caught by the catch below, which puts the batch back
            // on the queue.
            if (statuscode == 500 && attempts == maxAttempts) {
                LOGGER.info("Request failed after " + maxAttempts + " attempts");
                throw new DestroyWorker("Request failed");
            }
    } catch (Exception exception) {
        LOGGER.info("Exception occurred in sending batch post request "+exception);
        requeueBatch(bodyJson);
    }
    }

    /**
     * Puts each non-null entry back at the tail of postQueue, behind results that arrived in the
     * meantime. A body without postResultJson requeues nothing.
     */
    private static void requeueBatch(JSONObject bodyJson) {
        JSONArray results = bodyJson.optJSONArray("postResultJson");
        if (results == null) {
            return;
        }
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.optJSONObject(i);
            if (result != null) {
                postQueue.offer(result);
            }
        }
    }
    /**
     * A clean read returns its status code as is: 200 or any other. If reading throws, 500 or 403
     * is returned after a one second pause, and any other code raises IOException, which makes the
     * caller requeue. Only 500 makes the caller repost. For example, a failed read with 403
     * returns 403, so the loop stops and the batch is neither reposted nor requeued.
     */
    private static int handleResponse(AppGatewayURLConnection connection) throws IOException,InterruptedException {
        JSONObject response;
        int responsecode;
        try {

            response = connection.getResponseJson();
            responsecode = connection.getResponseCode();
            LOGGER.info("responsecode "+responsecode);
            LOGGER.info("response "+response);
            if(200 == responsecode){
                return connection.getResponseCode();
            }
        } catch (Exception e) {
            LOGGER.info("exception occured while handling response"+e);
            if (500 == connection.getResponseCode() || 403 == connection.getResponseCode()) {
                LOGGER.info("responsecode returned as " + connection.getResponseCode());
                Thread.sleep(1000);
                return connection.getResponseCode();
            }
            else{
                LOGGER.info(Thread.currentThread().getName(),"The response returned with workStatus code",String.valueOf(connection.getResponseCode()));
                throw new IOException("Unable to get response / Failure response code received.");
                }
            }
        return connection.getResponseCode();
          }
    }
