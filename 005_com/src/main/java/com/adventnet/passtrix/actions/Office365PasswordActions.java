/*
 * Checks and changes Office 365 account passwords using the JSON settings passed to the
 * constructor. When a tenant id is given, verification requests an Azure token with the account's
 * credentials and counts any 200 reply as proof the password matches. Without a tenant id, it
 * starts PowerShell, runs Connect-MsolService and judges the result from the process streams. A
 * change first gets an app-only token from the client id and secret, then sends a Microsoft Graph
 * PATCH carrying the new password. The public wrappers turn a non-empty "errorMessage" or "error"
 * key into a RuntimeException, and the PowerShell path sets the process and writer fields before
 * execute and close use them.
 */
package com.adventnet.passtrix.actions;

import com.adventnet.passtrix.utils.ConnectionUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONArray;
import org.json.JSONObject;

public class Office365PasswordActions {

    private static final Logger LOGGER = Logger.getLogger(Office365PasswordActions.class.getName());
    /**
     * Settings read by this class: tenentId, clientId, clientSecret, userName, userPass,
     * loginUser, loginPass, proxyDetails, newPassword, accountName and oldPassword.
     */
    private final JSONObject office365PasswordActions;
    /**
     * The process and its stdin writer are set only by the PowerShell connectAccount and are then
     * used by execute and close, so those two must run after it on the same instance.
     */
    Process p;
    PrintWriter writer;
    private static final String OAUTH_URL = "https://login.microsoftonline.com/${TENET_ID}/oauth2/v2.0/token";
    /**
     * The account name is appended as is, so the PATCH targets this prefix followed by the user's
     * principal name.
     */
    private static final String GRAPH_USERS = "https://graph.microsoft.com/v1.0/users/";

    public Office365PasswordActions(org.json.JSONObject office365PasswordActions) {
        this.office365PasswordActions = office365PasswordActions;
    }

    /**
     * "errorMessage" is checked before "error", and either counts only when non-empty; otherwise
     * "isResetDone" is read, and getBoolean throws JSONException if that key is absent, as it is
     * in the empty object returned when there is no tenant id.
     */
    public boolean changePassword() {
        JSONObject resetResult = changeRemotePassword(office365PasswordActions);
        if (resetResult.has("errorMessage") && !"".equals(resetResult.getString("errorMessage"))) {
            throw new RuntimeException(resetResult.getString("errorMessage"));
        } else if (resetResult.has("error") && !"".equals(resetResult.getString("error"))) {
            throw new RuntimeException(resetResult.getString("error"));
        } else {
            return resetResult.getBoolean("isResetDone");
        }
    }

