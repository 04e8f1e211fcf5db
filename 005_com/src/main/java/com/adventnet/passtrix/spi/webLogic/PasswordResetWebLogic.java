/*
 * Changes a WebLogic account password. execute builds WebLogicPasswordActions from the input JSON,
 * calls changePassword, and records its boolean outcome with an error flag in the task's output
 * object in place. On an exception, the reset is reported as not done and the exception message
 * and stack trace are added.
 */
package com.adventnet.passtrix.spi.webLogic;

import com.adventnet.passtrix.actions.WebLogicPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordResetWebLogic implements AppgatewayTaskExecutor {
    private static final Logger LOGGER = Logger.getLogger(PasswordResetWebLogic.class.getName());

    @Override
    public void execute(AgRunnerTaskData resource) {
        LOGGER.log(Level.INFO,"came inside executable segments method");
        JSONObject requestData = resource.inputJson();
        JSONObject response = resource.outputJson();
        boolean isresetDone=false;
        boolean isError = false;
        try
        {
            WebLogicPasswordActions webLogicPasswordActions=new WebLogicPasswordActions(requestData);
            // A false return with no exception yields isResetDone false with isErrorOrException
            // false. Callers can tell that apart from a thrown failure, which sets the flag to
            // true.
            isresetDone= webLogicPasswordActions.changePassword();
        }
        catch(Exception exception)
        {
            LOGGER.log(Level.INFO,"executable segments for password reset Cisco failed!");
            isError = true;
            response.put("isErrorOrException", isError);
            response.put("EXCEPTION_NAME",exception.getMessage());
            response.put("errorData",exception.getStackTrace());
            return;
        }
        finally {
            // This runs on both paths. On failure it repeats isErrorOrException true and writes
            // isResetDone false, because the assignment from changePassword never completed.
            response.put("isErrorOrException", isError);
            response.put("isResetDone",isresetDone);
        }
    }

    @Override
    public boolean preProcessData(AgRunnerTaskData resource) {
        return false;
    }

    @Override
    public Integer taskTypeGroup() {
        return 3;
    }

    @Override
    public String taskTypeName() {
        return "PasswordResetWebLogic";
    }
}
