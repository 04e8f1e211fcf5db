/*
 * Changes or checks an account password on an AS400 host, driven by string fields in a JSON
 * object. An instance holds one action-data object and hands it to the two static methods, then
 * turns their JSON results into a boolean or a 1/2 status code. Each static method uses
 * SecureAS400 when "isSecureConnect" is the string "true" and plain AS400 otherwise. It makes one
 * call against "dnsName" and then disconnects. Any failure, including a missing key, is logged and
 * rethrown as RuntimeException.
 */
package com.adventnet.passtrix.actions;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.SecureAS400;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AS400PasswordActions {
	
    private static final Logger LOGGER = Logger.getLogger(AS400PasswordActions.class.getName());

	private final JSONObject as400ActionData;
	
	public AS400PasswordActions(final JSONObject as400ActionData) {
		this.as400ActionData = as400ActionData;
	}

	public boolean changePassword() {
		
		final JSONObject resetResult = resetPasswordForAS400(this.as400ActionData);
		
		// resetPasswordForAS400 puts "isResetDone" only on success and throws on any failure, so
		// this getBoolean only ever reads true.
		return resetResult.getBoolean("isResetDone");
	}
	
	public int verifyPassword() {

		final JSONObject verifyResult = verifyPasswordForAS400(this.as400ActionData);
			
		// Maps the sign-on check to a status code: 1 when the stored old password still signs on,
		// 2 when it does not.
		return verifyResult.getBoolean("isAccountSync") ? 1 : 2;
			}

	
	public static JSONObject verifyPasswordForAS400(final JSONObject json) {

		final JSONObject retJson = new JSONObject();
		boolean isSync = false;
		try {
			// Only the exact string "true" selects the secured connection; "TRUE" or any other
			// value falls through to the plain one.
			if ("true".equals(json.getString("isSecureConnect"))) {
				final SecureAS400 as400 = new SecureAS400(json.getString("dnsName"));

				// validateSignon checks the credentials without changing them, so "oldPassword" is
				// the password being verified here.
				isSync = as400.validateSignon(json.getString("accountName"), json.getString("oldPassword"));
				as400.disconnectAllServices();
			} else {
				final AS400 as400 = new AS400(json.getString("dnsName"));
				isSync = as400.validateSignon(json.getString("accountName"), json.getString("oldPassword"));
				as400.disconnectAllServices();
			}
			
			retJson.put("isAccountSync", isSync);

		} catch (final Exception e) {
			LOGGER.log(Level.INFO, "exception occured in AS400 reset " + e);
			isSync = false;
			throw new RuntimeException(e);
		}

		return retJson;

	}

	public static JSONObject resetPasswordForAS400(JSONObject json) {

		final JSONObject userJson = new JSONObject();
		boolean isResetDone = false;
		try {
			if ("true".equals(json.getString("isSecureConnect"))) {
				final SecureAS400 as400 = new SecureAS400(json.getString("dnsName"));
				// The user id must be set before changePassword, which authenticates with the old
				// password while setting the new one.
				as400.setUserId(json.getString("accountName"));
				as400.changePassword(json.getString("oldPassword"), json.getString("newPassword"));
				as400.disconnectAllServices();
			} else {
				final AS400 as400 = new AS400(json.getString("dnsName"));
				as400.setUserId(json.getString("accountName"));
				as400.changePassword(json.getString("oldPassword"), json.getString("newPassword"));
				as400.disconnectAllServices();
			}
			
			isResetDone = true;
			userJson.put("isResetDone", isResetDone);

		} catch (Exception e) {
			LOGGER.log(Level.INFO, "exception occured in AS400 reset " + e);
			isResetDone = false;
			throw new RuntimeException(e);
		}

		return userJson;

	}

}
