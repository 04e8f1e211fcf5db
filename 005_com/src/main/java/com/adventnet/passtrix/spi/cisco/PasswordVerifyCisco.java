/*
 * Verifies a Cisco device password for an app-gateway task: execute builds
 * BashCodePasswordResetActions from the input JSON, calls verifyPassword, and records its integer
 * result as syncStatus with an isErrorOrException flag in the output JSON, adding the exception
 * message and stack trace on failure.
 */
package com.adventnet.passtrix.spi.cisco;

import com.adventnet.passtrix.actions.BashCodePasswordResetActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordVerifyCisco implements AppgatewayTaskExecutor {
    
    private static final Logger LOGGER = Logger.getLogger(PasswordVerifyCisco.class.getName());
    
    public void execute(AgRunnerTaskData resource) {
        final JSONObject requestData = resource.inputJson();
        JSONObject response = resource.outputJson();
        int syncStatus = 2;
        boolean isError = false;
        
        try {
            final BashCodePasswordResetActions actionObj = new BashCodePasswordResetActions(requestData);
            // If construction throws, verifyPassword never runs and syncStatus keeps its default
            // of 2.
            syncStatus = actionObj.verifyPassword();
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, exception.getMessage());
            LOGGER.log(Level.FINEST, exception.getMessage(), exception);
            isError = true;
            response.put("EXCEPTION_NAME",
                    exception.getMessage());
            response.put("errorData",
                    exception.getStackTrace());
        } finally {
            response.put("isErrorOrException", isError);
            response.put("syncStatus", syncStatus);
        }

    }

    /**
     * Always false, without reading the resource.
     */
    public boolean preProcessData(AgRunnerTaskData resource) {
        return false;
    }

    public Integer taskTypeGroup() {
        // Group 2, shared by all verify executors shown; resets use 3.
        return 2;
    }

    public String taskTypeName() {
        return "CiscoPasswordVerify";
    }   

}
