/*
 * Builds a DER SEQUENCE of two context-tagged fields: field 0 holds the integer version given to
 * the constructor, and field 1 holds the bytes a subclass returns from encodeContent. Subclasses
 * supply only the inner content, while the outer layout stays fixed by the final encode method.
 */
package com.privitra;

import java.io.IOException;
import java.math.BigInteger;

public abstract class AsnEncodable {

    private int version;

    public AsnEncodable(int version) {
        this.version = version;
    }

    /**
     * A fresh DerEncoder is made before each field, so each tagged field wraps only its own bytes.
     * The finished fieldsEncoder is then wrapped once in tag 0x30. For TsPasswordCredentials, the
     * result is SEQUENCE { [0] INTEGER 1, [1] the credential sequence }.
     */
    public final byte[] encode() throws IOException {
        DerEncoder valueEncoder = new DerEncoder();

        DerEncoder fieldsEncoder = new DerEncoder();

        valueEncoder.writeInteger(BigInteger.valueOf(this.version));
        fieldsEncoder.writeTagged(Asn1Tags.contextTag((byte)0x80, true, (byte) 0), valueEncoder);

        valueEncoder = new DerEncoder();

        valueEncoder.writeBytes(encodeContent());

        fieldsEncoder.writeTagged(Asn1Tags.contextTag((byte)0x80, true, (byte) 0x01), valueEncoder);

        valueEncoder = new DerEncoder();

        valueEncoder.writeTagged((byte)0x30, fieldsEncoder);

        return valueEncoder.toByteArray();
    }

    protected abstract byte[] encodeContent() throws IOException;

}
