/*
 * Writes a response into a DataView and is handed an EncryptedWriter via setListener.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

public abstract interface ResponseHandler
{
  public abstract void writeTo(DataView view) throws IOException;

  public abstract void setListener(EncryptedWriter writer);
}
