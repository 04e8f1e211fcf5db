/*
 * A numeric type with optional bytes, encoded as a DER sequence holding the type under tag 0 and,
 * when bytes are present, an octet string under tag 1.
 */
package com.privitra;

import java.io.IOException;

public final class TypedDataEntry {
    private int dataType;
    private byte[] dataValue;

    public TypedDataEntry() {
    }

    /**
     * Used only by copy; the public constructor leaves type 0 and no value.
     */
    private TypedDataEntry(int dataType, byte[] dataValue) {
        this.dataType = dataType;
        this.dataValue = dataValue;
    }

    /**
     * Clones the byte array; a null dataValue stays null, as encode tolerates null.
     */
    public final TypedDataEntry copy() {
        return new TypedDataEntry(this.dataType, this.dataValue == null ? null : this.dataValue.clone());
    }

    public final byte[] encode() throws IOException {
        DerEncoder derEncoder = new DerEncoder();
        DerEncoder fieldEncoder = new DerEncoder();
        fieldEncoder.putInt(this.dataType);
        derEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 0), fieldEncoder);
        // A null value leaves out tag 1, so the sequence holds only the type.
        if (this.dataValue != null) {
            fieldEncoder = new DerEncoder();
            fieldEncoder.putOctetString(this.dataValue);
            derEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 1), fieldEncoder);
        }
        fieldEncoder = new DerEncoder();
        fieldEncoder.putTagged((byte) 48, derEncoder);
        return fieldEncoder.toByteArray();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
