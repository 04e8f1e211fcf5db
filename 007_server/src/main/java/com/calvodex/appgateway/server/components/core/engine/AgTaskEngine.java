/*
 * Receives task work from remote peers and hands it to the shared static pool executor. A handler
 * for incoming ADD_WORK task messages is registered during class initialization. The handler
 * parses each task metadata entry and routes it either to the many-to-many path, which creates one
 * runner per sub job id, or to single-task submission. The pool itself is created only by
 * loadEngine or startEngine through checkTaskPool. Until then, or after stopEngine shuts the pool
 * down, every submission returns without queuing anything.
 */
package com.calvodex.appgateway.server.components.core.engine;

import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.server.components.cache.AgCacheProvider;
import com.calvodex.appgateway.server.components.connection.primary.PrimaryMessageHandler;
import com.calvodex.appgateway.shared.constants.SocketMessageCategory;
import com.calvodex.appgateway.shared.constants.task.AgJobStyle;
import com.calvodex.appgateway.shared.constants.task.AgTaskSocketMsgTypes;
import com.calvodex.appgateway.shared.constants.task.AgTaskState;
import com.calvodex.appgateway.shared.dataobjects.task.AgTaskMetaData;
import com.calvodex.appgateway.shared.exceptions.AppGatewayRuntimeException;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.threads.executors.adaptive.AdaptivePartitionPolicy;

import java.util.Objects;
import java.util.logging.Level;

