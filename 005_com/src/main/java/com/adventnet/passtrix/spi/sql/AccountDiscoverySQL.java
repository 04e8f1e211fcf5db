/*
 * Runs SQL account discovery as a gateway task. execute builds an SQLPasswordActions from the
 * task's input JSON and uses the JSON it returns as the whole task output. On any exception, the
 * task's own output object is filled with failure fields instead. Either way, the finally block
 * stores the chosen object with setOutputJson.
 */
package com.adventnet.passtrix.spi.sql;

import com.adventnet.passtrix.actions.SQLPasswordActions;
import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;
import com.adventnet.taskexecutor.model.TaskResultDO;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AccountDiscoverySQL implements AppgatewayTaskExecutor {
    private static final Logger LOGGER = Logger.getLogger(AccountDiscoverySQL.class.getName());

    @Override
    public String taskTypeName() {
        return "AccountDiscoverySql";
    }

    @Override
    public Integer taskTypeGroup() {
        // Every discovery executor in this package set uses group 1, verify executors use 2 and
        // reset executors use 3.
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
        try {
            SQLPasswordActions actionObj = new SQLPasswordActions(requestData);
            // The returned object replaces the output rather than being merged into it, so fields
            // already on outputJson are not carried into a successful result.
            response = actionObj.discoverAccountsforSQL();
        } catch (Exception exception) {
            // Re-reading the task's own output object keeps the error fields off anything the
            // action may have built before it failed.
            response = resource.outputJson();
            response.put("workStatus",false);
            response.put("EXCEPTION_NAME",exception.getMessage());
            response.put("errorData",exception.getStackTrace());
            response.put("isErrorOrException",true);
            LOGGER.log(Level.INFO, exception.getMessage());
            LOGGER.log(Level.FINEST, exception.getMessage(), exception);
            return;
        } finally {
            // This runs on both paths, including after the return in the catch block, so
            // setOutputJson always receives either the discovery result or the error record.
            resource.setOutputJson(response);
        }
    }

    @Override
    public TaskResultDO buildResultForPostRequest(JSONObject resultObject, JSONObject tempObject) {
        return AppgatewayTaskExecutor.super.buildResultForPostRequest(resultObject, tempObject);
    }
}
