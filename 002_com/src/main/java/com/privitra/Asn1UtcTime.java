/*
 * Represents an ASN.1 UTCTime as a Date: setContent parses two-digit-year content through
 * Asn1TimeParser, and getContent writes the ASCII form produced by toString.
 */
package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Asn1UtcTime implements Asn1Object
{
    private Date time;

    @Override 
    public final Tag getTag() { return Tag.UTC_TIME; }

    @Override
    public final String toString() {
      // Writes a two-digit year and whole seconds in UTC with a Z suffix. Milliseconds are
      // dropped, and parsing maps the year back into 1950-2049.
      SimpleDateFormat result=
          new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ENGLISH);
      result.setTimeZone(TimeZone.getTimeZone("UTC"));
      return result.format(time);
    }

    @Override 
    public final Asn1Contents getContent() {
      return new Asn1Contents(AsciiCodec.toBytes(toString()));
    }

    @Override 
    public final void setContent(Asn1Contents encoding) throws IOException {
      this.time= Asn1TimeParser.parseTime(encoding.content, true);
    }
}
