package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.nio.charset.StandardCharsets;

/**
 * ASN.1 IA5String (ASCII).
 */
public final class Asn1Ia5String extends Asn1CharString {
    public Asn1Ia5String() {
        this(null);
    }

    public Asn1Ia5String(String value) {
        super(Tag.IA5_STRING, StandardCharsets.US_ASCII, value);
    }
}
