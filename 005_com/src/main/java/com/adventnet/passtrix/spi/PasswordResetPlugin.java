/*
 * Runs a password change for a plugin resource type as a gateway task and records the outcome in
 * the task's output JSON. PluginPasswordActions performs the change. This class only maps its
 * result or failure onto the response fields.
 */
package com.adventnet.passtrix.spi;

import com.adventnet.passtrix.actions.PluginPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordResetPlugin implements AppgatewayTaskExecutor {
    private static final Logger LOGGER = Logger.getLogger(PasswordResetPlugin.class.getName());

    @Override
    public void execute(AgRunnerTaskData resource) {
        LOGGER.log(Level.FINEST, "Executing Password reset plugin...");
        JSONObject requestData = resource.inputJson();
        JSONObject response = resource.outputJson();
        boolean isResetDone = false;
        boolean isError = false;
        try {
            PluginPasswordActions actionObj = new PluginPasswordActions(requestData);
            isResetDone = actionObj.changePassword();
            if (!isResetDone) {
                // errorMesaage is a static field shared across all instances, and it is read just
                // after changePassword returns.
                response.put("EXCEPTION_NAME", PluginPasswordActions.errorMesaage);
                isError = true;
            }
        } catch (Exception exception) { 
            LOGGER.log(Level.SEVERE, "exception occurred while executing password reset plugin... "+exception);
            isError = true;
            response.put("EXCEPTION_NAME", exception.getMessage());
            response.put("errorData", exception.toString());
        } finally {
            response.put("isErrorOrException", isError);
            response.put("isResetDone", isResetDone);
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
        return "resetPluginPasswordReset";
    }

}
