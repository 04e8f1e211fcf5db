/*
 * Checks whether a SQL account password is in sync. verifyPassword asks SQLPasswordActions for a
 * verification result, maps its isSync flag to a numeric status and writes that status, with an
 * error flag, into the task's output object in place. Failures are logged, add the exception
 * message and stack trace, and leave the status at its failure value.
 */
package com.adventnet.passtrix.spi.sql;

import com.adventnet.passtrix.actions.SQLPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordVerifySQL implements AppgatewayTaskExecutor {
    private static final Logger LOGGER = Logger.getLogger(PasswordVerifySQL.class.getName());

    @Override
    public void execute(AgRunnerTaskData resource) {
        LOGGER.log(Level.INFO,"came inside executable segments method");
        JSONObject requestData = resource.inputJson();
        JSONObject response = resource.outputJson();
        verifyPassword(requestData,response);
    }

    private void verifyPassword(JSONObject requestData, JSONObject response) {
        boolean isSync;
        //1-Sync success,2-Sync Failed.
        int syncStatus=2;
        boolean isError = false;
        try
        {
            SQLPasswordActions actionObj = new SQLPasswordActions(requestData);
            JSONObject syncResult =actionObj.verifyPasswordViaAppGateway();
            isSync=syncResult.getBoolean("isSync");
            // For example, isSync true gives syncStatus 1 and isSync false gives 2.
            syncStatus=isSync?1:2;
        }
        catch(Exception exception)
        {
            LOGGER.log(Level.INFO, exception.getMessage());
            LOGGER.log(Level.FINEST, exception.getMessage(), exception);
            isError = true;
            response.put("EXCEPTION_NAME",exception.getMessage());
            response.put("errorData",exception.getStackTrace());
            return;
        }
        finally
        {
            // This runs even after the catch block returns, so syncStatus and isErrorOrException
            // are always present. An error always pairs with syncStatus 2.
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
        return "PasswordVerifySql";
    }
}
