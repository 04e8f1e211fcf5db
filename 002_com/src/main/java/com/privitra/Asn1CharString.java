package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.nio.charset.Charset;

/**
 * An ASN.1 character string: its text, encoded in the charset of its string type.
 */
public abstract class Asn1CharString implements Asn1Object {
    public String value;
    private final Tag tag;
    private final Charset charset;

    protected Asn1CharString(Tag tag, Charset charset, String value) {
        this.tag = tag;
        this.charset = charset;
        this.value = value;
    }

    @Override
    public final Tag getTag() {
        return tag;
    }

    @Override
    public final Asn1Contents getContent() {
        return new Asn1Contents(value.getBytes(charset));
    }

    @Override
    public final void setContent(Asn1Contents c) {
        value = new String(c.content, charset);
    }

    @Override
    public final String toString() {
        return value;
    }
}
