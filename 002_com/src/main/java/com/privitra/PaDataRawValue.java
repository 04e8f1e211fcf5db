/*
 * Padata value keeping raw bytes as given. It encodes them inside context tag 0 within a SEQUENCE,
 * and gives back an empty array for zero-length data.
 */
package com.privitra;

import java.io.IOException;
import java.util.Arrays;

public final class PaDataRawValue
  implements PaDataValue
{
  private byte[] data;

  public PaDataRawValue()
  {
  }

  public PaDataRawValue(byte[] data)
  {
    // Stores the caller's array itself, so later changes by the caller show through.
    this.data = data;
  }

  @Override
  public final Object clone()
  {
    PaDataRawValue copy = new PaDataRawValue();
    // clone copies the array, which needs data non-null.
    copy.data = Arrays.copyOf(this.data, this.data.length);
    return copy;
  }

  @Override
  public final byte[] encode()
    throws IOException
  {    
    // Zero-length data gives an empty result instead of an empty SEQUENCE.
    if (this.data.length > 0)
    {
        DerWriter derSeq;
        derSeq = new DerWriter();

        DerWriter dataWriter;
        dataWriter = new DerWriter();
        dataWriter.write(this.data);
        derSeq.writeTagged(DerTagging.create((byte)-128, false, (byte)0), dataWriter);

        DerWriter sequence;
        sequence = new DerWriter();
        // 48 (0x30) is the outer SEQUENCE tag.
        sequence.writeElement((byte)48, derSeq);

        return sequence.toByteArray();
    }
    return new byte[0];
  }

  @Override
  public final void decode(Asn1Sequence sequence)
    throws IOException
  {
  }
}
