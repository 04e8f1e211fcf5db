/*
 * Checks whether a plugin resource's stored password is in sync, through
 * PluginPasswordActions.isSync. The resulting status and an error flag go into the task's output
 * JSON.
 */
package com.adventnet.passtrix.spi;

import com.adventnet.passtrix.actions.PluginPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordVerifyResetPlugin implements AppgatewayTaskExecutor {

    private static final Logger LOGGER = Logger.getLogger(PasswordVerifyResetPlugin.class.getName());

    @Override
    public void execute(AgRunnerTaskData resource) {
        LOGGER.log(Level.INFO, "executing password Plugin verify...");
        JSONObject requestData = resource.inputJson();
        JSONObject response = resource.outputJson();
        int syncStatus = 2;
        boolean isError = false;
        try {
            PluginPasswordActions actionObj = new PluginPasswordActions(requestData);
            syncStatus =  actionObj.isSync();
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "exception occurred while verifying password verify for plugin resourcetype "+exception);
            isError = true;
            response.put("EXCEPTION_NAME", exception.getMessage());
            response.put("errorData", exception.getStackTrace());
        } finally {
            response.put("isErrorOrException", isError);
            // Because this is in finally, syncStatus and isErrorOrException are written even when
            // an exception was caught.
            response.put("syncStatus", syncStatus);
        }
    }

    @Override
    public boolean preProcessData(AgRunnerTaskData resource) {
        return false;
    }

    @Override
    public Integer taskTypeGroup() {
        return 2;
    }

    @Override
    public String taskTypeName() {
        return "resetPluginPasswordVerify";
    }
    
}
