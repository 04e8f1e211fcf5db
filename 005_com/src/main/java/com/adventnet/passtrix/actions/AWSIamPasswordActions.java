/*
 * Sets a new console password for an IAM user through the AWS Identity and Access Management API,
 * using the access key pair carried in the JSON action data. The instance method passes its stored
 * data to the static method and reads back the "isResetDone" flag. Only a successful
 * UpdateLoginProfile call returns a result; any service or client error is logged and rethrown as
 * RuntimeException.
 */
package com.adventnet.passtrix.actions;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClient;
import com.amazonaws.services.identitymanagement.model.UpdateLoginProfileRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AWSIamPasswordActions {
	
    private static final Logger LOGGER = Logger.getLogger(AWSIamPasswordActions.class.getName());

	private final JSONObject awsIamActionData;
	
	public AWSIamPasswordActions(final JSONObject awsIamActionData) {
		this.awsIamActionData = awsIamActionData;
	}

	public boolean changePassword() {
		
		final JSONObject resetResult = changeRemotePasswordForAwsIam(this.awsIamActionData);
		
		return resetResult.getBoolean("isResetDone");

	}
	
	public static JSONObject changeRemotePasswordForAwsIam(JSONObject json) {

		final JSONObject retJson = new JSONObject();
		// A missing key makes getString throw here, before the try block, so that error reaches
		// the caller without the log line below.
		final AWSCredentials credentials = new BasicAWSCredentials(json.getString("accessKey"),
				json.getString("secretKey"));
		final AmazonIdentityManagementClient amazonImClient = new AmazonIdentityManagementClient(credentials);
		final UpdateLoginProfileRequest loginRequest = new UpdateLoginProfileRequest();
		loginRequest.setUserName(json.getString("accountName"));
		// UpdateLoginProfile replaces the password of an existing login profile for "accountName";
		// it does not create a profile.
		loginRequest.setPassword(json.getString("newPassword"));
		try {
			amazonImClient.updateLoginProfile(loginRequest);
			retJson.put("isResetDone", true);
		} catch (Exception e) {
			retJson.put("isResetDone", false);
			LOGGER.log(Level.INFO, "Exception occured during password reset for AWSIam " + e.getMessage());
			throw new RuntimeException(e);
		}

		return retJson;

	}


}
