package com.privitra;

import java.io.IOException;

/**
 * Boolean padata value, encoded as SEQUENCE { [0] BOOLEAN }.
 */
public final class PaDataBoolean
  implements PaDataValue
{
  private Boolean value;

  public PaDataBoolean()
  {
    super();
  }

  /**
   * The byte argument is ignored; the value is always true.
   */
  public PaDataBoolean(byte paramByte)
  {
    super();
    this.value = Boolean.TRUE;
  }

  @Override
  public final Object clone()
  {
    PaDataBoolean localPaDataBoolean = new PaDataBoolean();
    // Throws NullPointerException when value is unset, as after the no-argument constructor.
    localPaDataBoolean.value = this.value.booleanValue();
    return localPaDataBoolean;
  }

  @Override
  public final byte[] encode()
    throws IOException
  {
    DerWriter derSeq = new DerWriter();
    DerWriter derInt2 = new DerWriter();
    // BOOLEAN tag, length 1, then 0xFF for true or 0x00 for false
    if (this.value.booleanValue())
    {
      // Bytes 0x01, 0x01, 0xFF give a DER BOOLEAN TRUE.
      derInt2.write(1);
      derInt2.writeLength(1);
      derInt2.write(255);
    }
    else
    {
      derInt2.write(1);
      derInt2.writeLength(1);
      derInt2.write(0);
    }
    derSeq.writeTagged(DerTagging.create((byte)-128, true, (byte)0), derInt2);
    DerWriter localObject = new DerWriter();
    localObject.writeElement((byte)48, derSeq);

    return localObject.toByteArray();
  }

  @Override
  public final void decode(Asn1Sequence paramASN1Object)
    throws IOException
  {
  }
}
