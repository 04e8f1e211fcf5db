/*
 * Padata value carrying opaque cookie bytes; PaDataList assigns cookie directly when it parses
 * type 15.
 */
package com.privitra;

import java.io.IOException;

public final class PaDataCookie
  implements PaDataValue
{
  byte[] cookie;

  @Override
  public final Object clone()
  {
    PaDataCookie copy = new PaDataCookie();
    // Copies the array, so cookie must be non-null before clone.
    copy.cookie = this.cookie.clone();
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
}
