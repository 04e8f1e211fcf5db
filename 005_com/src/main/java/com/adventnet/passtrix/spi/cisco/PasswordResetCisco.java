/*
 * Resets a Cisco device password for an app-gateway task through BashCodePasswordResetActions, the
 * same action class the ALOM reset uses. execute feeds the task's input JSON to it, calls
 * changePassword, and writes isResetDone and isErrorOrException to the output JSON; on an
 * exception it also stores the message and stack trace. The type name and group distinguish it
 * from the ALOM executor.
 */
package com.adventnet.passtrix.spi.cisco;

import com.adventnet.passtrix.actions.BashCodePasswordResetActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordResetCisco implements AppgatewayTaskExecutor {
    
    private static final Logger LOGGER = Logger.getLogger(PasswordResetCisco.class.getName());
    
    public void execute(AgRunnerTaskData resource) {
        LOGGER.log(Level.INFO, "came inside executable segments method");
        final JSONObject requestData = resource.inputJson();
        final JSONObject response = resource.outputJson();
        boolean isresetDone=false;
        boolean  isError    = false;
        try
        {
            final BashCodePasswordResetActions bashCodePasswordResetActions=new BashCodePasswordResetActions(requestData);
            isresetDone=bashCodePasswordResetActions.changePassword();
            
        }
        catch(final Exception exception)
        {
            LOGGER.log(Level.INFO, "executable segments for password reset Cisco failed!");
            LOGGER.log(Level.INFO, exception.getMessage());
            LOGGER.log(Level.FINEST, exception.getMessage(), exception);
            isError = true; 
            // Set here and again in finally with the same value; the finally write is the one that
            // also covers the success path.
            response.put(
                    "isErrorOrException", isError);
            response.put("EXCEPTION_NAME",
                    exception.getMessage());
            response.put("errorData",
                    exception.getStackTrace());
        }
        finally
        {
            response.put("isErrorOrException", isError);
            response.put("isResetDone",isresetDone);
        }
        

    
    }

    
    public boolean preProcessData(AgRunnerTaskData resource) {
        return false;
    }

    
    public Integer taskTypeGroup() {
        // Group 3, as returned by every reset executor shown.
        return 3;
    }

    
    public String taskTypeName() {
        return "CisoPasswordReset";
    }

}
