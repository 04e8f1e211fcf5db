/*
 * Carries pre-encoded bytes and wraps them for output. encode places the bytes as they are under
 * tag 0, built with the flag false, and wraps that in a sequence; empty data gives a zero-length
 * array instead. decode reads nothing.
 */
package com.privitra;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Sequence;

public final class RawDataElement implements Encodable {
    private byte[] data;

    public RawDataElement() {
    }

    public RawDataElement(byte[] data) {
        this.data = data;
    }

    @Override
    public final Object clone() {
        RawDataElement rawDataElement = new RawDataElement();
        // data must be non-null here; the copy gets its own array.
        rawDataElement.data = Arrays.copyOf(this.data, this.data.length);
        return rawDataElement;
    }

    @Override
    public final byte[] encode() throws IOException {
        if (this.data.length > 0) {
            DerEncoder derEncoder = new DerEncoder();
            DerEncoder valueEncoder = new DerEncoder();
            valueEncoder.write(this.data);
            derEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, false, (byte) 0), valueEncoder);
            valueEncoder = new DerEncoder();
            valueEncoder.putTagged((byte) 48, derEncoder);
            return valueEncoder.toByteArray();
        }
        return new byte[0];
    }

    @Override
    public final void decode(ASN1Sequence asnSequence) throws IOException {
    }
}
