/*
 * Runs a password reset for a custom CLI target: the request comes from the task's input JSON,
 * CustomCliPasswordActions does the change, and the outcome is written to the task's output JSON.
 */
package com.adventnet.passtrix.spi.customCli;

import com.adventnet.passtrix.actions.CustomCliPasswordActions;
import com.adventnet.passtrix.utils.ssh.SshCliInstance;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordResetCustomCli implements AppgatewayTaskExecutor {
    private static final Logger LOGGER = Logger.getLogger(PasswordResetCustomCli.class.getName());

    @Override
    public boolean preProcessData(AgRunnerTaskData resource) {
        return false;
    }

    @Override
    public void execute(AgRunnerTaskData resource) {
        LOGGER.log(Level.FINEST, "executing password reset for customCLI");
        JSONObject requestJson = resource.inputJson();
        JSONObject responseJson = resource.outputJson();
        // This is a static field, so setting it affects every user of SshCliInstance in the
        // process; it is set before the action is built, and nothing in this class resets it.
        SshCliInstance.isInvokedFromAG = true;
        boolean resetStatus = false;
        boolean isError = false;
        try {
            CustomCliPasswordActions actionObj = new CustomCliPasswordActions(requestJson);
            resetStatus = actionObj.changePassword();
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, exception.getMessage());
            LOGGER.log(Level.FINEST, exception.getMessage(), exception);
            isError = true;
            // Carries the exception message; org.json removes the key instead when the message is
            // null.
            responseJson.put("EXCEPTION_NAME", exception.getMessage());
            responseJson.put("errorData", exception.getStackTrace());
        } finally {
            // Runs on every path, so both keys are always present; an exception leaves resetStatus
            // false with isErrorOrException true.
            responseJson.put("isErrorOrException", isError);
            responseJson.put("resetStatus", resetStatus);
        }

    }

    @Override
    public String taskTypeName() {
        return "PasswordResetCustomCli";
    }

    @Override
    public Integer taskTypeGroup() {
        return 3;
    }
}
