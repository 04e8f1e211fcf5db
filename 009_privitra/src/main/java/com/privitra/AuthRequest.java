/*
 * Builds a KDC request message and serializes it as DER. prepare combines the config's option set,
 * the current time shifted by the configured offset, the encryption types and the local address
 * into a KdcRequestBuilder stored in request. encode then writes the protocol version, the message
 * type, optional PaData entries and that builder's output as tagged fields of one sequence,
 * wrapped in an outer tag numbered by the message type. prepare must therefore run before encode.
 * decode does nothing in this class.
 */
package com.privitra;

import java.io.IOException;
import java.math.BigInteger;
import java.util.EnumSet;

public class AuthRequest extends KdcMessage {
    /**
     * A null or empty array leaves field 3 out of encode, and null elements inside the array are
     * skipped.
     */
    public PaData[] paData = null;
    /**
     * Set by prepare and read by encode for field 4.
     */
    public KdcRequestBuilder request;
    protected KerberosConfig config;
    protected PrincipalName clientName;
    protected byte[] salt;

    public AuthRequest(int messageType) {
        super(messageType);
    }

    /**
     * Same as the three-argument form with no end time and no additional tickets, so the end time
     * defaults to the start time.
     */
    public final void prepare(boolean flag) throws ChannelException, IOException {
        prepare(flag, null, null);
    }

    public final void prepare(boolean flag, KerberosTime endTime, AdditionalTicket[] additionalTickets) throws ChannelException, IOException {
        KerberosTime startTime;
        PrincipalName clientName = getClientName();
        // The option is added to the config's own set, not to a copy, so it stays there for later
        // requests made with this config.
        EnumSet enumSet = this.config.options;
        if (additionalTickets != null) {
            enumSet.add(KdcOption.ENC_TKT_IN_SKEY);
        }
        // Both times come from one clock reading plus the config's offset; when no endTime is
        // given, start and end are equal.
        long currentTimeMillis = System.currentTimeMillis() + KerberosConfig.getTimeOffset();
        startTime = new KerberosTime(currentTimeMillis);
        if (endTime == null) {
            endTime = new KerberosTime(currentTimeMillis);
        }
        // flag is used only to choose the encryption types.
        int[] encryptionTypes = this.config.getEncryptionTypes(flag);
        // The address list holds exactly one entry, made from the local address bytes.
        byte[] addressBytes = KerberosUtils.getLocalAddressBytes();
        TaggedValue taggedValue = new TaggedValue(addressBytes);
        TaggedValueList addresses = new TaggedValueList();
        addresses.add(taggedValue);
        // The local clientName from getClientName and the clientName field are passed as two
        // separate principal arguments.
        this.request = new KdcRequestBuilder(enumSet, clientName, this.clientName, startTime, endTime, this.salt, encryptionTypes, addresses, additionalTickets);
    }

    public final byte[] encode() throws IOException, ChannelException {
        DerEncoder derEncoder = new DerEncoder();
        DerEncoder fieldsEncoder = new DerEncoder();
        // Each scalar goes into a fresh encoder and is then embedded under its field tag in
        // fieldsEncoder; derEncoder is reassigned before each reuse so earlier bytes don't leak
        // into the next field.
        derEncoder.putBigInteger(BigInteger.valueOf(this.protocolVersion));
        fieldsEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 1), derEncoder);
        derEncoder = new DerEncoder();
        derEncoder.putBigInteger(BigInteger.valueOf(this.messageType));
        fieldsEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 2), derEncoder);
        if (this.paData != null && this.paData.length > 0) {
            DerEncoder entriesEncoder = new DerEncoder();
            // Each non-null entry becomes a sequence holding its type under tag 1 and, if present,
            // its encoded value as an octet string under tag 2; the entries are concatenated and
            // wrapped in one sequence.
            for (int i = 0; i < this.paData.length; i++) {
                if (this.paData[i] != null) {
                    PaData paData = this.paData[i];
                    DerEncoder entryFieldsEncoder = new DerEncoder();
                    derEncoder = new DerEncoder();
                    derEncoder.putInt(paData.type);
                    entryFieldsEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 1), derEncoder);
                    if (paData.value != null) {
                        derEncoder = new DerEncoder();
                        derEncoder.putOctetString(paData.value.getEncoded());
                        entryFieldsEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 2), derEncoder);
                    }
                    DerEncoder entryEncoder = new DerEncoder();
                    entryEncoder.putTagged((byte) 48, entryFieldsEncoder);
                    entriesEncoder.write(entryEncoder.toByteArray());
                }
            }
            DerEncoder paDataEncoder = new DerEncoder();
            paDataEncoder.putTagged((byte) 48, entriesEncoder);
            fieldsEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 3), paDataEncoder);
        }
        fieldsEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 4), this.request.encode(this.messageType));
        derEncoder = new DerEncoder();
        derEncoder.putTagged((byte) 48, fieldsEncoder);
        fieldsEncoder = new DerEncoder();
        // The outer tag number is the message type itself, built with class byte 64 instead of the
        // field class.
        fieldsEncoder.putTagged(Asn1Tags.makeTag((byte) 64, true, (byte) this.messageType), derEncoder);
        return fieldsEncoder.toByteArray();
    }

    /**
     * Returns null in this class; prepare passes this result to the builder as the first
     * principal.
     */
    public PrincipalName getClientName() {
        return null;
    }

    @Override
    public final void decode(byte[] data) {
    }
}