    /**
     * Returns 1 when the result's "isSync" is true and 2 otherwise; checked exceptions from
     * verification are wrapped in RuntimeException before any key is inspected.
     */
    public int verifyPassword() {
        JSONObject verifyResult = null;
        try {
            verifyResult = verifyRemotePassword(office365PasswordActions);
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
        if (verifyResult.has("errorMessage") && !"".equals(verifyResult.getString("errorMessage"))) {
            throw new RuntimeException(verifyResult.getString("errorMessage"));
        } else if (verifyResult.has("error") && !"".equals(verifyResult.getString("error"))) {
            throw new RuntimeException(verifyResult.getString("error"));
        } else {
            return (Boolean) verifyResult.getBoolean("isSync") == Boolean.TRUE ? 1 : 2;
        }

    }

    /**
     * The presence of "tenentId" picks the path: the OAuth token check when present, the
     * PowerShell check when absent; missing clientId or clientSecret become empty strings.
     */
    public JSONObject verifyRemotePassword(org.json.JSONObject data) throws Exception {

        String tenentId = data.optString("tenentId", null);
        String clientId = data.optString("clientId");
        String clientSecret = data.optString("clientSecret");
        String userName = data.optString("userName", null);
        String userPass = data.optString("userPass", null);
        JSONArray proxyDetails = data.optJSONArray("proxyDetails");
        if (tenentId != null) {
            String azureOauthURL = OAUTH_URL.replace("${TENET_ID}", tenentId);
            return connectAccount(userName, userPass, clientId, clientSecret, azureOauthURL, proxyDetails);
        } else {
            return connectAccount(proxyDetails, userName, userPass);
        }

    }

    private JSONObject connectAccount(String userName, String password, String clientId, String clientSecret, String azureOauthURL, JSONArray proxyDetails) {

        return getAccessToken(userName, password, clientId, clientSecret, azureOauthURL, proxyDetails);
    }

    /**
     * Posts a form-encoded token request and returns the parsed JSON reply with reponseCode,
     * status and isSync added; any failure, including a non-200 reply, leaves as a
     * RuntimeException carrying the exception's message.
     */
    private JSONObject getAccessToken(String userName, String password, String clientId, String clientSecret, String azureOauthURL, JSONArray proxyDetails) {
        String errorMessage = "";
        JSONObject resultData = new JSONObject();
        try {
            URL url = new URL(azureOauthURL);
            // A LinkedHashMap keeps insertion order, so the form fields are sent in the order they
            // are put.
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("client_id", clientId);
            params.put("client_secret", clientSecret);
            // Only when both user name and password are non-null is the password grant used;
            // changePassword passes two nulls to get the client_credentials grant instead.
            if (userName != null && password != null) {
                params.put("grant_type", "password");
                params.put("username", userName);
                params.put("password", password);
            } else {
                params.put("grant_type", "client_credentials");
            }
            params.put("scope", "https://graph.microsoft.com/.default");
            StringBuilder postData = new StringBuilder();
            // Joins the encoded pairs with '&'; for example, client_id "a b" and client_secret "s"
            // encode to "client_id=a+b&client_secret=s".
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (postData.length() != 0) {
                    postData.append('&');
                }
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            byte[] postDataBytes = postData.toString().getBytes("UTF-8");
            HttpURLConnection conn = ConnectionUtils.getHTTPURLConnection(url, proxyDetails);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is taken from the UTF-8 byte array rather than the character count, so
            // non-ASCII values are counted correctly.
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            conn.setDoOutput(true);
            // The body must be written before getResponseCode, which sends the request and waits
            // for the reply.
            conn.getOutputStream().write(postDataBytes);
            int reponseCode = conn.getResponseCode();
            BufferedReader inReader;
            // For non-200 replies the endpoint's JSON comes from the error stream, since
            // getInputStream would throw for error codes.
            if (reponseCode != 200) {
                inReader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
            } else {
                inReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            }
            int inRead;
            StringBuilder strBuild = new StringBuilder();
            // Reads one character at a time until read returns -1 at end of stream.
            while ((inRead = inReader.read()) >= 0) {
                strBuild.append((char) inRead);
            }
            String response = strBuild.toString();
            // A reply that is not JSON makes this constructor throw, which the catch below turns
            // into a RuntimeException.
            resultData = new JSONObject(response);
            if (reponseCode != 200) {
                // For an error reply, the exception message is the reply's "error" field, which
                // ends up in the RuntimeException thrown from the catch.
                throw new Exception(resultData.getString("error"));
            }
            // On success the token reply's own fields, such as access_token, stay in the result;
            // changePassword reads that field.
            resultData.put("reponseCode", reponseCode);
            resultData.put("status", "SUCCESS");
            resultData.put("isSync", true);
        } catch (Exception exp) {
            resultData.put("status", "FAILURE");
            resultData.put("isSync", false);
            // A failed DNS lookup is reported with a network message instead of the raw host name
            // error.
            if (exp.toString().contains("UnknownHostException")) {
                resultData.put("error", "Could not establish connection with Azure. Please check your network settings.");
            } else {
                resultData.put("error", exp.getLocalizedMessage());
            }
            throw new RuntimeException(exp.getMessage());
        }
        return resultData;
    }

    /**
     * Sets JVM proxy properties, runs the credential script through PowerShell, and reports
     * success only when the process writes nothing to stdout or stderr.
     */
    private JSONObject connectAccount(JSONArray proxyDetails, String userName, String userPass) throws Exception {
        JSONObject result = new JSONObject();
        setProxySettingProperties(proxyDetails);
        // "-Command -" makes PowerShell read commands from stdin, and -NoExit keeps it running
        // until close sends "exit".
        String[] commandList = {"powershell.exe", "-NoExit", "-Command", "-"};
        ProcessBuilder pb = new ProcessBuilder(commandList);
        try {
            p = pb.start();
        } catch (IOException ex) {
            throw new RuntimeException("Cannot execute PowerShell.exe", ex);
        }

        writer = new PrintWriter(new java.io.OutputStreamWriter(new java.io.BufferedOutputStream(p.getOutputStream())), true);
        BufferedReader outReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        BufferedReader errReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));

