/*
 * Verifies a WebLogic account password. execute builds WebLogicPasswordActions from the input JSON
 * and writes the integer from verifyPassword, plus an error flag, into the task's output object in
 * place. Exceptions are logged and add the message and stack trace.
 */
package com.adventnet.passtrix.spi.webLogic;

import com.adventnet.passtrix.actions.WebLogicPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordVerifyWebLogic implements AppgatewayTaskExecutor {
    private static final Logger LOGGER = Logger.getLogger(PasswordVerifyWebLogic.class.getName());

    @Override
    public void execute(AgRunnerTaskData resource) {
        LOGGER.log(Level.INFO,"executing webLogic password verify...");
        JSONObject requestData = resource.inputJson();
        JSONObject response = resource.outputJson();
        // This default is what gets reported when verifyPassword throws. It matches the failure
        // value the other verify executors use.
        int syncStatus=2;
        boolean isError=false;
        try
        {
            WebLogicPasswordActions actionObj= new WebLogicPasswordActions(requestData);
            // The integer is passed through unchanged, so whatever verifyPassword returns becomes
            // syncStatus directly, with no mapping step as in the SQL verifier.
            syncStatus=actionObj.verifyPassword();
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
        finally
        {
            // This executes even after the catch block returns, so both keys are written on every
            // path.
            response.put("isErrorOrException", isError);
            response.put("syncStatus",syncStatus);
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
        return "PasswordVerifyWebLogic";
    }
}
