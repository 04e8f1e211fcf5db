/*
 * Resets a user's password through the Google Workspace Admin Directory API. changePassword
 * delegates to changeRemotePassword, which first trades a signed JWT for an OAuth access token in
 * getAccessToken, then sends a PUT carrying the caller-supplied JSON body to that user's directory
 * endpoint over a proxy-aware connection from ConnectionUtils. The outcome comes back as a
 * JSONObject holding isResetDone and, on failure, errorMessage. The static errorMessage field
 * carries failure text from getAccessToken back to changeRemotePassword.
 */
package com.adventnet.passtrix.actions;

import com.adventnet.passtrix.utils.ConnectionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleAppsPasswordActions {

    private static final Logger LOGGER = Logger.getLogger(GoogleAppsPasswordActions.class.getName());
    /**
     * Static, so one value is shared by every instance and call; getAccessToken and
     * changeRemotePassword both write it before it is copied into a result.
     */
    private static String errorMessage = "";
    private static final String TOKEN_URI = "https://oauth2.googleapis.com/token";
    private static final String GOOGLE_WORKSPACE_UPDATE_API_URL = "https://www.googleapis.com/admin/directory/v1/users/";
    private final JSONObject gappsPasswordActionData;

    public GoogleAppsPasswordActions(JSONObject gappsPasswordActionData) {
        this.gappsPasswordActionData = gappsPasswordActionData;
    }

    /**
     * Returns true only on success; any failure becomes a RuntimeException carrying the result's
     * errorMessage, so callers never receive false.
     */
    public boolean changePassword(){
        JSONObject resultData = GoogleAppsPasswordActions.changeRemotePassword(this.gappsPasswordActionData);
        if(resultData.getBoolean("isResetDone")){
            return true;
        }else{
            throw new RuntimeException(resultData.getString("errorMessage"));
        }
    }

    /**
     * Needs the keys jwt, accountName, reqBody and proxyDetails. Failures do not propagate: a
     * missing key, a network error or an unreadable error body all land in the catch and yield
     * isResetDone false.
     */
    public static JSONObject changeRemotePassword(JSONObject data) {
        JSONObject resultData = new JSONObject();
        boolean isResetDone = false;

        try {
            String jwt = data.getString("jwt");
            String accountName = data.getString("accountName");
            String requestBodyText = data.getString("reqBody");

            // A null token means the token endpoint rejected the assertion; getAccessToken has
            // already set errorMessage, which is copied into the result here.
            String accessToken = GoogleAppsPasswordActions.getAccessToken(jwt);
            if (accessToken == null) {
                resultData.put("isResetDone", isResetDone);
                resultData.put("errorMessage", GoogleAppsPasswordActions.errorMessage);
                return resultData;
            }

            // Proxy details are read only after a token has been obtained.
            JSONArray proxyArr = data.getJSONArray("proxyDetails");

            URL url = new URL(GoogleAppsPasswordActions.GOOGLE_WORKSPACE_UPDATE_API_URL + accountName);
            HttpURLConnection connection = ConnectionUtils.getHTTPSURLConnection(url, proxyArr);
            connection.setRequestMethod("PUT");
            // Connect timeout of 10000 ms, i.e. 10 seconds.
            connection.setConnectTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setDoOutput(true);

            // The body is written and the stream closed before the response code is requested.
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = requestBodyText.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            int responseCode = connection.getResponseCode();
            LOGGER.log(Level.FINEST,"ResponseCode for password reset api: "+responseCode);

            StringBuilder responseText = new StringBuilder();
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // takes the error branch.
            if (responseCode == 200) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        responseText.append(inputLine);
                    }
                }
                isResetDone = true;
                LOGGER.log(Level.FINEST, "Password Changed in Google App for the user has been done: {0}" +  accountName);
                resultData.put("isResetDone", isResetDone);
            } else {
                // Reads the error stream and expects a body shaped like {"error":{"message":...}};
                // if it is not, the parse throws and the outer catch replaces the message with its
                // generic text.
                try (BufferedReader bufferRead = new BufferedReader(new InputStreamReader((connection.getErrorStream())))) {
                    String inputLine;
                    responseText = new StringBuilder();
                    while ((inputLine = bufferRead.readLine()) != null) {
                        responseText.append(inputLine);
                    }
                    JSONObject jsonResponse = new JSONObject(responseText.toString());
                    errorMessage = jsonResponse.getJSONObject("error").getString("message");
                    // A 401 replaces the API's message with a fixed text.
                    if (responseCode == 401) {
                        errorMessage = "Invalid Credentials";
                    }
                    LOGGER.log(Level.INFO, "Password Changed in Google App for the user  has been Failed {0}" + accountName);
                    LOGGER.log(Level.INFO, "Password Changed in Google App API Response: {0}" + responseText.toString());
                    bufferRead.close();
                    resultData.put("isResetDone", isResetDone);
                    resultData.put("errorMessage", errorMessage);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in Reset password " + "Google apps" + e.getMessage());
            errorMessage = "Failed to password reset for gapps";
            resultData.put("isResetDone", isResetDone);
            resultData.put("errorMessage", errorMessage);
        }
        return resultData;
    }

    /**
     * Posts a JWT-bearer grant form to the token endpoint. It returns the access_token field on a
     * 2xx status and null otherwise; an IOException goes to the caller.
     */
    private static String getAccessToken(String jwt) throws IOException {
        OkHttpClient client = new OkHttpClient();

        RequestBody requestBody = new FormBody.Builder()
                .add("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer")
                .add("assertion", jwt)
                .build();

        Request request = new Request.Builder()
                .url(GoogleAppsPasswordActions.TOKEN_URI)
                .post(requestBody)
                .build();

        Response response = client.newCall(request).execute();
        if(!response.isSuccessful()){
            errorMessage = "Failed to get access token";
            LOGGER.log(Level.INFO,"Failed to get access token: {0}" + response.body().string());
            return null;
        }
        String responseBody = response.body().string();
        JSONObject responseJson = new JSONObject(responseBody);
        // A response without access_token throws JSONException here, which changeRemotePassword's
        // catch handles.
        String accessToken = responseJson.getString("access_token");
        LOGGER.log(Level.FINEST,"SuccessFully Generated the Access Token for the google apps Password Reset");

        return accessToken;
    }
}
