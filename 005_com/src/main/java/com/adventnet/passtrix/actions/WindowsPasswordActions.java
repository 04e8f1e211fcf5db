/*
 * Forwards standalone Windows password actions that all use one JSON object given at construction,
 * sending them to WindowsResetUtil and WindowsDiscoveryUtil. Each action reports failure in its
 * own way. A failed sync check counts as out of sync, a failed password reset throws, the local
 * service and task resets return an error JSON, and account discovery throws when its output lacks
 * an account column.
 */
package com.adventnet.passtrix.actions;

import com.adventnet.passtrix.remote.windows.WindowsDiscoveryUtil;
import com.adventnet.passtrix.remote.windows.WindowsResetUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WindowsPasswordActions {

	private static final Logger LOGGER = Logger.getLogger(WindowsPasswordActions.class.getName());
	private final JSONObject windowsActionData;

	public WindowsPasswordActions(JSONObject windowsActionData) {
		this.windowsActionData = windowsActionData;
	}

	// An out-of-sync result (2) is reported as status 3
	public int isPasswordInSync() {
		// With verifyPasswordWindows returning only 1 or 2, callers see 1 or 3.
		int syncStatus = verifyPasswordWindows(windowsActionData);
		if (syncStatus == 2) {
			syncStatus = 3;
		}
		return syncStatus;
	}

	public boolean resetPassword() {
		return changeRemotePassword(windowsActionData);
	}
	
	public JSONObject resetLocalserviceAccount(){
		return resetLocalServiceAccount(windowsActionData);
	}
	
	public JSONObject resetLocalSchTasks(){
		return resetLocalSchTasks(windowsActionData);
	}
	
	public JSONObject fetchLocalSchTasks()
	{
		return WindowsDiscoveryUtil.fetchLocalScheduleTasks(windowsActionData);
	}
	
	// 1: in sync, 2: out of sync or verification failed
	private int verifyPasswordWindows(JSONObject windowsActionData) {
		LOGGER.log(Level.FINEST, "entering verify password for windows through appgateway");
		JSONObject postVerifyData;
		try {
			postVerifyData = WindowsResetUtil.verifyIsSync(windowsActionData);
			boolean isSync = postVerifyData.optBoolean("isPasswordSync");
			if (isSync) {
				return 1;
			}
		} catch (Exception ex) {
			// Logged only at FINEST, then treated as out of sync, so a check that throws is
			// reported the same as a mismatch.
			LOGGER.log(Level.FINEST, "Exception occurred in verify password for windows through appgateway" + ex.getMessage());
		}
		LOGGER.log(Level.FINEST, "returning from verify password for windows through appgateway");
		return 2;
	}

	private boolean changeRemotePassword(JSONObject windowsActionData) {
		LOGGER.log(Level.FINEST, "entering reset password for windows through appgateway");
		JSONObject result = WindowsResetUtil.changeRemotePassword(windowsActionData);
		// getBoolean throws if isResetDone is missing; a false value throws a RuntimeException
		// with the util's errorMessage, or with an empty message when none is given.
		if (result.getBoolean("isResetDone")) {
			return true;
		} else {
			throw new RuntimeException(result.optString("errorMessage"));
		}
	}
	
	private JSONObject resetLocalServiceAccount(JSONObject windowsActionData) {
		JSONObject result = new JSONObject();	
		try {
			result = WindowsResetUtil.resetLocalServiceAccount(windowsActionData);
		}catch (Exception ex) {
			// Reached only when the util throws, so the result holds just the three error keys,
			// with errorData set to the exception's stack trace array.
			result.put("isErrorOrException", true);
			result.put("EXCEPTION_NAME", ex.getMessage());
			result.put("errorData", ex.getStackTrace());
		}
		return result;
	}
	
	private JSONObject resetLocalSchTasks(JSONObject windowsActionData) {
		JSONObject result = new JSONObject();	
		try {
			result = WindowsResetUtil.resetLocalSchTasks(windowsActionData);
		}catch (Exception ex) {
			result.put("isErrorOrException", true);
			result.put("EXCEPTION_NAME", ex.getMessage());
			result.put("errorData", ex.getStackTrace());
		}
		return result;
	}

	public JSONObject discoverAccounts(JSONObject inputData) throws Exception 
	{	
		String resultStr = WindowsDiscoveryUtil.discoverAccounts(inputData);
		JSONObject result = new JSONObject();
		// Success needs non-null output containing "ACCOUNT_NAME"; otherwise the raw output, or
		// null, becomes the exception message.
		if(resultStr != null && resultStr.contains("ACCOUNT_NAME"))
		{
			result.put("resultStr", resultStr);
			return result;
		}			
		throw new Exception(resultStr);
	}
	
	public JSONObject discoverLocalServiceAccounts(JSONObject inputData) 
	{	
		// The list is stored as returned, and any exception from discovery propagates to the
		// caller.
		ArrayList serviceList = WindowsDiscoveryUtil.discoverLocalServiceAccounts(inputData);
		JSONObject result = new JSONObject();
		result.put("serviceList",serviceList);
		return result;
	}
}
