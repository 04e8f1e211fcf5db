/*
 * Holds an explicitly tagged ASN.1 value as raw contents: setContent stores the given Asn1Contents
 * and getContent returns that same object.
 */
package com.privitra;

import com.privitra.asn1.basic.Tag;

public final class Asn1ExplicitWrapper implements Asn1Object
{
    private Asn1Contents encoding;

    @Override 
    public final Tag getTag() { return Tag.EXPLICIT; }

    @Override 
    public final Asn1Contents getContent() { return this.encoding; }

    @Override 
    public final void setContent(Asn1Contents encoding) {
      this.encoding = encoding;
    }
}
