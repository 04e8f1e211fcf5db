/*
 * Changes and checks a Salesforce user's password over HTTP, using a JSON object of connection
 * settings. Each path starts with initConnection, which posts an OAuth password grant to dnsName
 * plus connectionUrl and reports the outcome under isSync. A successful grant also stores the
 * access token, instance URL and user id in instance fields. resetRemotePassword reads those
 * fields for its follow-up POST of the new password, so the token request must run first on the
 * same instance.
 */
package com.adventnet.passtrix.actions;

import com.adventnet.passtrix.utils.ConnectionUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.ParserConfiguration;

public class SalesForcePasswordActions {

	private static final Logger LOGGER = Logger.getLogger(SalesForcePasswordActions.class.getName());
	/**
	 * Settings read by changePassword and verifyPassword; isDeviceAvailable and the two remote
	 * methods take their own JSON argument instead.
	 */
	private final JSONObject salesForceActionData;

	/**
	 * These three are set only by a successful token reply in initConnection and are never
	 * cleared, so after a later failed request they keep the earlier values; resetRemotePassword
	 * also checks isSync.
	 */
	private String accessToken=null;
	private String id=null;
	private String instanceUrl=null;

	public SalesForcePasswordActions(JSONObject salesForceActionData) {

		this.salesForceActionData = salesForceActionData;
	}


	/**
	 * Returns isResetDone when no non-empty errorMessage came back; an exception inside the reset
	 * POST leaves no errorMessage, so that case returns false instead of throwing.
	 */
	public boolean changePassword() {
		JSONObject salesForceResetJSON = resetRemotePassword(salesForceActionData);

		if(salesForceResetJSON.has("errorMessage") && !"".equals(salesForceResetJSON.getString("errorMessage"))) {
			throw new RuntimeException(salesForceResetJSON.getString("errorMessage"));
		}

		return salesForceResetJSON.getBoolean("isResetDone");
	}

	/**
	 * errorMessage (exception text from initConnection) is checked before connection_errorMsg (the
	 * server's error_description). If the token reply had neither access_token nor error, isSync
	 * is absent and getBoolean throws a JSONException.
	 */
	public int verifyPassword() {

		JSONObject salesForceVerifyJSON = verifyRemotePassword(salesForceActionData);

		if(salesForceVerifyJSON.has("errorMessage") && !"".equals(salesForceVerifyJSON.getString("errorMessage"))) {			
			throw new RuntimeException(salesForceVerifyJSON.getString("errorMessage"));
		}

		if (salesForceVerifyJSON.has("connection_errorMsg") && !"".equals(salesForceVerifyJSON.getString("connection_errorMsg"))){
			throw new RuntimeException(salesForceVerifyJSON.getString("connection_errorMsg"));
		}

		//isSync key is true. If username and password matches. If no match, key returns false.
		//returns 1 when match and 2 when no match
		return salesForceVerifyJSON.getBoolean("isSync") ? 1 : 2;
	}

	/**
	 * Treats only a 200 reply to a HEAD on dnsName as reachable; because redirects are not
	 * followed, a 301 or 302 also gives false. The keys are read before the try, so a missing key
	 * throws to the caller.
	 */
	public boolean isDeviceAvailable(JSONObject salesForceJSON) {		
		String dnsName = salesForceJSON.getString("dnsName");
		String userName = salesForceJSON.getString("userName");
		String userPass = salesForceJSON.getString("userPass");
		String clientId = salesForceJSON.getString("clientId");
		String clientSecret = salesForceJSON.getString("clientSecret");
		JSONArray proxyDetails = salesForceJSON.getJSONArray("proxyDetails");						

		String connectionUrl = dnsName + salesForceJSON.getString("connectionUrl");
		try{
			URL url = new URL(dnsName);
			HttpURLConnection connection = ConnectionUtils.getHTTPURLConnection(url,proxyDetails);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("HEAD");
			connection.setDoOutput(true);
			connection.setConnectTimeout(10000);
			int resCode = connection.getResponseCode();	
			if(resCode != HttpURLConnection.HTTP_OK){
				return false;
			}
		}
		catch(UnknownHostException e) {			
			// When the host does not resolve, reachability falls back to whether a token request
			// succeeds; a successful one also replaces the stored token fields.
			JSONObject discoveryJSON = initConnection(userName,userPass,clientId,clientSecret,connectionUrl,proxyDetails);
			return discoveryJSON.getBoolean("isSync");			
		}catch(SocketTimeoutException e) {
			return true;
		}catch (Exception exception) {
			return false;
		}
		return true;
	}

	//	Verify password is checking whether existing username and password is available in remote machine or not
	public JSONObject verifyRemotePassword(JSONObject salesForceJSON) {		
		String userName = salesForceJSON.getString("userName");
		String userPass = salesForceJSON.getString("userPass");
		String clientId = salesForceJSON.getString("clientId");
		String clientSecret = salesForceJSON.getString("clientSecret");
		JSONArray proxyDetails = salesForceJSON.getJSONArray("proxyDetails");
		String dnsName = salesForceJSON.getString("dnsName");
		String connectionUrl = dnsName + salesForceJSON.getString("connectionUrl");

		return initConnection(userName, userPass, clientId, clientSecret, connectionUrl,proxyDetails);
	}

