/*
 * Padata value holding raw bytes. It encodes them as a SEQUENCE that wraps the bytes in context
 * tag 0, or as an empty array when there are no bytes.
 */
package com.privitra;

import java.io.IOException;
import java.util.Arrays;

public final class PaDataBinary
  implements PaDataValue
{
  private byte[] data;

  public PaDataBinary()
  {
  }

  public PaDataBinary(byte[] data)
  {
    this.data = data;
  }

  @Override
  public final Object clone()
  {
    PaDataBinary copy = new PaDataBinary();
    // The clone gets its own array; data must be non-null here.
    copy.data = Arrays.copyOf(this.data, this.data.length);
    return copy;
  }

  @Override
  public final byte[] encode()
    throws IOException
  { 
    // Zero-length data yields zero bytes, not an empty SEQUENCE; null data throws
    // NullPointerException.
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
        // 48 (0x30) is the SEQUENCE tag wrapping the tagged field.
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
