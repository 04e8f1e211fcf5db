package com.privitra;

import java.io.IOException;
import java.util.Arrays;

/**
 * Binary padata value, encoded the same way as PaDataOctets.
 */
public final class PaDataBinary
  implements PaDataValue
{
  private byte[] data;

  public PaDataBinary()
  {
  }

  public PaDataBinary(byte[] paramArrayOfByte)
  {
    this.data = paramArrayOfByte;
  }

  @Override
  public final Object clone()
  {
    PaDataBinary localKrbPadataBinary = new PaDataBinary();
    // Throws NullPointerException when data is null.
    localKrbPadataBinary.data = Arrays.copyOf(this.data, this.data.length);
    return localKrbPadataBinary;
  }

  @Override
  public final byte[] encode()
    throws IOException
  { 
    // Empty data encodes as zero bytes.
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
