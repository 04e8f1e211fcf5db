package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.nio.charset.StandardCharsets;

/**
 * ASN.1 VisibleString (ASCII).
 */
public final class Asn1VisibleString extends Asn1CharString {
    public Asn1VisibleString() {
        this(null);
    }

    public Asn1VisibleString(String value) {
        super(Tag.VISIBLE_STRING, StandardCharsets.US_ASCII, value);
    }
}
