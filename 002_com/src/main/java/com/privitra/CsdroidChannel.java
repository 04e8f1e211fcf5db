/*
 * Implements a channel named CSDROID that sends each incoming payload back to the peer with a
 * fixed five-byte suffix, and does nothing on open or close.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public final class CsdroidChannel extends AbstractChannel {
   private static final byte[] magicHeader = new byte[]{45, 82, 68, 80, 0};

   @Override
   public final String getName() {
      return "CSDROID";
   }

   @Override
   public final int getFlags() {
      return -1071644672;
   }

   // sends the received text back with the fixed suffix appended
   @Override
   public final void process(DataView view) throws NtlmProtocolException, IOException, CryptoException, InterruptedException {
      int length = view.getEnd() - view.getPosition();
      // Everything from the current position to the end goes through a String and back using the
      // platform default charset. The reply therefore carries the re-encoded bytes, which need not
      // match the input length.
      byte[] bytes = new String(view.getBytes(length)).getBytes();
      DataView reply;
      (reply = new DataView(bytes.length + 5)).setBytes(bytes);
      reply.setBytes(magicHeader);
      reply.markEnd();
      this.sendData(reply);
   }

   @Override
   public final void open() {
   }

   @Override
   public final void close() {
   }
}
