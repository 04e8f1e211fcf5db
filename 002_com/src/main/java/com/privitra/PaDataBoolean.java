/*
 * Padata value holding a Boolean, encoded as a SEQUENCE with a DER BOOLEAN under context tag 0.
 */
package com.privitra;

import java.io.IOException;

public final class PaDataBoolean
  implements PaDataValue
{
  private Boolean value;

  /**
   * Leaves value null; clone and encode unbox it, so it must be set first.
   */
  public PaDataBoolean()
  {
    super();
  }

  /**
   * The byte argument is never read; this constructor always sets true.
   */
  public PaDataBoolean(byte ignored)
  {
    super();
    this.value = Boolean.TRUE;
  }

  @Override
  public final Object clone()
  {
    PaDataBoolean copy = new PaDataBoolean();
    // Unboxes and reboxes, so the copy holds an equal Boolean.
    copy.value = this.value.booleanValue();
    return copy;
  }

  @Override
  public final byte[] encode()
    throws IOException
  {
    DerWriter derSeq = new DerWriter();
    DerWriter derBoolean = new DerWriter();
    // BOOLEAN tag, length 1, then 0xFF for true or 0x00 for false
    if (this.value.booleanValue())
    {
      derBoolean.write(1);
      derBoolean.writeLength(1);
      derBoolean.write(255);
    }
    else
    {
      derBoolean.write(1);
      derBoolean.writeLength(1);
      derBoolean.write(0);
    }
    // (byte)-128 is 0x80, the context-specific class.
    derSeq.writeTagged(DerTagging.create((byte)-128, true, (byte)0), derBoolean);
    DerWriter sequence = new DerWriter();
    // 48 (0x30) is the outer SEQUENCE tag.
    sequence.writeElement((byte)48, derSeq);

    return sequence.toByteArray();
  }

  @Override
  public final void decode(Asn1Sequence sequence)
    throws IOException
  {
  }
}
