/*
 * Builds the fixed first NTLM message: signature, type 1, the negotiateFlags value, empty domain
 * and workstation fields, and version bytes when bit 0x2000000 is set.
 */
package com.privitra;

import net.renvatec.utils.DataView;

public final class NegotiateMessage extends NtlmMessage {
  private static int negotiateFlags = 0xe20882b5;

  public static DataView build() {
    DataView view = new DataView(40);

    view.setBytes(NTLMSSP_SIGNATURE);

    // message type
    view.setLittleEndian32(1);

    view.setLittleEndian32(negotiateFlags);

    // empty domain name field
    view.setLittleEndian16(0);
    view.setLittleEndian16(0);
    view.setLittleEndian32(0);

    // empty workstation field
    view.setLittleEndian16(0);
    view.setLittleEndian16(0);
    view.setLittleEndian32(0);

    // negotiateFlags has that bit set, so the 8 version bytes fill the buffer to 8+4+4+8+8+8 = 40.
    if ((negotiateFlags & 0x2000000) != 0)
      view.setBytes(VERSION_INFO);
    view.markEnd();
    return view;
  }

}
