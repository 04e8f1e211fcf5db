/*
 * Sends a filled DataView, failing with I/O or crypto errors; passed to
 * ResponseHandler.setListener.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public abstract interface EncryptedWriter
{
  public abstract void send(DataView view) throws IOException, CryptoException;
}
