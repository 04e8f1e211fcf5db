package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.nio.charset.StandardCharsets;

/**
 * ASN.1 GeneralString; Kerberos puts UTF-8 text in it.
 */
public final class Asn1GeneralString implements Asn1Object {
    public String value;

    public Asn1GeneralString() {
    }

    public Asn1GeneralString(String value) {
        this.value = value;
    }

    @Override
    public final Tag getTag() {
        return Tag.GENERAL_STRING;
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
