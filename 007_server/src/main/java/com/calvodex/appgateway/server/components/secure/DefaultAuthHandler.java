/*
 * Manages the gateway's long-lived auth token and its per-connection session token. On install,
 * constructServerURL tries each configured host with the one-time token through testConnection.
 * The first host that succeeds has its returned token encrypted through AgEd and written to
 * AgProps.AUTH_KEY_FILE_PATH. getAuthToken reads and decrypts that file on first use, and
 * rotateSecrets fetches a new token from the active server and replaces both the file and the
 * in-memory copy. onConnectionUpgrade stores the session secret header and schedules a task
 * message on the socket one second later.
 */
package com.calvodex.appgateway.server.components.secure;

import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.server.admin.CommandServerDetails;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayHttpProvider;
import com.calvodex.appgateway.server.components.connection.http.AppGatewayURLConnection;
import com.calvodex.appgateway.server.components.connection.primary.AgSocketConnector;
import com.calvodex.appgateway.server.resources.ApplicationProperty;
import com.calvodex.appgateway.server.resources.interfaces.auth.AppGatewayServerAuthHandler;
import com.calvodex.appgateway.server.resources.interfaces.http.AppGatewayHttp;
import com.calvodex.appgateway.shared.constants.HttpMethod;
import com.calvodex.appgateway.shared.constants.SocketMessageCategory;
import com.calvodex.appgateway.shared.constants.task.AgTaskSocketMsgTypes;
import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;
import com.calvodex.appgateway.shared.dataobjects.SocketTransportObject;
import com.calvodex.appgateway.shared.dataobjects.result.ResultObject;
import com.calvodex.appgateway.shared.exceptions.AppGatewayRuntimeException;
import com.calvodex.appgateway.shared.utils.Helpers;
import com.calvodex.appgateway.shared.utils.Validators;
import com.calvodex.appgateway.shared.utils.inout.FileUtils;
import com.calvodex.appgateway.shared.utils.threads.AppGatewayThreadUtil;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Default implementation of the Auth Handler.
 * The auth secret received from the server is persisted encrypted in a file.
 * <p>Read more about this interface at {@link AppGatewayServerAuthHandler}</p>
 *
 */
public class DefaultAuthHandler implements AppGatewayServerAuthHandler {
    /**
     * Holds the Base64 of the token's UTF-8 bytes. Null or empty means the token is not loaded
     * yet; it is filled by loadAuthTokenFromFile or rotateSecrets, and getAuthToken decodes it
     * back.
     */
    private byte[] authSecretBytes;
    /**
     * Static, so the first-upgrade flag is shared by every instance in the process.
     */
    private static boolean inFirstUpgrade=true;

    // session secret received on the last connection upgrade
    private volatile byte[] sessionSecretBytes;

    @Override
    public HashMap<String, String> getAdditionalSecurityHeaders() {
        // Returns null, not an empty map.
        return null;
    }

    @Override
    public String getAuthToken() throws Exception {
        // The file is read only while nothing is cached; after rotateSecrets the cache already
        // holds the new token.
        if (authSecretBytes == null || authSecretBytes.length == 0) {
            // load the auth token
            loadAuthTokenFromFile();
        }
        return new String(Base64.getDecoder().decode(authSecretBytes), StandardCharsets.UTF_8);
    }

