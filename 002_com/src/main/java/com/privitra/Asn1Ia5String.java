package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.nio.charset.StandardCharsets;

/**
 * ASN.1 IA5String (ASCII).
 */
public final class Asn1Ia5String implements Asn1Object {
    public String value;

    public Asn1Ia5String() {
    }

    public Asn1Ia5String(String value) {
        this.value = value;
    }

    @Override
    public final Tag getTag() {
        return Tag.IA5_STRING;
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
