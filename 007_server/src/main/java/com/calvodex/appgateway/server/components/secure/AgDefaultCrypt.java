/*
 * Encrypts and decrypts strings with AES, using one master key kept in the file at
 * AgProps.MAIN_OPEN_KEY_PATH. The constructor runs initialize, which loads the key once. If the
 * file is missing, a new 256-bit key is generated and written to it as Base64 text, and the file's
 * text is then decoded into a SecretKeySpec. encryptString and decryptString each build a fresh
 * AES/ECB/PKCS5Padding cipher with that key, converting between Base64 ciphertext and UTF-8 text.
 * They report failure through a ResultObject whose status stays false rather than by throwing.
 */
package com.calvodex.appgateway.server.components.secure;

import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.server.resources.interfaces.crypto.AgEncryptDecrypt;
import com.calvodex.appgateway.shared.constants.AppState;
import com.calvodex.appgateway.shared.dataobjects.result.ResultObject;
import com.calvodex.appgateway.shared.exceptions.AppGatewayInitException;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.inout.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class AgDefaultCrypt implements AgEncryptDecrypt {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgDefaultCrypt.class.getName());

    /**
     * The same algorithm name feeds both KeyGenerator and SecretKeySpec, so a freshly generated
     * key and one read back from the file are treated alike.
     */
    private final String algorithm = "AES";
    private final String charSet = "UTF-8";
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Stays null until initialize runs; once set it is never replaced.
     */
    private SecretKey masterKey = null;
    private AppState state = AppState.NEW;

    AgDefaultCrypt() {
        initialize();
    }

    @Override
    public AgEncryptDecrypt initialize() {
        // Any failure here, such as an unreadable file or bad Base64, becomes
        // AppGatewayInitException, so the constructor fails instead of leaving masterKey null.
        try {
            // if instance already loaded, no need
            if (Objects.isNull(this.masterKey)) {
                this.masterKey = getSecretKey();
            }
            // after exiting from here, update to loaded state
            this.state = AppState.LOADED;
            return this;
        } catch (final Exception exception) {
            //  when ever an exception, do not proceed
            throw new AppGatewayInitException(exception);
        }
    }

    private void createNewSecretKey(final File masterKeyFile) throws NoSuchAlgorithmException, IOException {
        masterKeyFile.createNewFile();
        final SecretKey secretKey = generateUniqueRandKey();
        // The key is stored as Base64 text so that getSecretKey can read it back as a string; an
        // IOException inside the callback is rethrown unchecked because the lambda cannot throw
        // checked exceptions.
        FileUtils.io.fileWriter(masterKeyFile, false, writeStream -> {
            try {
                writeStream.write(Base64.getEncoder().encodeToString(secretKey.getEncoded()).getBytes(StandardCharsets.UTF_8));
            } catch (final IOException ioException) {
                throw new RuntimeException(ioException);
            }
        });
    }

    private SecretKey getSecretKey() throws NoSuchAlgorithmException, IOException {

        final String keyPath = getMasterKeyFilePath();

        final File masterKeyFile = new File(keyPath);
        // if the location is not exists, create a sample key
        if (!masterKeyFile.exists()) {
            // create the new key
            createNewSecretKey(masterKeyFile);
        }
        final String encodedKey = FileUtils.nio.fileReader(masterKeyFile);
        final byte[] decodedKey = Base64.getDecoder().decode(encodedKey);
        // The key length comes from the file. A key from generateUniqueRandKey decodes to 32
        // bytes; a length AES does not accept fails later in Cipher.init, which the encrypt and
        // decrypt methods catch and log.
        return new SecretKeySpec(decodedKey, 0, decodedKey.length, algorithm);
    }

    private SecretKey generateUniqueRandKey() throws NoSuchAlgorithmException {
        final KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
        // 256 bits gives a 32-byte key, which is 44 Base64 characters in the file.
        keyGenerator.init(256);
        return keyGenerator.generateKey();
    }

    @Override
    public ResultObject encrypt(final Object data) {
        return encryptString(data.toString());
    }

    @Override
    public ResultObject decrypt(final Object data) {
        return decryptString(data.toString());
    }

    @Override
    public ResultObject<String> encryptString(final String data) {
        // Status starts false and becomes true only after doFinal succeeds, so callers must check
        // status before reading the data.
        final ResultObject<String> resultObject = new ResultObject<>(false);
        try {
            // A new Cipher on each call keeps callers from sharing cipher state; for example, the
            // 5 bytes of "hello" pad to one 16-byte block and come out as 24 Base64 characters.
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, masterKey);
            resultObject.setResultData(Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(charSet)))).setStatus(true);
        } catch (final Exception exception) {
            LOGGER.exception(exception);
        }
        return resultObject;
    }

    /**
     * Decrypt the string data with the presence of the {@link AgEncryptDecrypt}
     *
     * @param encryptedData base64 encoded encrypted data
     * @return decrypted data object
     */
    @Override
    public ResultObject<String> decryptString(final String encryptedData) {
        final ResultObject<String> resultObject = new ResultObject<>(false);
        try {
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, masterKey);
            // Bad Base64, a wrong key or bad padding throws inside the try, so the result stays
            // status false with no data.
            resultObject.setResultData(new String(cipher.doFinal(Base64.getDecoder().decode(encryptedData)), StandardCharsets.UTF_8));
            resultObject.setStatus(true);
        } catch (final Exception exception) {
            LOGGER.exception(exception);
        }
        return resultObject;
    }

    /**
     * Path of the file that holds the base64 encoded master key
     *
     * @return master key file path
     */
    @Override
    public String getMasterKeyFilePath() {
        // getSecretKey uses this path both to load the key and to create it.
        return AgProps.MAIN_OPEN_KEY_PATH;
    }
}
