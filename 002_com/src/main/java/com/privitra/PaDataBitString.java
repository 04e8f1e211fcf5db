/*
 * Padata value wrapping a BitFlags set. PaDataList fills the bits straight from the raw bytes for
 * type 165, and toString shows them.
 */
package com.privitra;

import java.io.IOException;

public final class PaDataBitString
  implements PaDataValue
{
  BitFlags bits;

  public PaDataBitString()
  {
    this.bits = new BitFlags();
  }

  @Override
  public final Object clone()
  {
    PaDataBitString copy = new PaDataBitString();
    // The flags are cloned so the copy can be changed independently.
    copy.bits = ((BitFlags)this.bits.clone());
    return copy;
  }

  @Override
  public final byte[] encode()
    throws IOException
  {
    return null;
  }

  @Override
  public final void decode(Asn1Sequence sequence)
    throws IOException
  {
  }

  @Override
  public final String toString()
  {
     return this.bits.toString();
  }
}
