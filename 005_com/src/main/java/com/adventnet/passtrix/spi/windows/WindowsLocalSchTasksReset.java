/*
 * Resets passwords used by Windows local scheduled tasks. execute builds WindowsPasswordActions
 * from the input JSON, calls resetLocalSchTasks, and stores its whole result under resultJSON in
 * the task's output object, writing in place. isErrorOrException is always written. An exception
 * sets it to true and adds the message and stack trace.
 */
package com.adventnet.passtrix.spi.windows;

import com.adventnet.passtrix.actions.WindowsPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WindowsLocalSchTasksReset implements AppgatewayTaskExecutor {

    private static final Logger LOGGER = Logger.getLogger(WindowsLocalSchTasksReset.class.getName());

    @Override
    public String taskTypeName() {
        return "LocalScheduleTasksPasswordReset";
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
        boolean isResetDone=false;
        boolean isError=false;
        String resultStr=null;
        // This starts as an empty object, so resultJSON is still written when the action throws.
        // On failure the caller sees an empty resultJSON next to isErrorOrException true.
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO,"Password reset triggered windows");
        try
        {
            WindowsPasswordActions actionObj = new WindowsPasswordActions(requestData);
            // The action's result is passed through whole without reading any field from it.
            // isError turns true only when an exception is thrown.
            result = actionObj.resetLocalSchTasks();
        }
        catch (Exception exception)
        {
            LOGGER.log(Level.INFO,"executable segments for password reset windows failed!");
            isError = true;
            response.put("isErrorOrException", isError);
            response.put("EXCEPTION_NAME",exception.getMessage());
            response.put("errorData",exception.getStackTrace());
            return;
        }
        finally {
            // The finally block also runs after the catch block returns, so both keys are written
            // on every path.
            response.put("isErrorOrException", isError);
            response.put("resultJSON",result);
        }
    }
}
