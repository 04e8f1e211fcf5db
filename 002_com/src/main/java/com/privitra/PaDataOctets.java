/*
 * Padata value wrapping an octet array. It encodes the array as a SEQUENCE around a context tag 0
 * element, or returns an empty array when there are no octets.
 */
package com.privitra;

import java.io.IOException;
import java.util.Arrays;

public final class PaDataOctets
  implements PaDataValue
{
  private byte[] data;

  public PaDataOctets()
  {
  }

  public PaDataOctets(byte[] data)
  {
    this.data = data;
  }

  @Override
  public final Object clone()
  {
    PaDataOctets copy = new PaDataOctets();
    // The copy gets its own array, so later changes to either one are not shared; data must be
    // non-null.
    copy.data = Arrays.copyOf(this.data, this.data.length);
    return copy;
  }

  @Override
  public final byte[] encode()
    throws IOException
  {
    // Zero-length data encodes to zero bytes rather than an empty SEQUENCE; null data throws.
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
        // 48 (0x30) is the SEQUENCE tag around the tagged octets.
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
