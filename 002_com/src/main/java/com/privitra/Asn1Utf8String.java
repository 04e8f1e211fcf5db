package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.nio.charset.StandardCharsets;

/**
 * ASN.1 UTF8String.
 */
public final class Asn1Utf8String extends Asn1CharString {
    public Asn1Utf8String() {
        this(null);
    }

    public Asn1Utf8String(String value) {
        super(Tag.UTF8_STRING, StandardCharsets.UTF_8, value);
    }
}
