package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.nio.charset.Charset;

/**
 * ASN.1 UniversalString, four bytes (UTF-32BE) a character.
 */
public final class Asn1UniversalString implements Asn1Object {
    private static final Charset UTF32 = Charset.forName("UTF-32BE");
    public String value;

    public Asn1UniversalString() {
    }

    public Asn1UniversalString(String value) {
        this.value = value;
    }

    @Override
    public final Tag getTag() {
        return Tag.UNIVERSAL_STRING;
    }

    @Override
    public final Asn1Contents getContent() {
        return new Asn1Contents(value.getBytes(UTF32));
    }

    @Override
    public final void setContent(Asn1Contents c) {
        value = new String(c.content, UTF32);
    }

    @Override
    public final String toString() {
        return value;
    }
}
