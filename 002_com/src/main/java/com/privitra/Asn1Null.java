/*
 * Represents ASN.1 NULL: content is always one shared, zero-length Asn1Contents, and setContent
 * ignores its argument, so decoding any contents leaves the object unchanged.
 */
package com.privitra;

import com.privitra.asn1.basic.Tag;

public final class Asn1Null implements Asn1Object
{
    private static final byte[] EMPTY_BYTES= new byte[0];

    private static final Asn1Contents EMPTY_ENCODING=
        new Asn1Contents(EMPTY_BYTES);

    @Override 
    public final Tag getTag() { return Tag.NULL; }

    @Override 
    public final Asn1Contents getContent() { return EMPTY_ENCODING; }

    @Override 
    public final void setContent(Asn1Contents encoding) {}
}