	//	Reset password is intended to reset password in remote machine
	public JSONObject resetRemotePassword(JSONObject salesForceJSON) {
		JSONObject discoveryJSON = new JSONObject();
		boolean isConnected;
		String errorMessage = "";

		String userName = salesForceJSON.getString("userName");
		String oldPassword = salesForceJSON.getString("userPass");
		String newPassword = salesForceJSON.getString("newPassword");
		String clientId = salesForceJSON.getString("clientId");
		String clientSecret = salesForceJSON.getString("clientSecret");
		String dnsName = salesForceJSON.getString("dnsName");
		String connectionUrl = dnsName + salesForceJSON.getString("connectionUrl");
		JSONArray proxyDetails = salesForceJSON.getJSONArray("proxyDetails");

		// Initiate the connection and pass the old password
		JSONObject discoveryInfo = initConnection(userName, oldPassword, clientId, clientSecret, connectionUrl, proxyDetails);

		// Runs outside the try, so a token reply with neither access_token nor error makes
		// getBoolean throw a JSONException to the caller.
		isConnected = discoveryInfo.getBoolean("isSync");

		try{

			if (isConnected && accessToken != null  && id != null) {			
				BufferedReader reader = null;
				ParserConfiguration parser=new ParserConfiguration();
				JSONObject cred = new JSONObject();

				// Change password
				cred.put("NewPassword", newPassword);
				String reqUrl = instanceUrl + "/services/data/v62.0/sobjects/User/" + id + "/password";

				URL url = new URL(reqUrl);
				HttpsURLConnection connection = ConnectionUtils.getHTTPSURLConnection(url, proxyDetails);
				connection.setRequestProperty("Authorization", "Bearer "+accessToken);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Accept-Charset", "UTF-8");

				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");

				OutputStream wr = connection.getOutputStream();
				wr.write(cred.toString().getBytes("UTF-8"));
				wr.flush();
				wr.close();

				// A status of 400 or above is read as a JSON array of error objects, and the
				// message of the last one is reported; an empty array makes get(-1) throw, ending
				// in the catch with no message.
				if (connection.getResponseCode() >= 400) {
					reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(),"UTF-8"));

					JSONArray jsonArray = new JSONArray(new JSONTokener(reader));
					reader.close();

					JSONObject jsonObject = (JSONObject)jsonArray.get(jsonArray.length()-1);
					errorMessage = (String)jsonObject.get("message");

					discoveryJSON.put("errorMessage", errorMessage);
					discoveryJSON.put("isResetDone", false);
				}
				else {
					LOGGER.log(Level.FINEST, "Password has been changed successfully in remote - Salesforce");
					discoveryJSON.put("isResetDone", true);
				}		
			} else {
				// Prefers the server's error_description, then initConnection's exception text,
				// else an empty string, which changePassword does not treat as an error.
				discoveryJSON.put("errorMessage", discoveryInfo.optString("connection_errorMsg", discoveryInfo.optString("errorMessage")));
				discoveryJSON.put("isResetDone", false);
			}
		} catch (Exception exception) {
			// Failures in the password POST or its error parsing are reported only as isResetDone
			// false, without errorMessage.
			LOGGER.log(Level.INFO, "Exception occured while resetting password for salesForce "+exception);
			discoveryJSON.put("isResetDone", false);
		} 
		return discoveryJSON;
	}

	/*
	 * This method is used to connect given 'username' and 'password' of remote Salesforce application.
	 */
	private JSONObject initConnection(String userName, String password, String clientId, String clientSecret, String reqUrl, JSONArray proxyDetails) {
		// Carries isSync, plus connection_errorMsg for an OAuth error or errorMessage for an
		// exception; a reply with neither access_token nor error leaves it empty.
		JSONObject discoveryJSON = new JSONObject();
		String message;
		try {
			LOGGER.log(Level.FINEST, "Going to test configurations : SalesforcePasswordReset");

			BufferedReader reader = null;
			URL url = new URL(reqUrl);

			HttpsURLConnection connection = ConnectionUtils.getHTTPSURLConnection(url, proxyDetails);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Charset", "UTF-8");

			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

			// Each value is URL-encoded so that an & or = in a password cannot split the form
			// fields.
			String query = String.format("grant_type=password&client_id=%s&client_secret=%s&username=%s&password=%s",URLEncoder.encode(clientId,"UTF-8"),URLEncoder.encode(clientSecret,"UTF-8"),URLEncoder.encode(userName,"UTF-8"),URLEncoder.encode(password,"UTF-8"));
			OutputStream wr = connection.getOutputStream();
			wr.write(query.getBytes("UTF-8"));     
			wr.flush();
			wr.close();

			// Error replies are still read, from the error stream, because their JSON body holds
			// the error and error_description.
			if (connection.getResponseCode() >= 400) {
				reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(),"UTF-8"));
			}
			else{
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
			}

			String output = "";
			String line;
			//Response will be in 'JSON' format
			while ((line = reader.readLine()) != null) {
				output = output + line;
			}
			reader.close();

			if (!output.isEmpty()){
				JSONObject jo = new JSONObject(output);	
				if(jo.has("access_token")) {
					accessToken = (String) jo.get("access_token");
					instanceUrl = (String) jo.get("instance_url");
					id = (String) jo.get("id");

					String[] pieces = id.split("/");
					id = pieces[(pieces.length - 1)];

					LOGGER.log(Level.FINEST, "Got accessToken");
					discoveryJSON.put("isSync", true);
				} 
				else if(jo.has("error")) {			
					// error_description is read with get, so an error reply without it throws and
					// ends in the catch as errorMessage.
					message = (String) jo.get("error_description");
					discoveryJSON.put("connection_errorMsg", message);

					LOGGER.log(Level.FINEST, "Error while getting accessToken " + message);//No I18N
					discoveryJSON.put("isSync", false);					
				}	
			}

		} catch (Exception exception) {
			LOGGER.log(Level.INFO, "exception occured while verifying salesforce Password Reset ");
			discoveryJSON.put("errorMessage", exception.toString());
			discoveryJSON.put("isSync", false);
		} 
		return discoveryJSON;
	}
}
