/*
 * Discovers service accounts on a Windows host. execute creates WindowsPasswordActions from the
 * input JSON, and the object returned by discoverLocalServiceAccounts becomes the entire output,
 * tagged with workStatus true. If anything throws, the task's original output object instead gets
 * workStatus false, isErrorOrException true, the exception message and stack trace. The finally
 * block hands whichever object resulted to setOutputJson.
 */
package com.adventnet.passtrix.spi.windows;

import com.adventnet.passtrix.actions.WindowsPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;
import com.adventnet.taskexecutor.model.TaskResultDO;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LocalServiceAccountDiscovery implements AppgatewayTaskExecutor {

    private static final Logger LOGGER = Logger.getLogger(LocalServiceAccountDiscovery.class.getName());

    @Override
    public String taskTypeName() {
        return "LocalServiceAccountDiscoveryWindows";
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
            // The request JSON goes both to the constructor and to the method. Any fields
            // previously on outputJson are dropped on success because the returned object replaces
            // it.
            response = actionObj.discoverLocalServiceAccounts(requestData);
            // If discoverLocalServiceAccounts returns null, this put throws and the catch block
            // builds the error record instead.
            response.put("workStatus",true);

        }
        catch(Exception exception){
            // The error fields are written to the task's original output object, not to any object
            // the action returned.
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
            // This still runs after the catch block returns, so setOutputJson sees the error
            // record on failure and the discovery result otherwise.
            resource.setOutputJson(response);
        }

    }

    @Override
    public TaskResultDO buildResultForPostRequest(JSONObject resultObject, JSONObject tempObject) {
        return AppgatewayTaskExecutor.super.buildResultForPostRequest(resultObject, tempObject);
    }
}
