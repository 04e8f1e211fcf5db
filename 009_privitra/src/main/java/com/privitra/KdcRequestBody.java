/*
 * Holds the fields of a KDC request body and encodes them as a DER sequence of tagged fields 0 to
 * 8, wrapped in an outer tag numbered 2 built with class byte 64. Fields 0, 1, 2 and 4 are always
 * written; the others only when present. copy and clone build a new body that deep-copies the
 * principal, key data, addresses, time and typed data list but shares realm.
 */
package com.privitra;

import java.io.IOException;
import java.math.BigInteger;

public final class KdcRequestBody {
    public int kdcOptions;
    public Realm realm;
    public PrincipalName clientName;
    public KeyData keyData;
    public int nonce;
    public KerberosTime till;
    public KeyData addresses;
    /**
     * -1 means unset, and encode writes field 7 only for other values.
     */
    public int keyType = -1;
    private TypedDataList preauthData;

    public final KdcRequestBody copy() {
        KdcRequestBody kdcRequestBody = new KdcRequestBody();
        kdcRequestBody.kdcOptions = this.kdcOptions;
        kdcRequestBody.realm = this.realm;
        // clientName and till must be non-null here, because both are dereferenced without a
        // check.
        kdcRequestBody.clientName = this.clientName.copy();
        if (this.keyData != null) {
            kdcRequestBody.keyData = this.keyData.copy();
        }
        kdcRequestBody.nonce = this.nonce;
        kdcRequestBody.till = new KerberosTime(this.till.time);
        if (this.addresses != null) {
            kdcRequestBody.addresses = this.addresses.copy();
        }
        kdcRequestBody.keyType = this.keyType;
        if (this.preauthData != null) {
            kdcRequestBody.preauthData = this.preauthData.copy();
        }
        return kdcRequestBody;
    }

    public final byte[] encode() throws IOException {
        DerEncoder optionsEncoder = new DerEncoder();
        DerEncoder fieldsEncoder = new DerEncoder();
        DerEncoder sequenceEncoder = new DerEncoder();
        // kdcOptions is written as an integer, not as a bit string.
        optionsEncoder.putBigInteger(BigInteger.valueOf(this.kdcOptions));
        fieldsEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 0), optionsEncoder);
        // Realm and principal produce their own encodings, which are embedded directly under tags
        // 1 and 2.
        fieldsEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 1), this.realm.encode());
        fieldsEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 2), this.clientName.toAsn1().getEncoded());
        if (this.keyData != null) {
            fieldsEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 3), this.keyData.encode());
        }
        DerEncoder nonceEncoder = new DerEncoder();
        // The nonce is always sent, as zero if it was never set.
        nonceEncoder.putBigInteger(BigInteger.valueOf(this.nonce));
        fieldsEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 4), nonceEncoder);
        if (this.till != null) {
            fieldsEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 5), this.till.encode());
        }
        if (this.addresses != null) {
            fieldsEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 6), this.addresses.encode());
        }
        if (this.keyType != -1) {
            DerEncoder keyTypeEncoder = new DerEncoder();
            keyTypeEncoder.putBigInteger(BigInteger.valueOf(this.keyType));
            fieldsEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 7), keyTypeEncoder);
        }
        if (this.preauthData != null) {
            fieldsEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 8), this.preauthData.encode());
        }
        // Fields stay in ascending tag order because each put appends in call order.
        sequenceEncoder.putTagged((byte) 48, fieldsEncoder);
        DerEncoder derEncoder = new DerEncoder();
        derEncoder.putTagged(Asn1Tags.makeTag((byte) 64, true, (byte) 2), sequenceEncoder);
        return derEncoder.toByteArray();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
