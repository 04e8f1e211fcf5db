/*
 * Holds a time and optional microseconds and DER-encodes them as a SEQUENCE. The time goes under
 * context tag 0; an INTEGER under context tag 1 follows only when microseconds is set.
 */
package com.privitra;

import java.io.IOException;
import java.util.Date;

public final class KerberosTimeWithMicros
{
  private Date time;
  private Integer microseconds;

  /**
   * Leaves time null, so clone and encode need it set first.
   */
  public KerberosTimeWithMicros()
  {
  }

  public KerberosTimeWithMicros(long millis)
  {
    this.time = new Date(millis);
    // null microseconds makes encode leave out the tag-1 field.
    this.microseconds = null;
  }

  public final void clearMicroseconds()
  {
    // Sets 0 rather than null, so encode then writes an explicit zero field.
    this.microseconds = Integer.valueOf(0);
  }

  @Override
  public final Object clone()
  {
    KerberosTimeWithMicros copy = new KerberosTimeWithMicros();
    // Date is mutable and so is copied; the Integer is immutable and can be shared.
    copy.time = new Date(this.time.getTime());
    copy.microseconds = this.microseconds;
    return copy;
  }

  public final byte[] encode()
    throws IOException
  {
    DerWriter derTime;
    derTime = new DerWriter();
    derTime.writeTime(this.time);
    DerWriter fields;
    fields = new DerWriter();
    // (byte)-128 is 0x80, the context-specific class bits.
    fields.writeTagged(DerTagging.create((byte)-128, true, (byte)0), derTime);

    if (this.microseconds != null)
    {
      DerWriter derInt;
      derInt = new DerWriter();
      derInt.writeInteger(this.microseconds.intValue());
      fields.writeTagged(DerTagging.create((byte)-128, true, (byte)1), derInt);
    }
    DerWriter sequence;
    sequence = new DerWriter();
    // 48 is 0x30, the DER SEQUENCE tag.
    sequence.writeElement((byte)48, fields);

    return sequence.toByteArray();
  }
}
