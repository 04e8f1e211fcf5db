package com.zoho.mickey.crypto;

/**
 * Stand-in for the framework's AES256Util. The framework's key is not to be had, so nothing
 * encrypted with it can be decrypted here: decrypt answers null, which callers treat as "no value".
 */
public class AES256Util {
    public static String decrypt(String encrypted) {
        return null;
    }
}
