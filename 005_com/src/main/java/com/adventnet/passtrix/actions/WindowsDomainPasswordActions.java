/*
 * Forwards Windows domain password actions that all use one JSON object given at construction.
 * Verification, password change and the resets of service accounts, app pools, scheduled tasks and
 * IIS web config go to WindowsDomainResetUtils. The fetch methods call WindowsDomainDiscoveryUtils
 * directly. Each private wrapper logs a failure twice, the message at INFO and the full stack at
 * FINEST, then throws a new plain Exception holding only that message.
 */
package com.adventnet.passtrix.actions;

import com.adventnet.passtrix.remote.windows.ProcessCommandUtil;
import com.adventnet.passtrix.remote.windowsdomain.WindowsDomainDiscoveryUtils;
import com.adventnet.passtrix.remote.windowsdomain.WindowsDomainResetUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WindowsDomainPasswordActions {
	
	private static final Logger LOGGER = Logger.getLogger(WindowsDomainPasswordActions.class.getName());
	private final JSONObject windowsDomainActionData;
	
	public WindowsDomainPasswordActions( JSONObject windowsDomainActionData) {
		this.windowsDomainActionData = windowsDomainActionData;
	}
	
	/**
	 * Returns 1 or 2 as mapped by verifyPasswordWindowsDomain, and throws when the check itself
	 * fails.
	 */
	public int isPasswordInSync() throws Exception{
		return verifyPasswordWindowsDomain(windowsDomainActionData);
	}
	
	/**
	 * The util's result JSON is returned unchanged and is not inspected here.
	 */
	public JSONObject changePassword() throws Exception{
		return changeRemotePassword(windowsDomainActionData);
	}
	
	public JSONObject resetServiceAccount() throws Exception{
		return resetServiceAccount(windowsDomainActionData);
	}
	
	public JSONObject resetAppPoolAccount() throws Exception{
		return resetAppPoolAccount(windowsDomainActionData);
	}
	
	public JSONObject resetSchTasks() throws Exception{
		return resetSchTasks(windowsDomainActionData);
	}
	
	public JSONObject resetIISWebConfig() throws Exception{
		return resetIISWebConfig(windowsDomainActionData);
	}
	
	/**
	 * Unlike the reset actions, fetch calls get no logging or rewrapping here, so exceptions from
	 * the discovery util propagate as they are.
	 */
	public JSONObject fetchAppPoolAccounts(){
		return WindowsDomainDiscoveryUtils.fetchAppPoolAccounts(windowsDomainActionData);
	}
	
	public JSONObject fetchServiceAccounts(){
		return WindowsDomainDiscoveryUtils.fetchServiceAccounts(windowsDomainActionData);
	}
	
	public JSONObject fetchScheduledTasks() throws Exception{
		return WindowsDomainDiscoveryUtils.fetchScheduledTasks(windowsDomainActionData);
	}
	
	public JSONObject fetchIISWebConfig() throws Exception{
		return WindowsDomainDiscoveryUtils.fetchIISWebConfig(windowsDomainActionData);
	}

	
	// 1: in sync, 2: out of sync
	private int verifyPasswordWindowsDomain(JSONObject windowsDomainActionData) throws Exception{
		try {
			JSONObject result = WindowsDomainResetUtils.verifyIsSync(windowsDomainActionData);
			// optBoolean gives false when the key is absent, so a result without isPasswordSync
			// counts as out of sync and returns 2.
			if(!result.optBoolean("isPasswordSync")){
				return 2;
			}
			return 1;

		} catch (Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			String message = exception.getMessage();
			// The original exception type, cause and stack are lost to the caller and survive only
			// in the FINEST log entry.
			throw new Exception(message);
		}
	}
	
	private JSONObject changeRemotePassword(JSONObject windowsDomainActionData) throws Exception {
		JSONObject resultJson = new JSONObject();
		boolean isResetDone = false;

		try {
			// Whatever the util returns, including a result reporting failure, is passed through
			// without checks.
			resultJson = WindowsDomainResetUtils.changeRemotePasswordWindowsDomain(windowsDomainActionData);
			return resultJson;

		} catch (Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			String message = exception.getMessage();
			throw new Exception(message);
		}
	}
	
	private JSONObject resetServiceAccount(JSONObject windowsDomainActionData) throws Exception {
		JSONObject resultJson = null;
		try{
			resultJson = WindowsDomainResetUtils.resetServiceAccountPassword(windowsDomainActionData);
			return resultJson;
		} catch (Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			String message = exception.getMessage();
			throw new Exception(message);
		}	
	}
	
	private JSONObject resetAppPoolAccount(JSONObject windowsDomainActionData) throws Exception {
		JSONObject resultJson = null;
		try{
			resultJson = WindowsDomainResetUtils.resetAppPoolAccountPassword(windowsDomainActionData);
			return resultJson;
		} catch (Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			String message = exception.getMessage();
			throw new Exception(message);
		}	
	}
	
	private JSONObject resetSchTasks(JSONObject windowsDomainActionData) throws Exception {
		JSONObject resultJson = null;
		try{
			// The .NET version is checked on every call before the reset runs, and a failure there
			// is wrapped the same way as a reset failure.
			resultJson = WindowsDomainResetUtils.resetSchTasks(windowsDomainActionData,ProcessCommandUtil.checkDotNetVersion());
			return resultJson;
		} catch (Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			String message = exception.getMessage();
			throw new Exception(message);
		}	
	}
	
	private JSONObject resetIISWebConfig(JSONObject windowsDomainActionData) throws Exception {
		JSONObject resultJson = null;
		try{
			resultJson = WindowsDomainResetUtils.resetIISWebConfig(windowsDomainActionData);
			return resultJson;
		} catch (Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(), exception);
			String message = exception.getMessage();
			throw new Exception(message);
		}	
	}
}
