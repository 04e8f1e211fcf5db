package com.privitra;

/**
 * Plain holder with no encoding logic; all fields start at their defaults.
 */
public final class AuthenticatorInfo {
    public KerberosTime timestamp;
    public int microseconds;
    public EncryptionKey subkey;
    public int sequenceNumber;

    public AuthenticatorInfo() {
    }
}
