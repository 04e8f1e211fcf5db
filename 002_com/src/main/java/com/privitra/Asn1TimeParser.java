/*
 * Parses the ASCII digits of an ASN.1 UTCTime or GeneralizedTime into a Date. parseTime reads
 * year, month, day, hour and minute, then optional seconds and fraction. It ends at either Z or a
 * signed hhmm offset that it folds into UTC.
 */
package com.privitra;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class Asn1TimeParser {

    private static final TimeZone UTC= TimeZone.getTimeZone("UTC");

    private static final int parseTwoDigits(byte[] bytes, int index) {
      return (bytes[index] - '0') * 10 + (bytes[index + 1] - '0');
    }

    public static final Date parseTime(byte[] bytes, boolean shortYears) {
      int index= 0;
      int year, month, day, hour, minute, second;
      int millis= 0;
      if (shortYears) {
        year=
            parseTwoDigits(bytes, index);
        // Two-digit years 00-49 map to 2000-2049 and 50-99 to 1950-1999, so 49 gives 2049 and 50
        // gives 1950.
        year += (year < 50) ? 2000 : 1900;
        index += 2;
      } else {
        year=
            (bytes[0] - '0') * 1000 + (bytes[1] - '0') * 100
                + (bytes[2] - '0') * 10 + (bytes[3] - '0');
        index += 4;
      }
      month=
          parseTwoDigits(bytes, index); index += 2;
      day= parseTwoDigits(bytes, index); index += 2;
      hour= parseTwoDigits(bytes, index); index += 2;
      minute= parseTwoDigits(bytes, index); index += 2;
      second= 0;
      // Seconds are read only when a digit follows the minutes. The input must continue past each
      // field, or the array access throws ArrayIndexOutOfBoundsException.
      if (isDigit(bytes[index])) {
        second= parseTwoDigits(bytes, index); index += 2;
      }
      if (bytes[index] == '.') {
        // Fraction digits accumulate as a plain integer into milliseconds, so .123 gives 123.
        for (index++; isDigit(bytes[index]); index++) {
          millis= millis * 10 + (bytes[index] - '0');
        }
      }

      boolean zulu= bytes[index] == 'Z';
      Calendar cal= Calendar.getInstance(UTC);
      cal.set(Calendar.YEAR, year);
      cal.set(Calendar.MONTH, month - 1);
      cal.set(Calendar.DAY_OF_MONTH, day);
      cal.set(Calendar.HOUR_OF_DAY, hour);
      cal.set(Calendar.MINUTE, minute);
      cal.set(Calendar.SECOND, second);
      cal.set(Calendar.MILLISECOND, millis);
      if (!zulu) {
        // A + offset is subtracted and a - offset added, so a local 12:30 at +0200 yields 10:30
        // UTC.
        boolean negative= (bytes[index] == '+');
        if (!negative && bytes[index] != '-') {
          throw new Asn1Exception("+ expected, actual: "
              + (char) bytes[index]);
        }
        index++;
        int oHour= parseTwoDigits(bytes, index); index += 2;
        int oMinute= parseTwoDigits(bytes, index);
        if (negative) {
          oHour= -oHour;
          oMinute= -oMinute;
        }
        cal.add(Calendar.HOUR_OF_DAY, oHour);
        cal.add(Calendar.MINUTE, oMinute);
      }
      return cal.getTime();
    }

    private static final boolean isDigit(byte b) {
      return (b > '/' && b < ':');
  }
}