        // Both values are escaped by quotePowerShell, so a quote inside the password cannot end
        // its literal; for example, it's becomes 'it''s'.
        String scriptText = "import-module MSOnline\r\n"
                + "$Username = '" + quotePowerShell(userName) + "'\r\n"
                + "$Password = ConvertTo-SecureString -AsPlainText '" + quotePowerShell(userPass) + "' -Force\r\n"
                + "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n"
                + "Connect-MsolService -Credential $Livecred\r\n";
        execute(scriptText);
        // The process must exit before the reads below, or readLine would never reach end of
        // stream; stdout is drained completely before stderr is read.
        close();

        String output = "", error = "", line;
        while ((line = outReader.readLine()) != null) {
            output = output + line;
        }
        while ((line = errReader.readLine()) != null) {
            error = error + line;
        }

        // Empty stdout and stderr means success, and any stderr text becomes the error; stdout
        // text without stderr text matches neither branch, so the object stays empty.
        if ("".equals(output) && "".equals(error)) {
            result.put("isSync", true);
            result.put("status", "SUCCESS");
        } else if (!"".equals(error)) {
            result.put("isSync", false);
            result.put("error", error);
            result.put("status", "FAILURE");
        }
        return result;
    }

    // Escapes a value for use inside a single-quoted PowerShell string
    private static String quotePowerShell(String value) {
        // Null is returned unchanged, and string concatenation then writes the word null into the
        // script.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * newPassword, accountName and oldPassword are required: getString throws JSONException before
     * the try if any is missing. Without a tenant id, an empty object is returned.
     */
    public JSONObject changeRemotePassword(org.json.JSONObject data) {
        String tenentId = data.optString("tenentId", null);
        String clientId = data.optString("clientId");
        String clientSecret = data.optString("clientSecret");
        String loginUser = data.optString("loginUser", null);
        String loginPass = data.optString("loginPass", null);
        JSONArray proxyDetails = data.optJSONArray("proxyDetails");
        String newPassword = data.getString("newPassword");
        String accountName = data.getString("accountName");
        String oldPassword = data.getString("oldPassword");
        JSONObject resultData = new JSONObject();
        if (tenentId != null) {
            String azureOauthURL = OAUTH_URL.replace("${TENET_ID}", tenentId);
            // JSONObject.quote adds the surrounding quotes and escapes quotes and backslashes, so
            // a password of a"b is written as "a\"b"; the two bodies differ only in the
            // forceChangePasswordNextSignIn flag.
            String requestBodyContent_true = "{\r\n"
                    + "  \"passwordProfile\": {\r\n"
                    + "    \"forceChangePasswordNextSignIn\": true,\r\n"
                    + "    \"password\": " + JSONObject.quote(newPassword) + "\r\n"
                    + "  }\r\n"
                    + "}";
            String requestBodyContent_false = "{\r\n"
                    + "  \"passwordProfile\": {\r\n"
                    + "    \"forceChangePasswordNextSignIn\": false,\r\n"
                    + "    \"password\": " + JSONObject.quote(newPassword) + "\r\n"
                    + "  }\r\n"
                    + "}";
            try {
                // Any exception from the token request or the PATCH is stored as "errorMessage",
                // which changePassword then raises.
                boolean isResetDone = changePassword(loginUser, loginPass, accountName, oldPassword, newPassword, tenentId, clientId, clientSecret, azureOauthURL, proxyDetails, requestBodyContent_true, requestBodyContent_false);
                resultData.put("isResetDone", isResetDone);
            } catch (Exception exception) {
                // The exception's toString form is stored, class name included, so the caller's
                // getString reads it as a string.
                resultData.put("errorMessage", exception.toString());
                resultData.put("isResetDone", false);
            }
        }
        return resultData;
    }

    /**
     * Sends PATCH to the user's Graph resource and treats only 204 No Content as success; any
     * other status returns false without an exception.
     */
    private static boolean changePasswordWithMicrosoftGraph(String token, String upn, String newPassword, JSONArray proxyDetails, String requestBodyContent_true, String requestBodyContent_false) throws Exception {
        OkHttpClient client = getOkHttpClient(proxyDetails);
        RequestBody body = getRequestBody(newPassword, requestBodyContent_true, requestBodyContent_false);
        Request request = new Request.Builder()
                .url(GRAPH_USERS + upn)
                .method("PATCH", body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + token)
                .build();
        Response response = client.newCall(request).execute();
        int code = response.code();
        // Closing the body releases the connection back to OkHttp's pool.
        response.body().close();
        if (code == 204) {
            return true;
        }
        return false;
    }

    private static RequestBody getRequestBody(String newPassword, String requestBodyContent_true, String requestBodyContent_false) {
        MediaType mediaType = MediaType.parse("application/json");
        // The forced sign-in body is chosen only when the system property is exactly "true"; if
        // the property is unset it defaults to "false".
        if ("true".equals(System.getProperty("microsoft.azure.forcechangepasswordnextsignin", "false"))) {
            return RequestBody.create(mediaType, requestBodyContent_true);
        } else {
            return RequestBody.create(mediaType, requestBodyContent_false);
        }
    }

    /**
     * A proxy is used only when element 0's text is "false"; elements 1 to 4 are then server,
     * port, user and password, and a non-numeric port throws NumberFormatException.
     */
    public static OkHttpClient getOkHttpClient(JSONArray proxyDetailsList) throws Exception {
        OkHttpClient client;
        if (proxyDetailsList != null && !proxyDetailsList.isEmpty() && proxyDetailsList.get(0) != null && "false".equals(proxyDetailsList.get(0).toString())) {
            String proxy_server = proxyDetailsList.get(1).toString();
            String proxy_port = proxyDetailsList.get(2).toString();
            String proxy_username = proxyDetailsList.get(3).toString();
            String proxy_password = proxyDetailsList.get(4).toString();
            InetSocketAddress localInetSocketAddress = new InetSocketAddress(proxy_server, Integer.parseInt(proxy_port));
            Proxy localProxy = new Proxy(Proxy.Type.HTTP, localInetSocketAddress);
            // OkHttp calls this when the proxy answers 407, and the request is retried with a
            // Basic Proxy-Authorization header.
            Authenticator proxyAuthenticator = new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    String credential = Credentials.basic(proxy_username, proxy_password);
                    return response.request().newBuilder().header("Proxy-Authorization", credential).build();
                }
            };
            client = new OkHttpClient.Builder().proxy(localProxy).proxyAuthenticator(proxyAuthenticator).build();
        } else {
            client = new OkHttpClient().newBuilder().build();
        }
        return client;
    }

    /**
     * Gets an app-only token with the client id and secret (user and password are null), then
     * PATCHes the account with it; getString throws if the reply has no access_token.
     */
    private boolean changePassword(String loginUser, String loginPassword, String accountName, String oldPassword, String newPassword, String tenentId, String clientId, String clientSecret, String azureOauthUrl, JSONArray proxyDetails, String requestBodyContent_true, String requestBodyContent_false) throws Exception {
        String accessTokenWithAdminPrivilege = getAccessToken(null, null, clientId, clientSecret, azureOauthUrl, proxyDetails).getString("access_token");
        return changePasswordWithMicrosoftGraph(accessTokenWithAdminPrivilege, accountName, newPassword, proxyDetails, requestBodyContent_true, requestBodyContent_false);
    }

    /**
     * Writes JVM-wide system properties, which stay set for later HTTPS connections in the
     * process. Unlike getOkHttpClient, element 0 is not checked, and a missing index makes
     * JSONArray.get throw.
     */
    private static void setProxySettingProperties(JSONArray proxyDetailsList) throws Exception {
        if (proxyDetailsList != null) {
            String proxyServer = proxyDetailsList.get(1).toString();
            Integer proxyPort = Integer.parseInt(proxyDetailsList.get(2).toString());
            String userName = proxyDetailsList.get(3).toString();
            String password = "";
            if (proxyDetailsList.get(4) != null) {
                password = proxyDetailsList.get(4).toString();
            }
            System.getProperties().put("https.proxyHost", proxyServer);
            System.getProperties().put("https.proxyPort", proxyPort);
            System.getProperties().put("https.proxyUser", userName);
            System.getProperties().put("https.proxyPassword", password);
        }
    }

    /**
     * println followed by flush hands the command line to the shell's stdin immediately.
     */
    private void execute(String command) {
        boolean closed = false;
        if (!closed)
        {
            writer.println(command);
            writer.flush();
        } else {
            throw new IllegalStateException("Power console has ben closed.");
        }
    }

    /**
     * "exit" ends the -NoExit shell so that waitFor can return; failures here are printed and not
     * thrown.
     */
    private void close() throws IOException {
        try {
            execute("exit");
            p.waitFor();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
