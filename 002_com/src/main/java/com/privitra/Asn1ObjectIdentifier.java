/*
 * Converts an ASN.1 object identifier between dotted text in oid and its base-128 content bytes.
 * getContent encodes oid on first use and caches the bytes; setContent keeps the given bytes and
 * rebuilds oid from them.
 */
package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.io.ByteArrayOutputStream;

public final class Asn1ObjectIdentifier implements Asn1Object
{
    public String oid;

    private Asn1Contents encoding;

    public Asn1ObjectIdentifier() {}

    public Asn1ObjectIdentifier(String oid) {
      this.oid= oid;
    }

    @Override 
    public final Tag getTag() { return Tag.OBJECT_IDENTIFIER; }

    @Override 
    public final Asn1Contents getContent() {
      // Once cached, the encoding is returned as is, even if oid is reassigned afterwards.
      if (this.encoding == null) {
        this.encoding= new Asn1Contents(encodeOid(this.oid));
      }
      return this.encoding;
    }

    @Override 
    public final void setContent(Asn1Contents encoding) {
      this.encoding= encoding;

      byte[] encodedOid= encoding.content;
      StringBuilder sb= new StringBuilder();
      int len= encodedOid.length;
      // The first byte packs the first two arcs as 40*X+Y, so 0x2A (42) decodes to 1.2, and values
      // from 80 up go to arc 2.
      int first= encodedOid[0];
      if (first < 80) {
        sb.append(first / 40);
        sb.append('.');
        sb.append(first % 40);
      } else {
        sb.append('2');
        sb.append('.');
        sb.append(first - 80);
      }
      long value= 0;
      for (int i= 1; i < len; i++) {
        // Each later arc is built from 7-bit groups, and a byte with the high bit clear ends it,
        // so 0x86 0x48 gives 6*128+72 = 840.
        value=
            (value << 7) | (encodedOid[i] & 0x7f);
        if ((encodedOid[i] & 0x80) == 0) {
          sb.append('.');
          sb.append(value);
          value= 0;
        }
      }
      this.oid= sb.toString();
    }

    private static final byte[] encodeOid(String oid) {
      String[] parts= oid.split("\\.");
      int first= Integer.parseInt(parts[0], 10) * 40 + Integer.parseInt(parts[1], 10);

      int len= parts.length;
      ByteArrayOutputStream baos= new ByteArrayOutputStream(len << 1);
      baos.write(first);
      long encoded;
      for (int i= 2; i < len; i++) {
        encoded= Long.parseLong(parts[i], 10);
        if (encoded < 128) {
          baos.write((int) encoded);
        } else {
          for (int j= (64 - Long.numberOfLeadingZeros(encoded) + 6) / 7 - 1; j > 0; j--) {
            baos.write(0x80 | ((int) (encoded >> j * 7) & 0x7f));
          }
          baos.write((int) encoded & 0x7f);
        }
      }
      return baos.toByteArray();
    }
}
