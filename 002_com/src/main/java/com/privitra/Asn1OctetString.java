/*
 * Wraps a raw byte array as an ASN.1 OCTET STRING: getContent builds a new Asn1Contents around the
 * public content field on each call, and setContent takes the array from the given contents.
 */
package com.privitra;

import com.privitra.asn1.basic.Tag;

public class Asn1OctetString implements Asn1Object 
{

    public byte[] content;

    public Asn1OctetString() {}

    public Asn1OctetString(byte[] content) {
      this.content= content;
    }

    @Override 
    public final Tag getTag() { return Tag.OCTET_STRING; }

    @Override 
    public final Asn1Contents getContent() { return new Asn1Contents(this.content); }

    @Override 
    public final void setContent(Asn1Contents encoding) {
      this.content= encoding.content;
    }
}
