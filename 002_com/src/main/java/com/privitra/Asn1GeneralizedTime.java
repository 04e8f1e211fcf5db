/*
 * Represents an ASN.1 GeneralizedTime as a Date. setContent parses four-digit-year content bytes
 * through Asn1TimeParser, and getContent renders the date back to ASCII bytes via toString.
 */
package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Asn1GeneralizedTime implements Asn1Object
{
    private Date time;

    @Override
    public final Tag getTag() {
      return Tag.GENERALIZED_TIME;
    }

    @Override
    public final Asn1Contents getContent() {
      return new Asn1Contents(AsciiCodec.toBytes(toString()));
    }

    @Override
    public final void setContent(Asn1Contents encoding) throws IOException {
      this.time = Asn1TimeParser.parseTime(encoding.content, false);
    }

    @Override
    public final String toString() {
      // Always writes milliseconds and a Z suffix in UTC, so a time of 14:05:09.007 UTC ends in
      // 140509.007Z.
      SimpleDateFormat result = new SimpleDateFormat("yyyyMMddHHmmss.SSS'Z'", Locale.ENGLISH);
      result.setTimeZone(TimeZone.getTimeZone("UTC"));
      return result.format(time);
    }
}
