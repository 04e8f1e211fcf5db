/*
 * Mutable holder of one TsRequest message; version defaults to 2.
 */
package com.privitra;

public final class TsRequest {

    public int version = 2;
    public byte[][] negoTokens;
    public byte[] authInfo;
    public byte[] pubKeyAuth;
    public int errorCode;
    public byte[] clientNonce;


}
