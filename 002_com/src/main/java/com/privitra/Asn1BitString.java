/*
 * Holds a BIT STRING's content octets and passes them through the shared encode and decode path in
 * Asn1Contents.
 */
package com.privitra;

import com.privitra.asn1.basic.Tag;

public class Asn1BitString implements Asn1Object {
    public byte[] bytes;

    public Asn1BitString() {
    }

    /**
     * Prepends the DER unused-bits octet as zero, so {0xAB} becomes {0x00, 0xAB}.
     */
    public Asn1BitString(byte[] byteArray) {
        int length = byteArray.length;
        bytes = new byte[length + 1];
        bytes[0] = 0;
        System.arraycopy(byteArray, 0, bytes, 1, length);
    }

    @Override
    public final Tag getTag() {
        return Tag.BIT_STRING;
    }

    @Override
    public final Asn1Contents getContent() {
        return new Asn1Contents(bytes);
    }

    @Override
    public final void setContent(Asn1Contents c) {
        // Keeps the raw content, including the unused-bits octet.
        bytes = c.content;
    }
}