import javax.naming.ConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgTaskEngine
{
    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgTaskEngine.class.getName());
    public static final String CORE_CACHE_NAME = "ufrmbxb";
    protected static AgTaskPoolExecutor threadPoolExecutor;

    /**
     * Runs once when the class loads. Any failure while registering handlers or fetching the cache
     * is rethrown unchecked, so the class fails to initialize and later uses of it fail as well.
     */
    static
    {
        try
        {
            addMessageHandlers();
            AgCacheProvider.get(CORE_CACHE_NAME);
        }
        catch (Exception exception)
        {
            throw new AppGatewayRuntimeException(exception);
        }
    }

    private static AdaptivePartitionPolicy threadPoolPolicy;

    /**
     * Builds a policy with one partition count per executor group. The count comes from
     * AgWorkExecutorImplList, and that call loads the executors, so groups that are not contiguous
     * from 1 fail here with an initialization error. AgCoreOptimizer fills in the partition sizes,
     * priority preemption is switched on, and idle threads time out after
     * AG_CORE_POOL_IDLE_TIMEOUT.
     */
    private static AdaptivePartitionPolicy buildPolicy() throws ConfigurationException
    {
        AgCorePolicyConfigurator configurator = AgCorePolicyConfigurator.getNewInstance(AgWorkExecutorImplList.getCategoryCount());
        AgCoreOptimizer.setPartitionValues(configurator);
        configurator.setPriorityPreemption(true);
        configurator.setKeepAliveTime(AgProps.AG_CORE_POOL_IDLE_TIMEOUT);
        return configurator.buildPolicy();
    }

    private static void addMessageHandlers()
    {
        //Message handlers for incoming messages from remote
        PrimaryMessageHandler.addIncomingMessageHandler(SocketMessageCategory.TASK, AgTaskSocketMsgTypes.ADD_WORK.name(), transportDO ->
        {
            // Messages without taskMetaList are dropped without logging.
            if (!transportDO.has("taskMetaList"))
            {
                return;
            }
            // The list arrives as a JSON string rather than a nested array, so it is parsed a
            // second time here.
            JSONArray workMetaArray = new JSONArray(transportDO.getString("taskMetaList"));
            for (int iter = 0; iter < workMetaArray.length(); iter++)
            {
                // Each entry has its own try, so one malformed entry is logged and the remaining
                // entries are still submitted.
                try
                {
                    JSONObject workMetaJson = workMetaArray.getJSONObject(iter);
                    AgTaskMetaData data = new AgTaskMetaData(workMetaJson);
                    AgJobStyle jobStyle= (AgJobStyle) data.getJobStyle();
                    // Every style other than MANY_TO_MANY takes the single-task path.
                    switch (jobStyle){
                        case MANY_TO_MANY:
                            submitManyToManyJobs(data);
                            break;
                        default:
                            LOGGER.info("taskid in metaarray "+data.taskId());
                            submit(data);
                            break;
                    }
                }
                catch (Exception exception)
                {
                    LOGGER.exception(exception);
                }
            }

        });
    }

    /**
     * Each sub job id is cast to String, so a non-string id throws ClassCastException, which is
     * logged before the loop moves on. The status is reported as IN_WORKER_QUEUE even when
     * submitNewSubJobTask returned false because that id was already tracked.
     */
    public static void submitManyToManyJobs(AgTaskMetaData metaData){
        if (Objects.isNull(threadPoolExecutor) || threadPoolExecutor.isShutdown())
        {
            return;
        }
        JSONArray subJobIdsArray= metaData.getSubJobsIdArray();
        for(Object subJobId:subJobIdsArray) {
            try {
                LOGGER.info("submitting jobs for subTaskId " + subJobId);
                AgManyToManyTaskRunner runner=new AgManyToManyTaskRunner(metaData, (String) subJobId);
                threadPoolExecutor.submitNewSubJobTask(runner);//this submits the task in task pool
                runner.updateSubJobStatusInRemoteServer(AgTaskState.IN_WORKER_QUEUE);
            } catch (Exception exception) {
                LOGGER.exception(exception);
            }
        }
    }



    /**
     * A new executor is built only when none exists or the previous one was shut down. A shut-down
     * executor is replaced, not restarted, so repeated calls reuse a live pool.
     */
    protected static void checkTaskPool() throws ConfigurationException
    {
        if (Objects.isNull(threadPoolExecutor) || threadPoolExecutor.isShutdown())
        {
            threadPoolExecutor = new AgTaskPoolExecutor(buildPolicy());
        }
        BatchPostProcessor.getInstance();
        // The batch daemon is rescheduled only when its result executor exists and has terminated
        // or shut down. A null result executor is left as it is.
        if(BatchPostProcessor.resultExecutor!=null) {
            BatchPostProcessor.getInstance();
            if ((BatchPostProcessor.resultExecutor.isTerminated()||
                    BatchPostProcessor.getInstance().resultExecutor.isShutdown())) {
                LOGGER.log(Level.INFO, "scheduler has been terminated,restarting it ");
                BatchPostProcessor.getInstance().scheduleBatchProcessorDaemon();
            }
        }
    }

    /**
     * The task is marked as queued after submitNewTask regardless of its boolean result, including
     * when a duplicate task id was rejected.
     */
    public static void submit(AgTaskMetaData metaData)
    {
        if (Objects.isNull(threadPoolExecutor) || threadPoolExecutor.isShutdown())
        {
            return;
        }
        try
        {
            RunnableWorker worker = new RunnableWorker(metaData);
            threadPoolExecutor.submitNewTask(worker);
            worker.updateTaskStateAsQueue();
        }
        catch (Exception exception)
        {
            LOGGER.exception(exception);
        }
    }

    protected static void loadEngine() throws ConfigurationException
    {
        checkTaskPool();
    }

    protected static void startEngine() throws ConfigurationException
    {
        checkTaskPool();
    }

    /**
     * Logs the latest throttle size, then shuts the pool down. Submissions then return early until
     * checkTaskPool builds a new pool.
     */
    protected static void stopEngine()
    {
        if (Objects.isNull(threadPoolExecutor))
        {
            return;
        }
        LOGGER.info("MAIN POOL MAX PARALLEL COUNT :", threadPoolExecutor.getThrottleMax());
        threadPoolExecutor.shutdown();
    }
}
