/*
 * Carries ASN.1 contents under the fixed Tag.WRAPPER without interpreting them; getContent returns
 * the very object that setContent last stored, or null before any call.
 */
package com.privitra;

import com.privitra.asn1.basic.Tag;

public final class Asn1Wrapper implements Asn1Object 
{
    private Asn1Contents encoding;

    @Override
    public final Tag getTag() {
      return Tag.WRAPPER;
    }

    @Override
    public final Asn1Contents getContent() {
      return this.encoding;
    }

    @Override
    public final void setContent(Asn1Contents encoding) {
      this.encoding = encoding;
    }
}
