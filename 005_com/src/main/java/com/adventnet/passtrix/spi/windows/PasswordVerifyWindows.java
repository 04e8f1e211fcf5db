/*
 * Checks whether a Windows account password is in sync. verifyPassword builds
 * WindowsPasswordActions from the input JSON and writes the integer from isPasswordInSync, plus an
 * error flag, into the task's output object in place. An exception adds its message and stack
 * trace and leaves the status at its default.
 */
package com.adventnet.passtrix.spi.windows;

import com.adventnet.passtrix.actions.WindowsPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordVerifyWindows implements AppgatewayTaskExecutor {
    private static final Logger LOGGER = Logger.getLogger(PasswordVerifyWindows.class.getName());

    @Override
    public void execute(AgRunnerTaskData resource) {
        LOGGER.log(Level.INFO,"came inside executable segments method");
        JSONObject requestData = resource.inputJson();
        JSONObject response = resource.outputJson();
        verifyPassword(requestData,response);
    }

    private void verifyPassword(JSONObject requestData,JSONObject response)
    {
        // The value 2 is reported whenever WindowsPasswordActions construction or isPasswordInSync
        // throws.
        int syncStatus=2;
        boolean isError=false;
        try
        {
                WindowsPasswordActions actionObj=new WindowsPasswordActions(requestData);
                syncStatus=actionObj.isPasswordInSync();
        }
        catch(Exception exception)
        {
            // Nothing is logged on this path, so the response's EXCEPTION_NAME and errorData are
            // the only record of the failure.
            isError=true;
            response.put("EXCEPTION_NAME",exception.getMessage());
            response.put("errorData",exception.getStackTrace());
            return;
        }
        finally{
            // The finally block runs after the catch block returns too, so syncStatus and
            // isErrorOrException are always present.
            response.put("isErrorOrException",isError);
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
        return "WindowsPasswordVerify";
    }

}
