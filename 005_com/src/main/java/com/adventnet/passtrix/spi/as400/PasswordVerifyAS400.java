/*
 * Verifies an AS400 password for an app-gateway task: execute builds AS400PasswordActions from the
 * input JSON, takes the integer from verifyPassword as syncStatus, and writes it with an
 * isErrorOrException flag into the output JSON.
 */
package com.adventnet.passtrix.spi.as400;

import com.adventnet.passtrix.actions.AS400PasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordVerifyAS400 implements AppgatewayTaskExecutor {
    
    private static final Logger LOGGER = Logger.getLogger(PasswordVerifyAS400.class.getName());
    
    
    public void execute(AgRunnerTaskData resource) {
        LOGGER.log(Level.INFO, "executing password verify for AS400...");
        final JSONObject requestData = resource.inputJson();
        JSONObject response = resource.outputJson();
        // Left at 2 when the action throws, so a failed run still reports syncStatus 2 alongside
        // isErrorOrException true.
        int syncStatus = 2;

        boolean isError = false;
        
        try {            
            final AS400PasswordActions actionObj=new AS400PasswordActions(requestData);
            syncStatus = actionObj.verifyPassword();
        } catch (final Exception exception) {
            LOGGER.log(Level.INFO, exception.getMessage());
            LOGGER.log(Level.FINEST, exception.getMessage(), exception);
            isError = true;
            response.put("EXCEPTION_NAME",
                    exception.getMessage());
            response.put("errorData",
                    exception.getStackTrace());
        } finally {
            // Both keys are written in finally, so every run that reaches this block leaves them
            // in the response whether or not the verify succeeded.
            response.put("isErrorOrException", isError);
            response.put("syncStatus", syncStatus);
        }

    }

    /**
     * Always false; the resource argument is not read.
     */
    public boolean preProcessData(AgRunnerTaskData resource) {
        return false;
    }

    public Integer taskTypeGroup() {
        return 2;
    }

    public String taskTypeName() {
        return "AS400PasswordVerify";
    }             

}
