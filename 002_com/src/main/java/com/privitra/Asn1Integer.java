/*
 * Represents an INTEGER as a BigInteger, converted to and from two's-complement content octets.
 */
package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.math.BigInteger;

public class Asn1Integer implements Asn1Object {
    public BigInteger value;

    public Asn1Integer() {
    }

    /**
     * Delegates to the private BigInteger constructor; e.g. 255 later encodes as 00 FF, where the
     * leading zero keeps it positive.
     */
    public Asn1Integer(long value) {
        this(BigInteger.valueOf(value));
    }

    private Asn1Integer(BigInteger value) {
        this.value = value;
    }

    /** From an INTEGER or a field holding one under an explicit tag; see AsnInteger. */
    public static Asn1Integer getInstance(Object o) {
        return new Asn1Integer(AsnInteger.getInstance(o).getValue());
    }

    public final BigInteger getValue() {
        return value;
    }

    @Override
    public final Tag getTag() {
        return Tag.INTEGER;
    }

    @Override
    public final Asn1Contents getContent() {
        return new Asn1Contents(value.toByteArray());
    }

    @Override
    public final void setContent(Asn1Contents c) {
        // Empty content throws NumberFormatException from the BigInteger constructor, and the
        // single octet 0xFF decodes as -1.
        value = new BigInteger(c.content);
    }
}
