package com.privitra;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Encodes SEQUENCE { [0] version, [1] OCTET STRING holding the subclass content }.
 */
public abstract class AsnEncodable {

    private int version;

    public AsnEncodable(int version) {
        this.version = version;
    }

    public final byte[] encode() throws IOException {
        DerEncoder m2 = new DerEncoder();

        DerEncoder m3 = new DerEncoder();

        m2.writeInteger(BigInteger.valueOf((long) this.version));
        // Context tag 0 wraps the version. The content goes under tag 1, and both are then
        // enclosed in a universal SEQUENCE (0x30).
        m3.writeTagged(Asn1Tags.contextTag((byte)0x80, true, (byte) 0), m2);

        m2 = new DerEncoder();

        m2.writeBytes(encodeContent());

        m3.writeTagged(Asn1Tags.contextTag((byte)0x80, true, (byte) 0x01), m2);

        m2 = new DerEncoder();

        m2.writeTagged((byte)0x30, m3);

        return m2.toByteArray();
    }

    protected abstract byte[] encodeContent() throws IOException;

}
