/*
 * Holds the encoded contents of an ASN.1 SEQUENCE without decoding its elements; setContent stores
 * the Asn1Contents that getContent later returns.
 */
package com.privitra;

import com.privitra.asn1.basic.Tag;

public final class Asn1SequenceWrapper implements Asn1Object {
    private Asn1Contents encoding;

    @Override
    public final Tag getTag() {
      return Tag.SEQUENCE;
    }

    @Override public final Asn1Contents getContent() {
      return this.encoding;
    }

    @Override 
    public final void setContent(Asn1Contents encoding) {
      this.encoding = encoding;
    }
}
