/*
 * Discovers local scheduled tasks on a Windows host. execute builds WindowsPasswordActions from
 * the input JSON, takes the JSON returned by fetchLocalSchTasks as the whole output, and marks it
 * with workStatus true. On any exception, the task's original output object is filled with
 * workStatus false, the error flag, the exception message and stack trace. The finally block
 * stores whichever object was chosen with setOutputJson.
 */
package com.adventnet.passtrix.spi.windows;

import com.adventnet.passtrix.actions.WindowsPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;
import com.adventnet.taskexecutor.model.TaskResultDO;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LocalScheduledTasksDiscovery implements AppgatewayTaskExecutor {

    private static final Logger LOGGER = Logger.getLogger(LocalScheduledTasksDiscovery.class.getName());

    @Override
    public String taskTypeName() {
        return "LocalScheduledTasksDiscovery";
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
            response = actionObj.fetchLocalSchTasks();
            // workStatus is added beside the discovered data on the returned object. A null result
            // from fetchLocalSchTasks makes this put throw, which lands in the catch block and
            // yields an error record.
            response.put("workStatus",true);

        }
        catch(Exception exception){
            // Switching back to outputJson keeps a null or partly built action result out of the
            // error record.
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
            // This is reached after the catch block returns as well, so the task always receives
            // exactly one of the two objects.
            resource.setOutputJson(response);
        }

    }

    @Override
    public TaskResultDO buildResultForPostRequest(JSONObject resultObject, JSONObject tempObject) {
        return AppgatewayTaskExecutor.super.buildResultForPostRequest(resultObject, tempObject);
    }
}
