package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.nio.charset.StandardCharsets;

/**
 * ASN.1 UTF8String.
 */
public final class Asn1Utf8String implements Asn1Object {
    public String value;

    public Asn1Utf8String() {
    }

    public Asn1Utf8String(String value) {
        this.value = value;
    }

    @Override
    public final Tag getTag() {
        return Tag.UTF8_STRING;
    }

    @Override
    public final Asn1Contents getContent() {
        return new Asn1Contents(value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public final void setContent(Asn1Contents c) {
        value = new String(c.content, StandardCharsets.UTF_8);
    }

    @Override
    public final String toString() {
        return value;
    }
}
