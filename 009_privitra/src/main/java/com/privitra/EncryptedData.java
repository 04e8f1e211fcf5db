/*
 * Holds an encryption type, an optional key version and ciphertext, and converts them to and from
 * a DER sequence with fields 0, 1 and 2. encode writes field 1 only when keyVersion is set, and
 * decode fills fields by tag number, ignoring other tags. clone and setCipher copy the byte array
 * they store.
 */
package com.privitra;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Sequence;

public final class EncryptedData implements Encodable {
    public int keyType;
    /**
     * Boxed so that null can mean absent; a null value leaves field 1 out of encode.
     */
    public Integer keyVersion;
    public byte[] cipher;

    @Override
    public final Object clone() {
        EncryptedData copy = new EncryptedData();
        copy.keyType = this.keyType;
        // A null keyVersion or cipher stays null in the copy.
        if (this.keyVersion != null) {
            int intValue = this.keyVersion.intValue();
            copy.keyVersion = intValue;
        }
        if (this.cipher != null) {
            copy.cipher = new byte[this.cipher.length];
            System.arraycopy(this.cipher, 0, copy.cipher, 0, this.cipher.length);
        }
        return copy;
    }

    public final void setCipher(byte[] cipher) {
        // Stores a copy, so later changes to the caller's array don't alter this object; a null
        // argument throws NullPointerException.
        this.cipher = cipher.clone();
    }

    @Override
    public final byte[] encode() throws IOException {
        DerEncoder derEncoder = new DerEncoder();
        DerEncoder valueEncoder = new DerEncoder();
        valueEncoder.putBigInteger(BigInteger.valueOf(this.keyType));
        derEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 0), valueEncoder);
        valueEncoder = new DerEncoder();
        // When keyVersion is null, the empty encoder created just above is reused for the
        // ciphertext.
        if (this.keyVersion != null) {
            valueEncoder.putBigInteger(BigInteger.valueOf(this.keyVersion.longValue()));
            derEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 1), valueEncoder);
            valueEncoder = new DerEncoder();
        }
        valueEncoder.putOctetString(this.cipher);
        derEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 2), valueEncoder);
        valueEncoder = new DerEncoder();
        valueEncoder.putTagged((byte) 48, derEncoder);
        return valueEncoder.toByteArray();
    }

    @Override
    public final void decode(ASN1Sequence asnSequence) throws IOException {
        // Fields absent from the input keep their current values; on a new object keyVersion and
        // cipher stay null.
        Enumeration fields = asnSequence.getObjects();
        while (fields.hasMoreElements()) {
            AsnElement element = AsnElementParser.parse(fields.nextElement());
            switch (element.tagNo) {
                case 0:
                    this.keyType = AsnInteger.getInstance(element).getValue().intValue();
                    break;
                case 1:
                    this.keyVersion = AsnInteger.getInstance(element).getValue().intValue();
                    break;
                case 2:
                    this.cipher = AsnBytes.getInstance(element).bytes;
                    break;
                default:
                    break;
            }
        }
    }
}
