package com.privitra;

import java.io.IOException;
import java.util.Arrays;

/**
 * Raw octets wrapped as [0] inside a SEQUENCE.
 */
public final class PaDataOctets
  implements PaDataValue
{
  private byte[] data;

  public PaDataOctets()
  {
  }

  public PaDataOctets(byte[] paramArrayOfByte)
  {
    this.data = paramArrayOfByte;
  }

  @Override
  public final Object clone()
  {
    PaDataOctets localKrbPadataOctets = new PaDataOctets();
    // Throws NullPointerException when data is null, as with the no-argument constructor.
    localKrbPadataOctets.data = Arrays.copyOf(this.data, this.data.length);
    return localKrbPadataOctets;
  }

  @Override
  public final byte[] encode()
    throws IOException
  {
    // Empty data encodes as zero bytes, with no SEQUENCE written at all.
    if (this.data.length > 0)
    {
        DerWriter derSeq;

        derSeq = new DerWriter();
        DerWriter derInt;
        derInt = new DerWriter();
        derInt.write(this.data);
        // The raw data is written under tag [0] with the flag set to false.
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
