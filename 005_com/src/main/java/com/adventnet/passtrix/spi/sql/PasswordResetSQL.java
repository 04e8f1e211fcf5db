/*
 * Resets a password on a SQL target. execute hands the task's input and output JSON to
 * resetRemotePassword, which asks SQLPasswordActions to perform the reset and writes the outcome
 * into the output object in place. The output always gets isErrorOrException and isResetDone. A
 * failure also adds the exception message and stack trace. setOutputJson is never called here, so
 * results travel only through the object that outputJson returned.
 */
package com.adventnet.passtrix.spi.sql;

import com.adventnet.passtrix.actions.SQLPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordResetSQL implements AppgatewayTaskExecutor {
    private static final Logger LOGGER = Logger.getLogger(PasswordResetSQL.class.getName());

    @Override
    public String taskTypeName() {
        return "PasswordResetSql";
    }

    @Override
    public Integer taskTypeGroup() {
        return 3;
    }

    @Override
    public boolean preProcessData(AgRunnerTaskData resource) {
        return true;
    }

    @Override
    public void execute(AgRunnerTaskData resource) {
        LOGGER.log(Level.INFO,"Entering executable segments method");
        JSONObject requestData = resource.inputJson();
        JSONObject response = resource.outputJson();
        resetRemotePassword(requestData,response);
    }

    /**
     * This method is public and static, so it can be called with any request and response pair.
     * The response must be non-null, because it is written in the finally block even when the
     * reset fails.
     */
    public static void resetRemotePassword(JSONObject requestData,JSONObject response) {
        boolean isresetDone=false,isError=false;
        LOGGER.log(Level.INFO,"Password reset triggered SQL ");
        try
        {
            SQLPasswordActions actionObj = new SQLPasswordActions(requestData);
            JSONObject resetResult =actionObj.resetPasswordViaAppGateway();
            // getBoolean throws when isResetDone is missing or is not a boolean. That sends
            // control to the catch block, which reports an error with isResetDone still false.
            isresetDone = resetResult.getBoolean("isResetDone");
        }
        catch (Exception exception)
        {
            LOGGER.log(Level.INFO,"executable segments for password reset SQL failed!");
            LOGGER.log(Level.INFO, exception.getMessage());
            LOGGER.log(Level.FINEST, exception.getMessage(), exception);
            isError = true;
            response.put("isErrorOrException", isError);
            response.put("EXCEPTION_NAME",exception.getMessage());
            response.put("errorData",exception.getStackTrace());
            return;
        }
        finally {
            // This runs on every path, even after the catch returns. After a failure it writes
            // isErrorOrException true again and isResetDone false, since the flag was never set.
            response.put("isErrorOrException", isError);
            response.put("isResetDone",isresetDone);
        }
    }

}
