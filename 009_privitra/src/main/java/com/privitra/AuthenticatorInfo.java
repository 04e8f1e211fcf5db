/*
 * Plain holder of public mutable fields; no code here reads or checks them.
 */
package com.privitra;

public final class AuthenticatorInfo {
    public KerberosTime timestamp;
    public int microseconds;
    public KeyData subkey;
    public int sequenceNumber;

    public AuthenticatorInfo() {
    }
}
