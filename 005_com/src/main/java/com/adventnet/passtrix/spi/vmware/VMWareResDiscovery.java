/*
 * Discovers VMware resources for a gateway task. execute passes the input JSON to
 * VMWareResDiscoveryActions and nests the returned object under resultData in the task's output
 * object, writing in place. isErrorOrException is always set. On failure, resultData is absent and
 * the exception message and stack trace appear instead.
 */
package com.adventnet.passtrix.spi.vmware;

import com.adventnet.passtrix.actions.VMWareResDiscoveryActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class VMWareResDiscovery implements AppgatewayTaskExecutor {
    private static final Logger LOGGER = Logger.getLogger(VMWareResDiscovery.class.getName());
    @Override
    public void execute(AgRunnerTaskData resource) {
        LOGGER.log(Level.INFO,"executing vmware resource discovery...");
        JSONObject requestData = resource.inputJson();
        JSONObject response = resource.outputJson();
        JSONObject resultData;
        boolean isError=false;
        try
        {
            resultData= VMWareResDiscoveryActions.discoverVmwareResForAG(requestData);
            // The action's result sits under a single key instead of replacing the output, unlike
            // the discovery executors that hand the action's result to setOutputJson.
            response.put("resultData",resultData);
        }
        catch(Exception exception)
        {
            isError=true;
            response.put("EXCEPTION_NAME",exception.getMessage());
            response.put("errorData",exception.getStackTrace());
            LOGGER.log(Level.INFO, exception.getMessage());
            LOGGER.log(Level.FINEST, exception.getMessage(), exception);
            return;
        }
        finally{
            // This also runs after the catch block returns, so the error flag is present on both
            // paths.
            response.put("isErrorOrException",isError);
        }
    }

    @Override
    public boolean preProcessData(AgRunnerTaskData resource) {
        return false;
    }

    @Override
    public Integer taskTypeGroup() {
        return 1;
    }

    @Override
    public String taskTypeName() {
        return "VMWareResourceDiscovery";
    }
}
