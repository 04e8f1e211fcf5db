/*
 * Keeps a BMP string's content octets exactly as set, with no character decoding, and hands the
 * same object back from getContent.
 */
package com.privitra;

import com.privitra.asn1.basic.Tag;

public final class Asn1BmpString implements Asn1Object {
    private Asn1Contents content;

    @Override
    public final Tag getTag() {
        return Tag.BMP_STRING;
    }

    @Override
    public final Asn1Contents getContent() {
        return content;
    }

    @Override
    public final void setContent(Asn1Contents content) {
        this.content = content;
    }
}
