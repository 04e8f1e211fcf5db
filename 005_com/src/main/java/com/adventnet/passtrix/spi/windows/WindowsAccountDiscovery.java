/*
 * Discovers accounts on a Windows host. execute builds WindowsPasswordActions from the input JSON,
 * uses the object from discoverAccounts as the full output, and adds workStatus true to it. Any
 * exception switches to the task's original output object, filled with workStatus false,
 * isErrorOrException true, the exception message and stack trace. The finally block always passes
 * the resulting object to setOutputJson.
 */
package com.adventnet.passtrix.spi.windows;

import com.adventnet.passtrix.actions.WindowsPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;
import com.adventnet.taskexecutor.model.TaskResultDO;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WindowsAccountDiscovery implements AppgatewayTaskExecutor {
    private static final Logger LOGGER = Logger.getLogger(WindowsAccountDiscovery.class.getName());

    @Override
    public String taskTypeName() {
        return "AccountDiscoveryWindows";
    }

    @Override
    public Integer taskTypeGroup() {
        return 1;
    }

    @Override
    public boolean preProcessData(AgRunnerTaskData resource) {
        return true;
    }

    @Override
    public void execute(AgRunnerTaskData resource) {
        JSONObject requestData = resource.inputJson();
        JSONObject response = resource.outputJson();
        try{
            WindowsPasswordActions actionObj = new WindowsPasswordActions(requestData);
            // The request is passed to both the constructor and discoverAccounts. The returned
            // object discards whatever outputJson held, because it replaces the output wholesale.
            response = actionObj.discoverAccounts(requestData);
            // A null return from discoverAccounts makes this put throw, routing the task to the
            // error record.
            response.put("workStatus",true);

        }
        catch(Exception exception){
            // Error fields go onto the task's own output object rather than onto a possibly null
            // or partial action result.
            response = resource.outputJson();
            response.put("workStatus", false);
            response.put("EXCEPTION_NAME", exception.getMessage());
            response.put("errorData", exception.getStackTrace());
            response.put("isErrorOrException", true);
            LOGGER.log(Level.INFO, exception.getMessage());
            LOGGER.log(Level.FINEST, exception.getMessage(), exception);
            return;
        }
        finally{
            // This runs after the catch block's return as well, so the task ends up with either
            // the discovery result or the error record.
            resource.setOutputJson(response);
        }

    }

    @Override
    public TaskResultDO buildResultForPostRequest(JSONObject resultObject, JSONObject tempObject) {
        return AppgatewayTaskExecutor.super.buildResultForPostRequest(resultObject, tempObject);
    }

}
