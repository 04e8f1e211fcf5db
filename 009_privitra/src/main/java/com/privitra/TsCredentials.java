package com.privitra;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 * Only the version field is encoded. Domain, user, password and host are never written.
 */
public final class TsCredentials {

    private int version = 1;
    private String domain = null;
    private String user = null;
    private String password = null;
    private String host = null;

    public final byte[] encode() throws IOException {
        DerEncoder m2 = new DerEncoder();

        DerEncoder m3 = new DerEncoder();

        try {
            m3.writeInteger(BigInteger.valueOf((long) this.version));
            m2.writeTagged(Asn1Tags.contextTag((byte) 0x80, true, (byte) 0), m3);

            m3 = new DerEncoder();

            m3.writeTagged((byte) 0x30, m2);

            return m3.toByteArray();
        } catch (UnsupportedEncodingException e) {
            throw  new IOException(e);
        }
    }

}
