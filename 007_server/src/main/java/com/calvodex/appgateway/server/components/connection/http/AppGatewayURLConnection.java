/*
 * Wraps one HTTPS connection for a single request and response. Callers set headers, timeout and
 * pre-transport tasks, may write a JSON body with doOutput, then read with getResponseString or
 * its JSON variants. Before the first connect or write, execPreTask runs the queued tasks once and
 * adds the extra security headers from AgAuthProvider. This must happen before connecting, because
 * request headers cannot be set on a connected HttpURLConnection. Reading the response
 * disconnects, so each instance serves one exchange.
 */
package com.calvodex.appgateway.server.components.connection.http;

import com.calvodex.appgateway.server.components.secure.AgAuthProvider;
import com.calvodex.appgateway.shared.constants.HttpMethod;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppGatewayURLConnection implements AutoCloseable {

    private final HttpsURLConnection urlConnection;

    /**
     * Set after the first execPreTask, so tasks and security headers apply once even though
     * several paths call it.
     */
    private boolean isExecPreTask;

    private final ArrayList<Runnable> preRunnerTasks = new ArrayList<>();

    private int responseStatusCode;
    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AppGatewayURLConnection.class.getName());

    public AppGatewayURLConnection(URL url,HttpMethod type) throws IOException {
        // The cast needs an https URL; a plain http URL yields a connection that is not an
        // HttpsURLConnection and throws ClassCastException.
        urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setRequestMethod(type.get());
    }

    public void setConnectTimeout(int maxtimeout) {
        urlConnection.setConnectTimeout(maxtimeout);
    }

    public AppGatewayURLConnection setDefaultSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        // Sets the factory on this connection only; other HttpsURLConnection instances are unaffected.
        urlConnection.setSSLSocketFactory(sslSocketFactory);
        return this;
    }

    public AppGatewayURLConnection setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        urlConnection.setHostnameVerifier(hostnameVerifier);
        return this;
    }

    public AppGatewayURLConnection setPreTransportTask(Runnable task) {
        preRunnerTasks.add(task);
        return this;
    }

    public int getResponseCode() {
        // Zero until getResponseString has run, since only that method records the status.
        return responseStatusCode;
    }

    public JSONObject getResponseJson() throws IOException, JSONException {
        return new JSONObject(getResponseString());
    }

    public JSONArray getResponseJsonarray() throws IOException, JSONException {
        return new JSONArray(getResponseString());
    }

    public String getResponseString() throws IOException {

        // Runs here and again inside connect; the flag makes the second call do nothing.
        execPreTask();

        connect();

        // Read before the body, so the status is kept even when getInputStream throws IOException
        // for an error status.
        this.responseStatusCode = this.urlConnection.getResponseCode();

        LOGGER.log(Level.FINEST, "responseStatusCode from getResponseString... "+this.responseStatusCode);
        try (
            InputStreamReader inStreamReader = new InputStreamReader(this.urlConnection.getInputStream(), StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(inStreamReader);
        ) {
            StringBuilder sb = new StringBuilder();

            // Lines are joined without separators, so a body of the two lines "a" and "b" comes
            // back as "ab".
            for (String eachLine = null;
                    null != (eachLine = reader.readLine());) {
                sb.append(eachLine);
            }
            return sb.toString();
        } finally {
            // Disconnecting after the read ends the exchange, so read the response once and keep
            // the string.
            this.disconnect();
        }
    }

    public HttpsURLConnection getUrlConnectionObject() {
        return this.urlConnection;
    }

    @Override
    public void close() throws Exception {
        disconnect();
    }

    public void disconnect() {
        this.urlConnection.disconnect();
    }

    private AppGatewayURLConnection connect() throws IOException {
        try {

            execPreTask();

            // When doOutput has already connected, the later connect from getResponseString is
            // ignored.
            urlConnection.connect();
            return this;
        }catch(IOException exception){
            LOGGER.log(Level.INFO, "Exception occured while connecting " + exception);
            throw exception; 
        }
    }

    private void execPreTask() {
        if (isExecPreTask) {
            return;
        }
        preRunnerTasks.forEach(
                task -> task.run()
        );

        setAdditionalSecurityHeaders();

        isExecPreTask = true;
    }

    private void setAdditionalSecurityHeaders() {

        HashMap<String, String> headersMap = AgAuthProvider.getInstance().getAdditionalSecurityHeaders();

        // No headers are added when the provider returns null or an empty map.
        if (Objects.isNull(headersMap) || headersMap.isEmpty()) {
            return;
        }

        headersMap.entrySet().forEach(
                entry -> setRequestHeader(entry.getKey(), entry.getValue())
        );
    }

    public AppGatewayURLConnection doOutput(JSONObject data)
            throws Exception {

        execPreTask();

        // Must be set before connecting, since URLConnection throws IllegalStateException for this
        // once connected.
        urlConnection.setDoOutput(true);

        connect();

        try (
                var connWriteStream = urlConnection.getOutputStream();) {

            // The body is the JSON text encoded as UTF-8; the response is read later by a separate
            // call.
            connWriteStream.write(data.toString()
                    .getBytes(StandardCharsets.UTF_8));

            connWriteStream.flush();
        }

        return this;
    }

    public AppGatewayURLConnection setRequestHeader(
            String key,
            String value
    ) {
        this.urlConnection.setRequestProperty(key, value);
        return this;
    }

    public OutputStream getOutputStream() throws IOException {
        return this.urlConnection.getOutputStream();
    }

    public void setDoOutput(boolean doOutput) {
        this.urlConnection.setDoOutput(doOutput);
    }

}
