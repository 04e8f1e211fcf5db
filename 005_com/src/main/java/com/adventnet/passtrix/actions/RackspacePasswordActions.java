/*
 * Checks and changes an account password on a remote token-issuing HTTP service. openConnection
 * posts the credentials as JSON and, on a 200 or 201 reply, stores the token id in userAuthToken.
 * getUserId sends that token to look up a user and stores the user's id in rackspaceUserId.
 * changeRemotePassword runs those two steps in that order, then posts the caller-supplied JSON
 * body to dnsName/users/<id>. changePassword and verifyPassword wrap the JSON-returning methods
 * and turn a non-empty errorMessage into a RuntimeException. The token and user id are instance
 * fields that each call overwrites, so concurrent calls on one instance share them.
 */
package com.adventnet.passtrix.actions;

import com.adventnet.passtrix.utils.ConnectionUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RackspacePasswordActions
{
    private static final Logger LOGGER = Logger.getLogger(RackspacePasswordActions.class.getName());
    /**
     * Input for changePassword and verifyPassword; each reads its own string keys and a
     * proxyDetails array from it, and a missing key makes getString throw a JSONException.
     */
    private final JSONObject rackspaceActionData;
    /**
     * Token id from the last successful openConnection, sent as X-Auth-Token by getUserId and
     * changeRemotePassword; a numeric id is kept as its decimal text.
     */
    private String userAuthToken ;
    /**
     * Set by getUserId and used to build the password-change URL; a successful change overwrites
     * it with the id echoed in the reply.
     */
    private String rackspaceUserId ;


	
    public RackspacePasswordActions(final JSONObject rackspaceActionData) {
        this.rackspaceActionData = rackspaceActionData;
    }

	
	/**
	 * Runs changeRemotePassword on the constructor data. An empty errorMessage is not treated as a
	 * failure; only a non-empty one is rethrown, otherwise the isResetDone flag is returned.
	 */
	public boolean changePassword(){
		
		  JSONObject resetResult =  changeRemotePassword(this.rackspaceActionData);
			
		  if(resetResult.has("errorMessage")  && ! "".equals(resetResult.getString("errorMessage"))){
			  throw new RuntimeException(resetResult.getString("errorMessage")) ;
		  }
		  
		 return resetResult.getBoolean( "isResetDone");
	}
	
	/**
	 * A failed login comes back from openConnection with the exception text under errorMessage and
	 * is rethrown here; otherwise isSync true maps to 1 and false to 2.
	 */
	public int verifyPassword(){
		
		  JSONObject verifyResult =  verifyRemotePassword(this.rackspaceActionData);
			
		  if(verifyResult.has("errorMessage")  && ! "".equals(verifyResult.getString("errorMessage"))){
			  throw new RuntimeException(verifyResult.getString("errorMessage")) ;
		  }
		  
		  return verifyResult.getBoolean( "isSync") ? 1 : 2;
	}
	
	/**
	 * Probes dnsName with a HEAD request through the configured proxy and does not follow
	 * redirects, so only a 200 reply counts as reachable and a 301 does not. If the host name
	 * cannot be resolved, the result of a credential login against targetUrl is used instead. A
	 * socket timeout counts as available and any other error as unavailable.
	 */
	public boolean isDeviceAvailable(final JSONObject data) {
        String userName = data.getString("userName");
        String userPass = data.getString("userPass");
        String dnsName = data.getString("dnsName");
        JSONArray proxyDetails = data.getJSONArray("proxyDetails");
        String targetUrl = data.getString("targetUrl");
        try {
            if (dnsName.indexOf("http") < 0) {
                dnsName = "http://" + dnsName;
            }
            URL url = new URL(dnsName);
            HttpURLConnection connection = ConnectionUtils.getHTTPURLConnection(url, proxyDetails);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("HEAD");
            connection.setDoOutput(true);

            // Ten seconds, in milliseconds; a timeout lands in the SocketTimeoutException branch,
            // which reports the device as available.
            connection.setConnectTimeout(10 * 1000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

        } catch (UnknownHostException ex) {
            JSONObject resultData = openConnection(userName, userPass, proxyDetails, targetUrl);
            return resultData.getBoolean("isSync");
        } catch (SocketTimeoutException ex) {
            return true;
        } catch (Exception exception) {
            return false;
        }
        return true;
    }

    /**
     * Logs in with userName and userPass via openConnection; a successful call also refreshes
     * userAuthToken as a side effect.
     */
    public JSONObject verifyRemotePassword(final JSONObject data) {
    	
        String userName = data.getString("userName");
        String userPass = data.getString("userPass");
        JSONArray proxyDetails = data.getJSONArray("proxyDetails");
        String targetUrl = data.getString("targetUrl");
        return openConnection(userName, userPass, proxyDetails, targetUrl);
    }

    /**
     * Posts {"auth":{"passwordCredentials":{"username":...,"password":...}}} to targetURL and
     * reads the whole reply body. access.token.id from that body is stored in userAuthToken. Every
     * failure (bad status, unparsable body, missing token, I/O error) is caught and returned as
     * isSync false with the exception text under errorMessage, never thrown.
     */
    public JSONObject openConnection(String userName, String password, JSONArray proxyDetails, String targetURL) {
        JSONObject resultData = new JSONObject();
        try {
            URL url = new URL(targetURL);
            HttpURLConnection conn = ConnectionUtils.getHTTPURLConnection(url, proxyDetails);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject credentials = new JSONObject();
            credentials.put("username", userName);
            credentials.put("password", password);
            String input = new JSONObject().put("auth", new JSONObject().put("passwordCredentials", credentials)).toString();
            OutputStream os = conn.getOutputStream();
            // String.getBytes() here encodes with the platform default charset.
            os.write(input.getBytes());
            os.flush();
            // getResponseCode sends the request if needed and waits for the reply; any code other
            // than 201 or 200 is thrown and then turned into errorMessage by the outer catch.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_CREATED && conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException("Failed : HTTP error code : "
                        + conn.getResponseCode());
            }
            
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    (conn.getInputStream())));
            String output = "";
            String line;
            		
            LOGGER.log(Level.FINER,"Output from Server .... \n");
            while ((line = br.readLine()) != null) {
                output += line;
            }
            LOGGER.log(Level.FINER,"openconnection output received");

            conn.disconnect();
            JSONObject jsonObj = new JSONObject(output);
            JSONObject data = jsonObj.getJSONObject("access").getJSONObject("token");
            // The token id may arrive as a JSON string or as a number; getString throws for a
            // number, so the fallback reads it as a long and stores its decimal text.
            try {
                userAuthToken = data.getString("id");
            } catch (JSONException ex) {
                long rackspaceUsrId = data.getLong("id");
                userAuthToken = Long.toString(rackspaceUsrId);
            }

            resultData.put("isSync", true);
            return resultData;
        } catch (Exception exception) {
           resultData.put("errorMessage", exception.toString());
           resultData.put("isSync", false);
           return resultData;
        }

    }


	/**
	 * Logs in with loginUser and loginPass to get a token, resolves the target user's id from
	 * userIdUrl, and posts the prebuilt JSON body "input" to dnsName/users/<id>. Success is judged
	 * from the reply body, not the HTTP status. loginUser uses optString, so a missing key becomes
	 * an empty string; every other key is required.
	 */
	public JSONObject changeRemotePassword(final JSONObject resetData) 
    {
        JSONObject resultData = new JSONObject();
        
		/*Get Remote Host Details*/
		String userName = resetData.getString("userName");
		String userPass = resetData.getString("userPass");
		JSONArray proxyDetails = resetData.getJSONArray("proxyDetails");
		String targetUrl = resetData.getString("targetUrl");
		
        String newPassword = resetData.getString("newPassword");
        String input = resetData.getString("input");
        String dnsName = resetData.getString("dnsName");
        String userIdUrl = resetData.getString("userIdUrl");  
        String loginUser = resetData.optString("loginUser");
        String loginPass = resetData.getString("loginPass");
        String errorMessage ="";
        
        // openConnection does not throw; a failed login yields isSync false and leads to the
        // isNotConnected branch below.
        boolean isConnected = openConnection(loginUser, loginPass, proxyDetails, targetUrl).getBoolean("isSync");
        
        try {
            if (isConnected) {
               // Has to run after the login because it sends userAuthToken. It swallows its own
               // errors, so on failure rackspaceUserId keeps its earlier value (null on a fresh
               // instance).
               getUserId(userName, userIdUrl);
                String targetURL = dnsName + "/users/" + rackspaceUserId;
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(targetURL);
                post.setHeader("X-Auth-Token", userAuthToken);
                StringEntity jsonInput = new StringEntity(input);
                jsonInput.setContentType("application/json");
                post.setEntity(jsonInput);
                HttpResponse response = client.execute(post);
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line;
                String output = "";
                while ((line = rd.readLine()) != null) {
                    output += line;
                }
                
                LOGGER.log(Level.FINER,"JSON input for change password sent");
                LOGGER.log(Level.FINER,"JSON response for change password :: " + output);

                JSONObject jsonObj = new JSONObject(output);
                // isNull is also true when the key is absent, so any reply without badRequest is
                // treated as success and must carry a user object.
                if(jsonObj.isNull("badRequest") ){
                JSONObject data = jsonObj.getJSONObject("user");
                try {
                    rackspaceUserId = data.getString("id");
                } catch (JSONException ex) {
                    long rackspaceUsrId = data.getLong("id");
                    rackspaceUserId = Long.toString(rackspaceUsrId);
                }
                resultData.put("isResetDone", true);
                return resultData;
                }
                else{
                	// The service's badRequest.message becomes errorMessage, which changePassword
                	// rethrows as a RuntimeException.
                	JSONObject data = jsonObj.getJSONObject("badRequest");
                    errorMessage = data.getString("message"); 
                    resultData.put("isResetDone", false);
                    resultData.put("errorMessage", errorMessage);

                	return resultData;
                }
            } else {
                // Reached only when the login failed; this result holds only the isNotConnected
                // key.
                resultData.put("isNotConnected", false);
                return resultData;
            }

        } catch (Exception exception) {
            LOGGER.log(Level.INFO,"Exception occured while changing password for Rackspace " + exception);
            resultData.put("errorMesage", exception);
            resultData.put("isResetDone", false);
            return resultData;
        }

    }

    /**
     * Sends a GET to userIdUrl with the current token and stores user.id in rackspaceUserId, as a
     * string or as the decimal text of a number. Exceptions are printed and swallowed, leaving
     * rackspaceUserId unchanged.
     */
    public void getUserId(String userName, String userIdUrl) {

        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(userIdUrl);
            get.setHeader("X-Auth-Token", userAuthToken);
            HttpResponse response = client.execute(get);
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()));
            String line;
            String output = "";

            while ((line = rd.readLine()) != null) {
                output += line;
            }
            JSONObject jsonObj = new JSONObject(output);

            JSONObject data = jsonObj.getJSONObject("user");

            try {
                rackspaceUserId = data.getString("id");
            } catch (JSONException ex) {
                long rackspaceUsrId = data.getLong("id");
                rackspaceUserId = Long.toString(rackspaceUsrId);
            }
            LOGGER.log(Level.FINER,"UserId ::" + rackspaceUserId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
