/*
 * Stores an ENUMERATED as a BigInteger in two's-complement content octets, so 128 encodes as 00
 * 80; empty content makes the BigInteger constructor throw NumberFormatException.
 */
package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.math.BigInteger;

public final class Asn1Enumerated implements Asn1Object {
    private BigInteger value;

    @Override
    public final Tag getTag() {
        return Tag.ENUMERATED;
    }

    @Override
    public final Asn1Contents getContent() {
        return new Asn1Contents(value.toByteArray());
    }

    @Override
    public final void setContent(Asn1Contents content) {
        value = new BigInteger(content.content);
    }
}
