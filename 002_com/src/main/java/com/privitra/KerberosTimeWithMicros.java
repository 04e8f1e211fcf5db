package com.privitra;

import java.io.IOException;
import java.util.Date;

/**
 * A Kerberos time with optional microseconds; when microseconds is null, field 1 is left out.
 */
public final class KerberosTimeWithMicros
{
  private Date time;
  private Integer microseconds;

  public KerberosTimeWithMicros()
  {
  }

  public KerberosTimeWithMicros(long paramLong)
  {
    this.time = new Date(paramLong);
    this.microseconds = null;
  }

  public final void clearMicroseconds()
  {
    // Sets microseconds to 0, so field 1 is still written, now as zero.
    this.microseconds = Integer.valueOf(0);
  }

  @Override
  public final Object clone()
  {
    KerberosTimeWithMicros localKerberosTimeWithMicros = new KerberosTimeWithMicros();
    // Throws NullPointerException if time was never set.
    localKerberosTimeWithMicros.time = new Date(this.time.getTime());
    localKerberosTimeWithMicros.microseconds = this.microseconds;
    return localKerberosTimeWithMicros;
  }

  /**
   * Builds SEQUENCE { [0] time, [1] microseconds, present only when not null }.
   */
  public final byte[] encode()
    throws IOException
  {
    DerWriter derSeq;
    derSeq = new DerWriter();
    derSeq.writeTime(this.time);
    DerWriter localSequence1;
    localSequence1 = new DerWriter();
    // -128 is the byte 0x80, the context-specific class, used here with tag number 0.
    localSequence1.writeTagged(DerTagging.create((byte)-128, true, (byte)0), derSeq);

    if (this.microseconds != null)
    {
      DerWriter derInt;
      derInt = new DerWriter();
      derInt.writeInteger(this.microseconds.intValue());
      localSequence1.writeTagged(DerTagging.create((byte)-128, true, (byte)1), derInt);
    }
    DerWriter localObject;
    localObject = new DerWriter();
    localObject.writeElement((byte)48, localSequence1);

    return localObject.toByteArray();
  }
}
