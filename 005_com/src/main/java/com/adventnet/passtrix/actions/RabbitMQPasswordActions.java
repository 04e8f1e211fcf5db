/*
 * Checks and changes a user's password on a RabbitMQ server through its HTTPS management API,
 * driven by one JSON request object held for the instance's lifetime. Both operations first probe
 * the server with a HEAD request in openConnection, then fetch the user's record with a GET to
 * pwdChangeURL using the Basic credentials in encoded. Verification recomputes the stored salted
 * hash from the candidate password and compares the two strings. A change makes a fresh 4-byte
 * salt, hashes the new password with the user's current algorithm, and sends it in a PUT together
 * with the existing tags and limits. Results travel as JSON objects keyed by isSync, isResetDone
 * and errorMessage, which changePassword and verifyPassword turn into return values or exceptions.
 */
package com.adventnet.passtrix.actions;

import com.adventnet.passtrix.utils.ConnectionUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RabbitMQPasswordActions {

    private static final Logger LOGGER = Logger.getLogger(RabbitMQPasswordActions.class.getName());
    /**
     * Request data read by changePassword and verifyPassword. It must carry rabbitMQUrl,
     * proxyDetails, connectionTimeout, pwdChangeURL, userName and encoded, plus password for
     * verification or newPassword for a change, or the org.json getters throw.
     */
    private final JSONObject rabbitMQPasswordActions;
    // Maps RabbitMQ hashing algorithm names to MessageDigest algorithm names
    private static Map<String, String> hashTypeMap = new HashMap<String, String>();
    static {
        // A hashing_algorithm name absent from this map yields null. Verification then reports no
        // match, while a change throws NullPointerException from rmqHash.
        hashTypeMap.put("rabbit_password_hashing_md5", "MD5");
        hashTypeMap.put("rabbit_password_hashing_sha256", "SHA-256");
        hashTypeMap.put("rabbit_password_hashing_sha512", "SHA-512");
    }

    public RabbitMQPasswordActions(JSONObject rabbitMQPasswordActions) {
        this.rabbitMQPasswordActions = rabbitMQPasswordActions;
    }

    /**
     * Reduces changeRemotePassword to a boolean. Any exception from it is wrapped in a
     * RuntimeException, and a non-empty errorMessage is rethrown as one. Otherwise isResetDone is
     * returned, which is false when the HEAD probe reported no connection.
     */
    public boolean changePassword() {
        JSONObject resetResult = null;
        try {
            resetResult = this.changeRemotePassword(this.rabbitMQPasswordActions);
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
        if (resetResult.has("errorMessage") && !"".equals(resetResult.getString("errorMessage"))) {
            throw new RuntimeException(resetResult.getString("errorMessage"));
        }
        return resetResult.getBoolean("isResetDone");
    }

    /**
     * Returns 1 when the stored hash matched the password and 2 otherwise. A missing isSync, as
     * when the user lookup returned an error status or the algorithm is unmapped, counts as 2
     * because optBoolean defaults to false. Errors are raised as RuntimeException in the same way
     * as in changePassword.
     */
    public int verifyPassword() {
        JSONObject verifyResult = null;
        try {
            verifyResult = this.verifyRemotePassword(this.rabbitMQPasswordActions);
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
        if (verifyResult.has("errorMessage") && !"".equals(verifyResult.getString("errorMessage"))) {
            throw new RuntimeException(verifyResult.getString("errorMessage"));
        }
        return verifyResult.optBoolean("isSync") ? 1 : 2;
    }

    /**
     * Delegates to openConnection; the caller reads isSync and errorMessage from the returned
     * object.
     */
    public JSONObject isDeviceAvailable(JSONObject data) {
        return this.openConnection(data);
    }

    /**
     * Sets isSync true only when the probe succeeded and the stored password_hash equals the hash
     * recomputed with its own salt. A probe failure copies its errorMessage with isSync false.
     * Hashing or decoding errors are logged and stored as errorMessage, while missing input keys
     * and failures of the GET itself propagate as exceptions.
     */
    public JSONObject verifyRemotePassword(JSONObject verifyData) throws Exception {
        JSONObject verifyResult = new JSONObject();

        JSONArray proxyDetails = verifyData.getJSONArray("proxyDetails");
        String userName = verifyData.getString("userName");
        String pwdChangeURL = verifyData.getString("pwdChangeURL");
        String encoded = verifyData.getString("encoded");
        String password = verifyData.getString("password");

        JSONObject connectionResult = this.openConnection(verifyData);

        // The probe sets isSync true for any HTTP status it receives, non-200 ones included, so
        // this branch runs whenever the server answered at all.
        if (connectionResult.getBoolean("isSync")) {
            final JSONObject userDetails = this.getRabbitUserDetails(pwdChangeURL, userName, proxyDetails, encoded);
            try {
                if (userDetails.has("password_hash") && userDetails.has("hashing_algorithm")) {
                    final String hashedPassword64 = (String)userDetails.get("password_hash");
                    final String hashType = hashTypeMap.get((String)userDetails.get("hashing_algorithm"));
                    if (hashType != null && hashedPassword64 != null)
                    {
                        // The salt is read back from the stored value so the same bytes are
                        // prefixed. For example, a SHA-256 value decodes to 4 salt bytes plus 32
                        // digest bytes, and the recomputed 36 bytes re-encode to the same
                        // 48-character string only if the password matches.
                        if (hashedPassword64
                                .equals(rmqHash(this.retrieveSalt(hashedPassword64), password, hashType))) {
                            verifyResult.put("isSync", true);
                        }

                    }
                }

            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception occurred while checking password of account" + exception);
                verifyResult.put("errorMessage", exception.toString());
            }
        }
        else {
            if (connectionResult.has("errorMessage")) {
                verifyResult.put("errorMessage",connectionResult.getString("errorMessage"));
                verifyResult.put("isSync", false);

            }

        }
        return verifyResult;

    }

    /**
     * Probes rabbitMQUrl with a HEAD request without following redirects, bounding the connect
     * phase by connectionTimeout milliseconds. A 200 gives isSync true, and any other status gives
     * isSync true with errorMessage FAILURE. Each exception is logged and mapped to isSync false
     * with a message, while missing request keys throw before the try is reached.
     */
    public JSONObject openConnection(JSONObject verifyData) {

        String rabbitMQUrl = verifyData.getString("rabbitMQUrl");

        JSONArray proxyDetails = verifyData.getJSONArray("proxyDetails");

        Integer connectionTimeout = verifyData.getInt("connectionTimeout");
        JSONObject result = new JSONObject();
        String errorMessage = "";

        try {
            URL connectionUrl = new URL(rabbitMQUrl);
            HttpsURLConnection connection = null;
            connection = ConnectionUtils.getHTTPSURLConnection(connectionUrl, proxyDetails);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("HEAD");
            connection.setDoOutput(true);
            connection.setConnectTimeout(connectionTimeout);
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                result.put("isSync", true);
            }
            else {
                errorMessage = "FAILURE";
                result.put("errorMessage", errorMessage);
                result.put("isSync", true);
            }
        }
        catch (UnknownHostException exception) {
            errorMessage = "Address of Host in URL could not be determined" + " - " + exception.getMessage();
            LOGGER.log(Level.INFO, exception.getMessage());
            LOGGER.log(Level.FINEST, exception.getMessage(), exception);
            result.put("errorMessage", errorMessage);
            result.put("isSync", false);
        }
        catch (SocketTimeoutException exception) {
            errorMessage = "Taking too long to receive data. Check Network Connectivity";
            LOGGER.log(Level.INFO, exception.getMessage());
            LOGGER.log(Level.FINEST, exception.getMessage(), exception);
            result.put("errorMessage", errorMessage);
            result.put("isSync", false);
        }
        catch (MalformedURLException exception) {
            errorMessage = "Invalid Url" + " - " + exception.getMessage();
            LOGGER.log(Level.INFO, exception.getMessage());
            LOGGER.log(Level.FINEST, exception.getMessage(), exception);
            result.put("errorMessage", errorMessage);
            result.put("isSync", false);
        }
        catch (IOException exception) {
            errorMessage = "IO Error while connecting to URL" + " " + exception.getMessage();
            LOGGER.log(Level.INFO, exception.getMessage());
            LOGGER.log(Level.FINEST, exception.getMessage(), exception);
            result.put("errorMessage", errorMessage);
            result.put("isSync", false);
        }
        catch (Exception exception) {
            errorMessage = "unknown" + " - " + exception.getMessage();
            LOGGER.log(Level.INFO, exception.getMessage());
            LOGGER.log(Level.FINEST, exception.getMessage(), exception);
            result.put("errorMessage", errorMessage);
            result.put("isSync", false);
        }
        return result;

    }

    /**
     * Fetches the user's record with a Basic-authenticated GET. On 200 the parsed body itself is
     * returned, holding fields such as password_hash, hashing_algorithm, tags and limits, and a
     * read or parse failure is rethrown. Any other status returns a new object holding only
     * errorMessage, which callers detect with has.
     */
    public JSONObject getRabbitUserDetails(String pwdChangeURL, String userName, JSONArray proxyDetails,
        String encoded) throws Exception {
        String errorMessage = "";
        JSONObject userDetails = new JSONObject();
        URL connectionUrl = new URL(pwdChangeURL);
        HttpsURLConnection connection = ConnectionUtils.getHTTPSURLConnection(connectionUrl, proxyDetails);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setRequestProperty("Authorization", "Basic " + encoded);
        connection.connect();
        final int responseCode = connection.getResponseCode();
        if (responseCode == 200) {
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                final JSONObject json = new JSONObject(new JSONTokener(reader));
                reader.close();
                userDetails.put("json", json);
                return json;

            }
            catch (Exception exception) {
                // The exception is rethrown, so the caller never sees this object.
                userDetails.put("errorMessage", exception);
                throw exception;
            }

        }
        else {
            // Status codes map to fixed messages, using the same wording as the PUT handling in
            // changeRemotePassword.
            if (responseCode == 401) {
                errorMessage = "Authentication error: Check the admin account password";
                userDetails.put("errorMessage", errorMessage);
            }
            else if (responseCode == 400) {
                errorMessage = "Check the new password";
                userDetails.put("errorMessage", errorMessage);
            }
            else if (responseCode == 403) {
                errorMessage = "Admin user doesn't have permission to change the password";
                userDetails.put("errorMessage", errorMessage);
            }
            else if (responseCode == 404) {
                errorMessage = "User doesn't exist";
                userDetails.put("errorMessage", errorMessage);
            }
            else {
                errorMessage = "Unknown error occurred";
                userDetails.put("errorMessage", errorMessage);
            }
        }
        return userDetails;

    }

    /**
     * Changes the password only after the HEAD probe reports isSync true; otherwise it returns
     * isResetDone false with no errorMessage. It prepares the PUT connection, reads the current
     * user record, builds the replacement body and sends it. The response status or I/O exception
     * is then mapped to isResetDone and errorMessage.
     */
    public JSONObject changeRemotePassword(JSONObject data) throws Exception {
        JSONObject resultData = new JSONObject();

        JSONObject connectionJson = this.openConnection(data);
        boolean isConnected = connectionJson.getBoolean("isSync");

        String rabbitMQUrl = data.getString("rabbitMQUrl");
        JSONArray proxyDetails = data.getJSONArray("proxyDetails");
        String encoded = data.getString("encoded");
        String pwdChangeURL = data.getString("pwdChangeURL");
        String userName = data.getString("userName");
        String newPassword = data.getString("newPassword");

        String errorMessage = "";

        if (isConnected) {
            BufferedWriter writer = null;
            JSONObject passJson = null;
            URL connectionUrl = new URL(pwdChangeURL);
            HttpsURLConnection connection = ConnectionUtils.getHTTPSURLConnection(connectionUrl, proxyDetails);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Basic " + encoded);

            // A non-200 lookup stops here with its message, so no PUT is sent.
            JSONObject userDetails = this.getRabbitUserDetails(pwdChangeURL, userName, proxyDetails, encoded);
            if (userDetails.has("errorMessage")) {
                resultData.put("errorMessage", userDetails.getString("errorMessage"));
                resultData.put("isResetDone", false);
                return resultData;
            }

            // The body is built only when the record has tags and hashing_algorithm. Otherwise
            // passJson stays null and the PUT goes out with an empty body.
            if (userDetails.has("tags")) {
                JSONArray tags = (JSONArray)userDetails.get("tags");
                // opt yields null when limits is absent, and org.json's put with a null value
                // leaves the key out of passJson.
                JSONObject limits = (JSONObject)userDetails.opt("limits");
                String hashAlgo = null;
                if (userDetails.has("hashing_algorithm")) {
                    hashAlgo = (String)userDetails.get("hashing_algorithm");
                }
                if (hashAlgo != null)
                {
                    if (tags != null)
                    {
                        // RabbitMQ uses a 4-byte random salt
                        final byte[] salt = new byte[4];
                        new SecureRandom().nextBytes(salt);
                        passJson = new JSONObject();
                        passJson.put("tags", tags);
                        passJson.put("limits", limits);
                        passJson.put("hashing_algorithm", hashAlgo);
                        // The new hash uses the user's existing algorithm, so the stored
                        // hashing_algorithm still fits it; for example, sha512 gives 4 salt bytes
                        // plus a 64-byte digest, encoded as 92 Base64 characters. An unmapped name
                        // passes null to rmqHash, whose NullPointerException is thrown outside the
                        // try below and leaves this method.
                        passJson.put("password_hash", rmqHash(salt, newPassword, hashTypeMap.get(hashAlgo)));
                    }
                }
            }
            // Writing the body and reading the status happen inside this try so that network
            // failures become result fields. The body stream is closed before getResponseCode,
            // which completes the request and reads the reply.
            try (OutputStream outStream = connection.getOutputStream()) {
                writer = new BufferedWriter(new OutputStreamWriter(outStream, "UTF-8"));
                if (passJson != null) {
                    writer.write(passJson.toString());
                }
                writer.flush();
                writer.close();
                outStream.close();
                connection.connect();
                final int responseCode = connection.getResponseCode();
                // Only 204 No Content counts as success; any other status, 200 included, is mapped
                // to a message and recorded under responseCode.
                if (responseCode == HttpsURLConnection.HTTP_NO_CONTENT) {
                    resultData.put("isResetDone", true);
                }
                else {
                    if (responseCode == 401) {
                        errorMessage = "Authentication error: Check the admin account password";
                        resultData.put("errorMessage", errorMessage);
                    }
                    else if (responseCode == 400) {
                        errorMessage = "Check the new password";
                        resultData.put("errorMessage", errorMessage);
                    }
                    else if (responseCode == 403) {
                        errorMessage = "Admin user doesn't have permission to change the password";
                        resultData.put("errorMessage", errorMessage);
                    }
                    else if (responseCode == 404) {
                        errorMessage = "User doesn't exist";
                        resultData.put("errorMessage", errorMessage);
                    }
                    else {
                        errorMessage = "Unknown error occurred";
                        resultData.put("errorMessage", errorMessage);
                    }
                    LOGGER.info("Response Code from RabbitMQ Server in changeRabbitMQUserAccountPassword is: "
                        + String.valueOf(responseCode));
                    resultData.put("isResetDone", false);
                    resultData.put("responseCode", responseCode);
                }

            }
            catch (MalformedURLException exception) {
                errorMessage = "Invalid URL! Please provide the correct URL to proceed.";
                LOGGER.log(Level.INFO, exception.getMessage());
                LOGGER.log(Level.FINEST, exception.getMessage(), exception);
                resultData.put("isResetDone", false);
                resultData.put("errorMessage", errorMessage);
            }
            catch (UnknownHostException exception) {
                errorMessage = "Address of Host in URL could not be determined";
                LOGGER.log(Level.INFO, exception.getMessage());
                LOGGER.log(Level.FINEST, exception.getMessage(), exception);
                resultData.put("errorMessage", errorMessage);
                resultData.put("isResetDone", false);
            }
            catch (SocketTimeoutException exception) {
                errorMessage = "Taking too long to receive data. Check Network Connectivity";
                LOGGER.log(Level.INFO, exception.getMessage());
                LOGGER.log(Level.FINEST, exception.getMessage(), exception);
                resultData.put("errorMessage", errorMessage);
                resultData.put("isResetDone", false);
            }
            catch (IOException exception) {
                errorMessage = "IO Error while connecting to URL";
                LOGGER.log(Level.INFO, exception.getMessage());
                LOGGER.log(Level.FINEST, exception.getMessage(), exception);
                resultData.put("isResetDone", false);
                resultData.put("errorMessage", errorMessage);
            }
            catch (NullPointerException exception) {
                errorMessage = "Error! RabbitMQ password reset failed!";
                LOGGER.log(Level.SEVERE, exception.getMessage() + exception);
                resultData.put("isResetDone", false);
                resultData.put("errorMessage", errorMessage);
            }

        }
        else {
            // No errorMessage is set here, so changePassword returns false instead of throwing.
            resultData.put("isResetDone", false);
        }

        return resultData;
    }

    // Produces base64(salt + hash(salt + password)), the RabbitMQ password hash format
    private String rmqHash(final byte[] salt, final String plainPasswd, final String hashType) throws Exception {
        // Fails fast with named messages before any bytes are built.
        if (salt == null) {
            throw new NullPointerException("salt is null in rmqHash");
        }
        if (plainPasswd == null) {
            throw new NullPointerException("plainPasswd is in rmqHash");
        }
        if (hashType == null) {
            throw new NullPointerException("hashType is null in rmqHash");
        }
        final byte[] passwdBytes = plainPasswd.getBytes(StandardCharsets.UTF_8);
        final int saltLength = salt.length;
        final int passwdLength = passwdBytes.length;
        // saltedPasswd is the salt followed by the UTF-8 password bytes; for example, a 4-byte
        // salt and the password abc give 7 bytes to digest.
        final byte[] saltedPasswd = new byte[saltLength + passwdLength];
        System.arraycopy(salt, 0, saltedPasswd, 0, saltLength);
        System.arraycopy(passwdBytes, 0, saltedPasswd, saltLength, passwdLength);
        final byte[] hashedPasswd = getHash(saltedPasswd, hashType);
        final int hashLength = hashedPasswd.length;
        // The salt is prepended again to the digest so retrieveSalt can recover it; with MD5 this
        // is 4 + 16 = 20 bytes, encoded as 28 Base64 characters.
        final byte[] saltedHash = new byte[saltLength + hashLength];
        System.arraycopy(salt, 0, saltedHash, 0, saltLength);
        System.arraycopy(hashedPasswd, 0, saltedHash, saltLength, hashLength);
        return Base64.getEncoder().encodeToString(saltedHash);
    }

    /**
     * MessageDigest.getInstance throws NoSuchAlgorithmException for a name the runtime does not
     * provide; each call gets a new digest instance, so nothing is shared between calls.
     */
    private static byte[] getHash(final byte[] passwd, final String hashType) throws Exception {
        if (passwd == null) {
            throw new NullPointerException("passwd is null in getHash");
        }
        if (hashType == null) {
            throw new NullPointerException("hashType is null in getHash");
        }
        final MessageDigest hashValue = MessageDigest.getInstance(hashType);
        return hashValue.digest(passwd);
    }

    // The salt is the first 4 bytes of the decoded hash
    private byte[] retrieveSalt(final String passwdHashB64) throws Exception {
        if (passwdHashB64 == null) {
            throw new NullPointerException("passwdHashB64 is null in retrieveSalt");
        }
        final byte[] passwdHashBytes = Base64.getDecoder().decode(passwdHashB64);
        return Arrays.copyOfRange(passwdHashBytes, 0, 4);
    }

}
