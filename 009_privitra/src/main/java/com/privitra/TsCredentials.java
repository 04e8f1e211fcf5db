/*
 * Encodes a DER SEQUENCE holding only context field 0 with the integer version 1; the domain,
 * user, password and host fields are never written by encode.
 */
package com.privitra;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

public final class TsCredentials {

    private int version = 1;
    private String domain = null;
    private String user = null;
    private String password = null;
    private String host = null;

    /**
     * Uses one encoder for the field list and a fresh one to wrap it in tag 0x30. An
     * UnsupportedEncodingException is rethrown as IOException.
     */
    public final byte[] encode() throws IOException {
        DerEncoder fieldsEncoder = new DerEncoder();

        DerEncoder valueEncoder = new DerEncoder();

        try {
            valueEncoder.writeInteger(BigInteger.valueOf(this.version));
            fieldsEncoder.writeTagged(Asn1Tags.contextTag((byte) 0x80, true, (byte) 0), valueEncoder);

            valueEncoder = new DerEncoder();

            valueEncoder.writeTagged((byte) 0x30, fieldsEncoder);

            return valueEncoder.toByteArray();
        } catch (UnsupportedEncodingException e) {
            throw  new IOException(e);
        }
    }

}
