package com.privitra;

import java.io.IOException;
import java.util.Arrays;

/**
 * Raw padata value bytes wrapped as [0] inside a SEQUENCE when encoded.
 */
public final class PaDataRawValue
  implements PaDataValue
{
  private byte[] data;

  public PaDataRawValue()
  {
  }

  public PaDataRawValue(byte[] paramArrayOfByte)
  {
    this.data = paramArrayOfByte;
  }

  @Override
  public final Object clone()
  {
    PaDataRawValue localKrbPadataInfoValue = new PaDataRawValue();
    // Throws NullPointerException when data was never set.
    localKrbPadataInfoValue.data = Arrays.copyOf(this.data, this.data.length);
    return localKrbPadataInfoValue;
  }

  @Override
  public final byte[] encode()
    throws IOException
  {    
    // Empty data gives an empty array, with no SEQUENCE written.
    if (this.data.length > 0)
    {
        DerWriter derSeq;
        derSeq = new DerWriter();

        DerWriter derInt;
        derInt = new DerWriter();
        derInt.write(this.data);
        derSeq.writeTagged(DerTagging.create((byte)-128, false, (byte)0), derInt);

        DerWriter localObject;
        localObject = new DerWriter();
        localObject.writeElement((byte)48, derSeq);

        return localObject.toByteArray();
    }
    return new byte[0];
  }

  @Override
  public final void decode(Asn1Sequence paramASN1Object)
    throws IOException
  {
  }
}
