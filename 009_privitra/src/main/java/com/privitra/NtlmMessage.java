/*
 * Base for NTLM message types, sharing the 8-byte signature, the version bytes and header reading.
 */
package com.privitra;

import net.renvatec.utils.DataView;

public abstract class NtlmMessage {
  protected static final byte[] NTLMSSP_SIGNATURE = new byte[] { 'N', 'T', 'L',
      'M', 'S', 'S', 'P', 0 };

  protected static final byte[] VERSION_INFO = new byte[] { (byte) 0x0a,
      (byte) 0x00, (byte) 0x61, (byte) 0x4a, (byte) 0x00, (byte) 0x00,
      (byte) 0x00, (byte) 0x0f };

  // checks the signature and returns the message type
  public static int readHeader(DataView view) throws NtlmException {
    // Consumes 12 bytes on success; on the first mismatching signature byte it throws, leaving the
    // view just past that byte.
    for (int i = 0; i < 8; i++) {
      if (NTLMSSP_SIGNATURE[i] != view.getByte())
        throw new NtlmException("invalid ntlmsssp header!");
    }

    int messageType = (int) view.getLittleEndian32();
    return messageType;
  }
}
