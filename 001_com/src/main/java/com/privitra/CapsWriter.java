/*
 * Writes RDP capability sets into the caller's DataView at its current position, each as a
 * little-endian 16-bit type, a 16-bit total length that includes those 4 header bytes, and a fixed
 * body. Each writer is static and independent, so its written byte count must match its length
 * field; bytes passed over with skipPosition still count.
 */
package com.privitra;

import java.util.logging.Logger;

import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

/**
 * Writes single RDP capability sets (type, length, body) into a DataView.
 */
public class CapsWriter
{
  public RdpConfig config;

  public static final Logger LOGGER = Logger.getLogger(CapsWriter.class.getName());
  /**
   * Fixed 16-byte identifiers copied verbatim by writeBitmapCodecsCapability, one ahead of each
   * codec entry.
   */
  public static final byte firstCodecGuid[] = { 18, 47, 119, 118, 114, -67, 99, 68, -81, -77, -73, 60, -100, 111, 120, -122 };
  public static final byte secondCodecGuid[] = { -71, 27, -115, -54, 15, 0, 79, 21, 88, -97, -82, 45, 26, -121, -30, -42 };

  public CapsWriter(RdpConfig cfg)
  {
    this.config = cfg; }

  /**
   * Advances eight bytes without writing, leaving whatever the buffer already holds.
   */
  public static void writePadding(DataView view) { view.skipPosition(8); }

  public static void writeActivationCapability(DataView view)
  {
    view.setLittleEndian16(7);
    view.setLittleEndian16(12);
    view.setLittleEndian16(0);
    view.setLittleEndian16(0);
    view.setLittleEndian16(0);
    view.setLittleEndian16(0);
  }

  public static void writeControlCapability(DataView view)
  {
    view.setLittleEndian16(5);
    view.setLittleEndian16(12);
    view.setLittleEndian16(0);
    view.setLittleEndian16(0);
    view.setLittleEndian16(2);
    view.setLittleEndian16(2);
  }

  public static void writePointerCapability(DataView view)
  {
    view.setLittleEndian16(8);
    view.setLittleEndian16(10);
    view.setLittleEndian16(1);
    view.setLittleEndian16(20);
    view.setLittleEndian16(20);
  }

  public static void writeShareCapability(DataView view)
  {
    view.setLittleEndian16(9);
    view.setLittleEndian16(8);
    view.setLittleEndian16(0);
    view.setLittleEndian16(0);
  }

  /**
   * Length 52 = 4 header + 40 table bytes + three 16-bit values + 2 skipped bytes.
   */
  public static void writeGlyphCacheCapability(DataView view)
  {
    view.setLittleEndian16(16);
    view.setLittleEndian16(52);
    view.setBytes(new byte[] { -2, 0, 4, 0, -2, 0, 4, 0, -2, 0, 8, 0, -2, 0, 8, 0, -2, 0, 16, 0, -2, 0, 32, 0, -2, 0, 64, 0, -2, 0, -128, 0, -2, 0, 0, 1, 64, 0, 0, 1 });

    view.setLittleEndian16(256);
    view.setLittleEndian16(256);
    view.setLittleEndian16(2);

    view.skipPosition(2);
  }

  public static void writeVirtualChannelCapability(DataView view)
  {
    view.setLittleEndian16(20);
    view.setLittleEndian16(12);
    view.setLittleEndian32(0);
    view.setLittleEndian32(1600);
  }

  public static void writeRailCapability(DataView view)
  {
    view.setLittleEndian16(23);
    view.setLittleEndian16(8);
    view.setLittleEndian32(3);
  }

  public static void writeSoundCapability(DataView view)
  {
    view.setLittleEndian16(12);
    view.setLittleEndian16(8);
    view.setLittleEndian16(1);

    view.skipPosition(2);
  }

  public static void writeFontCapability(DataView view)
  {
    view.setLittleEndian16(14);
    view.setLittleEndian16(8);
    view.setLittleEndian16(1);

    view.skipPosition(2);
  }

  public static void writeBrushCapability(DataView view)
  {
    view.setLittleEndian16(15);
    view.setLittleEndian16(8);
    view.setLittleEndian32(0);
  }

  /**
   * Length 11 = 4 header + 4 + one byte + one 16-bit value, so this length is odd.
   */
  public static void writeWindowListCapability(DataView view)
  {
    view.setLittleEndian16(24);
    view.setLittleEndian16(11);
    view.setLittleEndian32(2);

    view.setByte(3);
    view.setLittleEndian16(12);
  }

  public static void writeColorCacheCapability(DataView view)
  {
    view.setLittleEndian16(10);
    view.setLittleEndian16(8);
    view.setLittleEndian16(6);

    view.setLittleEndian16(0);
  }

  /**
   * Length 40 = 4 header + 24 skipped bytes + six 16-bit values.
   */
  public static void writeBitmapCacheCapability(DataView view)
  {
    view.setLittleEndian16(4);
    view.setLittleEndian16(40);
    view.skipPosition(24);
    view.setLittleEndian16(200);
    view.setLittleEndian16(256);
    view.setLittleEndian16(300);
    view.setLittleEndian16(1024);
    view.setLittleEndian16(262);
    view.setLittleEndian16(4096);
  }

  /**
   * The last four bytes are skipped, not written, yet included in length 12.
   */
  public static void writeSurfaceCommandsCapability(DataView view)
  {
    view.setLittleEndian16(28);
    view.setLittleEndian16(12);
    view.setLittleEndian32(82);

    view.skipPosition(4);
  }

  public static void writeLargePointerCapability(DataView view)
  {
    view.setLittleEndian16(27);
    view.setLittleEndian16(6);
    view.setLittleEndian16(1);
  }

  /**
   * Length 95 = 4 header + count byte 2 + two entries, each a 16-byte GUID, one byte, a 16-bit
   * length and that many property bytes: 4 + 1 + (19 + 49) + (19 + 3).
   */
  public static void writeBitmapCodecsCapability(DataView view)
  {
    view.setLittleEndian16(29);
    view.setLittleEndian16(95);
    view.setByte(2);
    view.setBytes(firstCodecGuid);
    view.setByte(3);
    view.setLittleEndian16(49);
    view.setLittleEndian32(49);

    view.setLittleEndian32(1);
    // 37 equals the bytes written after this field up to the end of the 49-byte property block.
    view.setLittleEndian32(37);
    view.setLittleEndian16(52160);
    // 8 spans the 16-bit value above, this 32-bit field and the next 16-bit value.
    view.setLittleEndian32(8);
    view.setLittleEndian16(1);
    view.setLittleEndian16(52161);
    // 29 spans from the 16-bit value above to the end of the 49-byte property block.
    view.setLittleEndian32(29);
    view.setByte(1);
    view.setLittleEndian16(53184);
    // 2 and 8 match the two 8-byte groups that follow, each two 16-bit values and four bytes.
    view.setLittleEndian16(2);
    view.setLittleEndian16(8);
    view.setLittleEndian16(256);
    view.setLittleEndian16(64);
    view.setByte(0);
    view.setByte(1);
    view.setByte(1);
    view.setByte(1);

    view.setLittleEndian16(256);
    view.setLittleEndian16(64);
    view.setByte(0);
    view.setByte(1);
    view.setByte(1);
    view.setByte(4);
    view.setBytes(secondCodecGuid);

    view.setByte(1);
    // Second entry's property length: the 3 bytes below.
    view.setLittleEndian16(3);
    view.setByte(1);
    view.setByte(1);
    view.setByte(3); }
}
