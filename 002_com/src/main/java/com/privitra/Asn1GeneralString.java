package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.nio.charset.StandardCharsets;

/**
 * ASN.1 GeneralString; Kerberos puts UTF-8 text in it.
 */
public final class Asn1GeneralString extends Asn1CharString {
    public Asn1GeneralString() {
        this(null);
    }

    public Asn1GeneralString(String value) {
        super(Tag.GENERAL_STRING, StandardCharsets.UTF_8, value);
    }
}
