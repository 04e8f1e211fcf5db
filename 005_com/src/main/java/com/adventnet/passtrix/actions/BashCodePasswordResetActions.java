/*
 * Runs a script from the action data inside a BeanShell interpreter to reset or verify an account
 * password. Both static methods bind the same inputs: resetMap, resourceId, accountId, the new
 * password as "changepassword", and an "outofsync" flag. They then evaluate "bshCode" and read
 * string variables that the script must set. Reset reads ISRESETDONE and verify reads ISSYNC. Only
 * the exact value "TRUE" counts as success; otherwise the script's RESULT becomes "errorMessage".
 * An exception thrown by the script surfaces as a RuntimeException carrying its message.
 */
package com.adventnet.passtrix.actions;

import bsh.Interpreter;
import bsh.TargetError;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BashCodePasswordResetActions {

	private static final Logger LOGGER = Logger.getLogger(BashCodePasswordResetActions.class.getName());

	private final JSONObject bashCodeActionData;

	public BashCodePasswordResetActions(final JSONObject bashCodeActionData) {
		this.bashCodeActionData = bashCodeActionData;
	}

	public boolean changePassword() {
		
		final JSONObject resetResult = resetPasswordWithBashCode(this.bashCodeActionData);
		
		return resetResult.getBoolean("isResetDone");
	}
	
	public int verifyPassword() {

        final JSONObject verifyResult = verifyPasswordWithBashCode(this.bashCodeActionData);
		
		// 1 when the script reported the account in sync, 2 for any other outcome it reported
		// normally.
		return verifyResult.getBoolean("isAccountSync") ? 1 : 2;
			}
	
	public static JSONObject resetPasswordWithBashCode(final JSONObject actionData) {

		final JSONObject retJson = new JSONObject();
		final Long resourceId = actionData.getLong("resourceId");
		final Long accountId = actionData.getLong("accountId");
		final String newPassword = actionData.getString("newPassword");
		final String bshCode = actionData.getString("bshCode");
		final String osType = actionData.getString("osType");
		final JSONObject resetMap = actionData.getJSONObject("resetMap");
		boolean isResetDone = false;
		String errorMessage = "";
		try {
			boolean outofsync = false;
			// A fresh interpreter on every call keeps variables from one script run out of the
			// next.
			Interpreter inter = new Interpreter();
			inter.set("resetMap", resetMap);
			inter.set("resourceId", resourceId);
			inter.set("accountId", accountId);
			inter.set("changepassword", newPassword);
			// outofsync is false here and true in verifyPasswordWithBashCode, so one shared script
			// can tell a reset run from a verify run.
			inter.set("outofsync", outofsync);
			LOGGER.log(Level.FINEST, "Going to invoke bsh script for the ostype {0}" + osType);
			inter.eval(bshCode);
			// The casts expect the script to set these variables as strings; a value of another
			// type fails the cast and lands in the generic catch below.
			final String result = (String) inter.get("RESULT");
			final String isReset = (String) inter.get("ISRESETDONE");
			// The comparison is case-sensitive: a script that sets ISRESETDONE to "True" leaves
			// isResetDone false, and its RESULT is returned as errorMessage.
			if (isReset != null && isReset.equals("TRUE")) {
				isResetDone = true;
			} else {
				errorMessage = result;
			}

			retJson.put("isResetDone", isResetDone);
		} catch (TargetError err) {
			if (err.getTarget() != null) {
				final String message = err.getTarget().getMessage();
				LOGGER.log(Level.SEVERE, message);
				throw new RuntimeException(message);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, ex.getMessage());
			LOGGER.log(Level.FINEST, ex.getMessage(), ex);
			// Only the message is kept in the rethrown exception; the full stack is logged at
			// FINEST just above.
			throw new RuntimeException(ex.getMessage());
		}
		retJson.put("errorMessage", errorMessage);
		return retJson;

	}

	public static JSONObject verifyPasswordWithBashCode(final JSONObject actionData) {

	  final JSONObject retJson = new JSONObject();
      final Long resourceId = actionData.getLong("resourceId");
      final Long accountId = actionData.getLong("accountId");
      // The verify run still reads "newPassword" and binds it as "changepassword"; the script
      // decides which password it checks.
      final String newPassword = actionData.getString("newPassword");
      final String bshCode = actionData.getString("bshCode");
      final String osType = actionData.getString("osType");
      final JSONObject resetMap = actionData.getJSONObject("resetMap");
      
		boolean isAccountSync = false;
		String errorMessage = "";
		try {
			boolean outofsync = true;
			Interpreter inter = new Interpreter();
			inter.set("resetMap", resetMap);
			inter.set("resourceId", resourceId);
			inter.set("accountId", accountId);
			inter.set("changepassword", newPassword);
			inter.set("outofsync", outofsync);
			LOGGER.log(Level.FINEST, "Going to invoke bsh script for the ostype {0}" + osType);
			inter.eval(bshCode);
			final String result = (String) inter.get("RESULT");
			// Verify reads ISSYNC rather than ISRESETDONE, so the script must set the variable
			// that matches the outofsync flag it was given.
			final String isReset = (String) inter.get("ISSYNC");
			if (isReset != null && isReset.equals("TRUE")) {
				isAccountSync = true;
			} else {
				errorMessage = result;
			}
			retJson.put("isAccountSync", isAccountSync);
		} catch (TargetError err) {
			if (err.getTarget() != null) {
				final String message = err.getTarget().getMessage();
				LOGGER.log(Level.INFO, message);
				throw new RuntimeException(message);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, ex.getMessage());
			LOGGER.log(Level.FINEST, ex.getMessage(), ex);
			throw new RuntimeException(ex.getMessage());
		}
		retJson.put("errorMessage", errorMessage);
		return retJson;

	}
}