    private void loadAuthTokenFromFile() throws Exception {
        // get the file in which the secret is stored
        final File keyFilepath = getAuthKeyFilePath();
        // A missing or unreadable file becomes a checked IllegalAccessException naming the path,
        // instead of a read error further down.
        if (!keyFilepath.exists() || !(keyFilepath.canRead())) {
            //throw exception indicating the auth key file is not accessble
            throw new IllegalAccessException(Helpers.Strings.append("authentication keystore is not found or unable to read in the path ", keyFilepath.getPath()));
        }

        // The file holds the Base64 ciphertext written by saveAuthenticationSecret; a failed
        // decrypt and an empty result both raise RuntimeException.
        final ResultObject<String> decryptedObject = AgEd.getInstance().decryptString(FileUtils.nio.fileReader(keyFilepath));
        if (!decryptedObject.status() || decryptedObject.isNullOrEmpty()) {
            throw new RuntimeException("Error in decrypting the authtoken");
        }
        this.authSecretBytes = Base64.getEncoder().encode(decryptedObject.resultData().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getSessionToken() {
        // Before any connection upgrade this returns an empty string rather than null.
        if (sessionSecretBytes == null || sessionSecretBytes.length < 1) {
            return "";
        }
        return new String(Base64.getDecoder().decode(sessionSecretBytes), StandardCharsets.UTF_8);
    }

    @Override
    public void onConnectionUpgrade(final HashMap<String, ArrayList<String>> response) {
        // Only the first value of this header is used; a missing or empty list throws
        // NullPointerException.
        final ArrayList<String> authHeaderList = response.get("session-secret-indentity");
        if (authHeaderList == null || authHeaderList.isEmpty()) {
            throw new NullPointerException();
        }
        final String secret = authHeaderList.get(0);
        if (Validators.isEmptyString.test(secret)) {
            throw new AppGatewayRuntimeException("Session token is not present");
        }
        this.sessionSecretBytes = Base64.getEncoder().encode(secret.getBytes(StandardCharsets.UTF_8));

        // The first upgrade in the process sends WORK_METADATA_ON_SERVER_START and later upgrades
        // send WORK_METADATA_ON_RECONNECT. Both go out one second later on a new thread, after the
        // session token has been stored.
        if (!inFirstUpgrade) {
            AppGatewayThreadUtil.runInNewThread(() -> {
                final SocketTransportObject transportObject = new SocketTransportObject(SocketMessageCategory.TASK, AgTaskSocketMsgTypes.WORK_METADATA_ON_RECONNECT.name());
                AgSocketConnector.sendMessage(transportObject);
            }, 1, TimeUnit.SECONDS);
            // skip first time run
            return;
        }
        // The flag is cleared before the message is scheduled, so the next upgrade counts as a
        // reconnect.
        this.inFirstUpgrade = false;
        // do first time activity
        AppGatewayThreadUtil.runInNewThread(() -> {
            final SocketTransportObject transportObject = new SocketTransportObject(SocketMessageCategory.TASK, AgTaskSocketMsgTypes.WORK_METADATA_ON_SERVER_START.name());
            AgSocketConnector.sendMessage(transportObject);
        }, 1, TimeUnit.SECONDS);
    }

    /**
     * After installation, connect with the server, get the secret, get keys etc
     *
     * @throws Exception
     */
    @Override
    public void onInstall(final AGServerDetails installProps) throws Exception {
        // The returned URL is discarded; success shows only in the saved secret.
        constructServerURL(installProps);
    }

    /**
     * isLastHost decides how failure is reported: for earlier hosts it returns false so the caller
     * tries the next one, and for the last host it throws RuntimeException with the server message
     * or the cause.
     */
    public boolean testConnection(String appUrl, final AGServerDetails installProps, final boolean isLastHost) {
        try {
            final AppGatewayHttp httpInstance = AppGatewayHttpProvider.getConnectionObject();
            final String oneTimeSecret = installProps.oneTimeToken();
            appUrl = appUrl + "?requestType=" + "getAuthToken";
            final AppGatewayURLConnection connection = httpInstance.getUrlConnectionObject(new URL(appUrl), HttpMethod.GET);
            connection.setRequestHeader("secret-pass", oneTimeSecret);
            // Sends only the first word of os.name, so "Windows 10" is sent as "Windows".
            connection.setRequestHeader("osType", System.getProperty("os.name").split("\\s+")[0]);
            JSONObject responseJson = connection.getResponseJson();
            responseJson = httpInstance.parseResultJsonFromResponse(responseJson);
            if (responseJson.getBoolean("workStatus")) {
                // Saving happens inside the try, so a failure to write the secret also counts as a
                // failed host.
                saveAuthenticationSecret(responseJson.getString("authenticationToken"));
                return true;
            } else {
                if (isLastHost) {
                    throw new RuntimeException(responseJson.getString("message"));
                }
            }
            return false;
        } catch (final Exception exception) {
            if (isLastHost) {
                throw new RuntimeException(exception);
            }
            return false;
        }
    }

    @Override
    public void rotateSecrets() throws Exception {
        // Uses the currently active URL, not the host list from install.
        final String appUrl = CommandServerDetails.getActiveHttpURL();
        final String url = appUrl + "?requestType=" + "rotateAuthToken";
        final AppGatewayHttp httpInstance = AppGatewayHttpProvider.getConnectionObject();
        final AppGatewayURLConnection connection = httpInstance.getUrlConnectionObject(new URL(url), HttpMethod.GET);
        // Sends the current auth and session tokens, each decoded from its in-memory Base64 form.
        connection.setRequestHeader("appgateway-secret", new String(Base64.getDecoder().decode(authSecretBytes), StandardCharsets.UTF_8));
        connection.setRequestHeader("session-secret-indentity", new String(Base64.getDecoder().decode(sessionSecretBytes), StandardCharsets.UTF_8));
        JSONObject responseJson = connection.getResponseJson();
        responseJson = httpInstance.parseResultJsonFromResponse(responseJson);
        if (responseJson.getBoolean("workStatus")) {
            // The file is written before memory is updated, so if saving throws, the in-memory
            // token stays the old one.
            saveAuthenticationSecret(responseJson.getString("authenticationToken"));
            this.authSecretBytes = Base64.getEncoder().encode(responseJson.getString("authenticationToken").getBytes(StandardCharsets.UTF_8));
            return;
        }
        throw new RuntimeException(responseJson.getString("message"));
    }

    @Override
    public void saveAuthenticationSecret(final String authToken) throws Exception {
        final File confPropFile = getAuthKeyFilePath();
        // The old file is deleted before encryption runs inside the write callback, so an
        // encryption failure does not keep the previous token on disk.
        if (confPropFile.exists()) {
            confPropFile.delete();
        }
        confPropFile.createNewFile();
        FileUtils.io.fileWriter(confPropFile, false, writeStream -> {
            try {
                final ResultObject<String> encryptedObject = AgEd.getInstance().encryptString(authToken);
                if (!encryptedObject.status()) {
                    throw new RuntimeException("Error in encrypting the authtoken");
                }
                writeStream.write(encryptedObject.resultData().getBytes(StandardCharsets.UTF_8));
            } catch (final Exception ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    private static File getAuthKeyFilePath() {
        // Both loading and saving use this same path.
        return new File(AgProps.AUTH_KEY_FILE_PATH);
    }

    private String constructServerURL(final AGServerDetails agServerDetails) {

        // SSL is on unless the property turns it off.
        final String protocol = ApplicationProperty.getBoolean("ag.transport.http.ssl.use", true) ? "https://" : "http://";
        // Hosts are comma separated, with one port after the last host. For "a,b:8443" this gives
        // hosts a and b, port 8443 and last host b, and tries a:8443 then b:8443.
        final String[] hosts = agServerDetails.remotePrimaryHostHttpUrl().split(",");
        String port = "";
        String lastHost = hosts[hosts.length - 1];
        // the port is given only once, after the last host
        if (hosts[hosts.length - 1].contains(":")) {
            final String[] lastHostParts = hosts[hosts.length - 1].split(":");
            hosts[hosts.length - 1] = lastHostParts[0];
            port = lastHostParts[1];
            lastHost = lastHostParts[0];
        }
        for (final String host : hosts) {
            String hostWithPort = host;
            // A host other than the last that carries its own port keeps it unchanged.
            if (!port.isEmpty() && !host.contains(":")) {
                hostWithPort = host + ":" + port;
            }
            String appUrl = Helpers.Strings.append(protocol, hostWithPort, "/", AgProps.HTTP_SERVLET_PATH);
            // Stops at the first host that succeeds; reaching the last host switches
            // testConnection to throwing on failure.
            if (testConnection(appUrl, agServerDetails, host.equals(lastHost))) {
                return appUrl;
            }
        }
        return null;
    }
}
