package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.nio.charset.StandardCharsets;

/**
 * ASN.1 VisibleString (ASCII).
 */
public final class Asn1VisibleString implements Asn1Object {
    public String value;

    public Asn1VisibleString() {
    }

    public Asn1VisibleString(String value) {
        this.value = value;
    }

    @Override
    public final Tag getTag() {
        return Tag.VISIBLE_STRING;
    }

    @Override
    public final Asn1Contents getContent() {
        return new Asn1Contents(value.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public final void setContent(Asn1Contents c) {
        value = new String(c.content, StandardCharsets.US_ASCII);
    }

    @Override
    public final String toString() {
        return value;
    }
}
