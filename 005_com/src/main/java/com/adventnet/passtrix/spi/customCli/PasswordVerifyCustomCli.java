/*
 * Runs a password-sync check for a custom CLI target: CustomCliPasswordActions reads the request
 * from the task's input JSON, and its sync status is copied, along with an error flag, into the
 * task's output JSON.
 */
package com.adventnet.passtrix.spi.customCli;

import com.adventnet.passtrix.actions.CustomCliPasswordActions;
import com.adventnet.passtrix.utils.ssh.SshCliInstance;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordVerifyCustomCli implements AppgatewayTaskExecutor {
    private static final Logger LOGGER = Logger.getLogger(PasswordVerifyCustomCli.class.getName());

    @Override
    public boolean preProcessData(AgRunnerTaskData resource) {
        return false;
    }

    @Override
    public void execute(AgRunnerTaskData resource) {
        LOGGER.log(Level.FINEST, "executing password verify of custom CLI");
        JSONObject requestJson = resource.inputJson();
        JSONObject responseJson = resource.outputJson();
        // Set before the action is built, matching the reset executor; the static field stays true
        // afterwards.
        SshCliInstance.isInvokedFromAG = true;
        // This starting value is kept when construction or isPasswordInSync throws, so readers
        // must check isErrorOrException to tell a thrown failure from a returned status.
        int syncStatus = 2;
        boolean isError = false;
        try {
            CustomCliPasswordActions actionObj = new CustomCliPasswordActions(requestJson);
            syncStatus = actionObj.isPasswordInSync();
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, exception.getMessage());
            LOGGER.log(Level.FINEST, exception.getMessage(), exception);
            isError = true;
            responseJson.put("EXCEPTION_NAME", exception.getMessage());
            responseJson.put("errorData", exception.getStackTrace());
        } finally {
            // Both keys are written on every path, including after a caught exception.
            responseJson.put("isErrorOrException", isError);
            responseJson.put("syncStatus", syncStatus);
        }
    }

    @Override
    public String taskTypeName() {
        return "PasswordVerifyCustomCli";
    }

    @Override
    public Integer taskTypeGroup() {
        return 2;
    }
}
