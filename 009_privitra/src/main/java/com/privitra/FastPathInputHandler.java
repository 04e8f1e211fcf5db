/*
 * Sends keyboard, Unicode and other input events to the server as fast-path packets, and splits
 * incoming fast-path data into updates for the fast-path processor. Each sender builds a small
 * DataView in the same order: header byte, total length byte, room left for the security header,
 * then the event bytes. It passes that view to security.sendFastPathInput. initialize must run
 * before fast path is used, since it copies the server's fast-path and Unicode capability flags.
 * Until then both flags are false, so input and key events go to the RdpLayer base handlers and
 * sendUnicodeKey throws. The constructor registers the instance as config.rdp.
 */
package com.privitra;

import java.io.IOException;
import java.util.logging.Level;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public final class FastPathInputHandler extends RdpLayer {
  /**
   * Set in initialize; when true, handleInputEvent and handleKeyEvent send fast-path packets
   * themselves instead of calling the base class.
   */
  private boolean fastPathInputEnabled;

  private boolean unicodeSupported;

  public FastPathInputHandler(ChannelFactory factory, DataSender sender,
      RdpConfig config) {
    super(factory, sender, config);

    config.rdp = this;
  }

  public final void processFastPathInput(DataView view, int flags)
      throws NtlmException, CryptoException, IOException {
    // Decrypts only when bit 0x80 of flags is set: 0x80 gives (0x80 >> 6) & 2 = 2, while 0x40
    // gives 1 & 2 = 0.
    if (((flags & 0xC0) >> 6 & 0x2) != 0)
      this.security.decryptBuffer(view);
    int start;
    // Each pass handles one update; start keeps the header byte's position so the processor
    // receives the whole update, header included.
    while ((start = view.getPosition()) < view.getEnd()) {
      // a compression flags byte follows the update header
      if ((view.getByte() >> 6 & 0x3) == 2)
        view.getByte();
      int size = view.getLittleEndian16();
      // Example: a header whose top two bits are 10 is followed by one extra byte, so with size 10
      // the update runs from start to start + 14 and the processor is handed length 14.
      int end = view.getPosition() + size;

      this.fastPathProcessor.processFastPath(view, start, end - start);

      // The position is set to end whatever the processor consumed, so a processor that reads too
      // little or too much does not shift the next update.
      view.setPosition(end);
    }
  }

  /**
   * The length counts the header, length, event and scancode bytes as 4; a nonzero security header
   * length adds 8 and sets bit 0x80 of the header, so 4 becomes 132 and an 8-byte security header
   * gives 12 bytes.
   */
  private final void sendKeyEvent(int keyFlags, int scancode)
      throws NtlmException, IOException, CryptoException {
    int length = 4;
    int securityHeaderLength = this.security.getIOSecrityHeaderLen();
    int header = 4;
    if (securityHeaderLength > 0) {
      length += 8;
      header = 132;
      if (securityHeaderLength == 16)
        length += 7;
    }
    // keyFlags only decide bit 0x01 of the event byte, and their other bits are dropped. A
    // scancode with bit 0x80 sets bit 0x02 instead, except 0xC5 (69 once the bit is stripped).
    // That one first sends an extra packet with code 29 and bit 0x04, then sends 69 without bit
    // 0x02.
    int eventHeader = keyFlags != 0 ? 1 : 0;
    if ((scancode & 0x80) != 0) {
      scancode &= ~0x80;
      if (scancode == 69) {
        sendFastPathPacket(header, length, securityHeaderLength, eventHeader | 0x4, 29);
      } else {
        eventHeader |= 2;
      }
    }
    sendFastPathPacket(header, length, securityHeaderLength, eventHeader, scancode);
  }

  /**
   * The length written into the second byte must be the one the caller computed;
   * securityHeaderLength bytes after it are skipped unwritten before the event and key bytes.
   */
  private final void sendFastPathPacket(int header, int length, int securityHeaderLength,
      int eventHeader, int keyCode) throws NtlmException, IOException, CryptoException {
    DataView view;
    (view = new DataView(length)).setByte(header);

    view.setByte(length);

    view.skipPosition(securityHeaderLength);

    view.setByte(eventHeader);

    view.setByte(keyCode);

    view.markEnd();

    this.security.sendFastPathInput(view);
  }

  /**
   * Sends two 5-byte packets, or more with a security header: a press with event byte 128, then a
   * release with 129, each carrying the character as little-endian 16 bits. Example: 'A' without
   * security gives 04 05 80 41 00 and then 04 05 81 41 00.
   */
  public final void sendUnicodeKey(int unicodeChar)
      throws NtlmException, IOException, CryptoException {
    // unicodeSupported stays false until initialize reads the server capability.
    if (!this.unicodeSupported) {
      throw new NtlmException("Unicode is not supported");
    }

    int length = 5;
    int securityHeaderLength = this.security.getIOSecrityHeaderLen();
    int header = 4;
    if (securityHeaderLength > 0) {
      length += 8;
      header = 132;
      if (securityHeaderLength == 16)
        length += 7;
    }
    // key press followed by key release
    DataView pressView;
    (pressView = new DataView(length)).setByte(header);

    pressView.setByte(length);

    pressView.skipPosition(securityHeaderLength);

    pressView.setByte(128);

    pressView.setLittleEndian16(unicodeChar);

    pressView.markEnd();

    this.security.sendFastPathInput(pressView);

    DataView releaseView;
    (releaseView = new DataView(length)).setByte(header);

    releaseView.setByte(length);

    releaseView.skipPosition(securityHeaderLength);

    releaseView.setByte(129);

    releaseView.setLittleEndian16(unicodeChar);

    releaseView.markEnd();

    this.security.sendFastPathInput(releaseView);
  }

  @Override
  public final void handleInputEvent(int type, int param1, int param2, int param3) {
    if (!this.active)
      return;
    if (this.fastPathInputEnabled) {
      try {
        switch (type) {
        case 0: {
          DataView view;
          int securityHeaderLength = this.security.getIOSecrityHeaderLen();
          // 15 bytes: header, length, one byte from param2 with bits 0x60 set, and twelve fixed
          // bytes; an 8-byte security header raises the length to 23 and the header from 28 to
          // 156.
          int length = 15;
          int header = 28;
          if (securityHeaderLength > 0) {
            length += 8;
            header = 156;
            if (securityHeaderLength == 16)
              length += 7;
          }
          (view = new DataView(length)).setByte(header);

          view.setByte(length);

          view.skipPosition(securityHeaderLength);

          view.setByte(param2 | 0x60);

          view.setByte(1);

          view.setByte(42);

          view.setByte(1);

          view.setByte(54);

          view.setByte(1);

          view.setByte(29);

          view.setByte(3);

          view.setByte(29);

          view.setByte(1);

          view.setByte(56);

          view.setByte(3);

          view.setByte(56);

          view.markEnd();

          this.security.sendFastPathInput(view);
          break;
        }

        case 4:
          // param1 is passed as the key flags and param2 as the scancode.
          sendKeyEvent(param1, param2);
          break;

        case 32769:
          // Unlike type 0, this branch checks security for null and sends nothing when it is
          // missing.
          if (this.security != null) {
            int length = 9;
            int header = 4;
            int securityHeaderLength = this.security.getIOSecrityHeaderLen();
            if (securityHeaderLength > 0) {
              // Here the security header length itself, not a fixed 8, is added to the 9 bytes of
              // header, length, event byte 32 and three 16-bit parameters.
              length = securityHeaderLength + 9;
              header = 132;
              if (securityHeaderLength == 16)
                length += 7;
            }
            DataView view;
            (view = new DataView(length)).setByte(header);

            view.setByte(length);

            view.skipPosition(securityHeaderLength);

            view.setByte(32);

            view.setLittleEndian16(param1);
            view.setLittleEndian16(param2);
            view.setLittleEndian16(param3);

            view.markEnd();

            this.security.sendFastPathInput(view);
          }
          break;
        }
      } catch (Exception e) {
      }
      return;
    }

    super.handleInputEvent(type, param1, param2, param3);
  }

  @Override
  public final void handleKeyEvent(int flags, int scancode) {
    if (this.logger.isLoggable(Level.FINEST))
      this.logger.finest(
          (new StringBuilder("scancode:")).append(scancode).append(" flags:").append(flags)
              .toString());
    if (this.fastPathInputEnabled) {
      try {
        sendKeyEvent(flags, scancode);
      } catch (Exception e) {
      }
      return;
    }
    super.handleKeyEvent(flags, scancode);
  }

  @Override
  protected final void initialize()
      throws NtlmException, IOException, CryptoException {
    // The capability flags are read only after super.initialize returns; if it throws, both stay
    // unchanged.
    super.initialize();

    this.fastPathInputEnabled = this.config.serverCapability.fastPathInputSupported;
    this.unicodeSupported = this.config.serverCapability.unicodeInputSupported;
  }
}
