package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.nio.charset.Charset;

/**
 * ASN.1 UniversalString, four bytes (UTF-32BE) a character.
 */
public final class Asn1UniversalString extends Asn1CharString {
    public Asn1UniversalString() {
        this(null);
    }

    public Asn1UniversalString(String value) {
        super(Tag.UNIVERSAL_STRING, Charset.forName("UTF-32BE"), value);
    }
}
