/*
 * Verifies a password for an ALOM task: execute passes the input JSON to
 * LinuxPasswordActions.verifyRemotePasswordForAlom and stores the integer result as syncStatus in
 * the output JSON, together with an isErrorOrException flag and, on failure, the exception message
 * and stack trace.
 */
package com.adventnet.passtrix.spi.alom;

import com.adventnet.passtrix.actions.LinuxPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordVerifyAlom implements AppgatewayTaskExecutor {
    
    private static final Logger LOGGER = Logger.getLogger(PasswordVerifyAlom.class.getName());
    
    public void execute(AgRunnerTaskData resource) {
        final JSONObject requestData = resource.inputJson();
        JSONObject response = resource.outputJson();
        // 2 is what the response reports whenever the verify call throws or is never reached.
        int syncStatus = 2;
        boolean isError = false;
        
        try{
            // The constructor runs on the request first; only the static call's return value
            // reaches syncStatus.
            new LinuxPasswordActions(requestData);
            syncStatus = LinuxPasswordActions.verifyRemotePasswordForAlom(requestData);
        }catch (Exception exception) {
            LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
            isError = true;
            response.put("EXCEPTION_NAME", exception.getMessage());
			response.put("errorData",
					exception.getStackTrace());
        }finally {
            response.put("isErrorOrException", isError);
            response.put("syncStatus", syncStatus);
        }
        
    }
    
    public boolean preProcessData(AgRunnerTaskData resource) {
        return false;
    }

    public Integer taskTypeGroup() {
        return 2;
    }

    public String taskTypeName() {
        return "AlomPasswordVerify";
    }             

}
