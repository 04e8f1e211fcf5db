/*
 * Pairs a key type with key bytes and converts them to and from a DER sequence holding the type
 * under tag 0 and the bytes under tag 1. decode expects a sequence one level above the key fields:
 * it treats each element as a constructed value and reads the tagged fields from it.
 */
package com.privitra;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;

public final class KeyData {
    public int keyType;
    public byte[] keyValue;

    public KeyData() {
    }

    public KeyData(int keyType, byte[] keyValue) {
        this.keyType = keyType;
        this.keyValue = keyValue;
    }

    /**
     * The copy shares the same keyValue array, so changes to its bytes show in both objects.
     */
    public final KeyData copy() {
        KeyData keyData = new KeyData();
        keyData.keyType = this.keyType;
        keyData.keyValue = this.keyValue;
        return keyData;
    }

    public final byte[] encode() throws IOException {
        DerEncoder fieldsEncoder = new DerEncoder();
        DerEncoder valueEncoder = new DerEncoder();
        valueEncoder.putBigInteger(BigInteger.valueOf(this.keyType));
        fieldsEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 0), valueEncoder);
        valueEncoder = new DerEncoder();
        valueEncoder.putOctetString(this.keyValue);
        fieldsEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 1), valueEncoder);
        valueEncoder = new DerEncoder();
        valueEncoder.putTagged((byte) 48, fieldsEncoder);
        return valueEncoder.toByteArray();
    }

    public final void decode(AsnSequence asnSequence) {
        Enumeration sequences = asnSequence.getObjects();
        while (sequences.hasMoreElements()) {
            // If several constructed elements appear, later tags overwrite earlier values; tags
            // other than 0 and 1 are ignored.
            Enumeration fields = AsnConstructed.getInstance(sequences.nextElement()).getObjects();
            while (fields.hasMoreElements()) {
                AsnElement element = AsnElementParser.parse(fields.nextElement());
                switch (element.tagNo) {
                    case 0:
                        this.keyType = AsnInteger.getInstance(element).getValue().intValue();
                        break;
                    case 1:
                        this.keyValue = AsnBytes.getInstance(element).bytes;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
