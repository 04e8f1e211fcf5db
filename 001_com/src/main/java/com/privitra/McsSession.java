/*
 * Builds and frames the client side of an MCS connection over an X224Connection that the
 * constructor creates. createConferenceRequest assembles the T.124-wrapped client data blocks from
 * RdpConfig and from the ChannelFactory's channels. beginPdu and sendPdu frame outgoing payloads
 * and share headerLength, so each sendPdu must pair with the most recent beginPdu. sendChannelJoin
 * and receiveJoinConfirm perform one channel join exchange, and the static helpers write and read
 * BER tags, lengths, integers and domain parameters. userChannelId must be set before PDUs or join
 * requests go out, because it is copied into their headers.
 */
package com.privitra;

import java.io.IOException;
import java.util.UUID;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.SecureLayer;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public final class McsSession
{
  public X224Connection transport = null;
  public int userChannelId;
  public ChannelFactory channelFactory;
  public SecureLayer secureLayer = null;
  public RdpConfig config;
  /**
   * Header size (7 or 8) that beginPdu picks and sendPdu reads back; every caller of this instance
   * shares it.
   */
  private int headerLength;

  public McsSession(ChannelFactory channelFactory, RdpConfig config)
  {
    this.config = config;
    this.channelFactory = channelFactory;
    transport = new X224Connection(config);
  }

  public final DataView createConferenceRequest()
  {
    if (this.config.hostname != null) {
      this.config.hostname.length();
    }
    int virtualChannelCount, channelDataLength;
    // Each channel adds 12 bytes (an 8-byte name and 32-bit flags) after a 4-byte block header and
    // a 32-bit count, so three channels give 8 + 36 = 44.
    if ((virtualChannelCount = this.channelFactory.getChannelCount()) > 0)
      channelDataLength = 8 + virtualChannelCount * 12;
    else
      channelDataLength = 0;

    boolean hasMonitors;
    int monitorDataLength;
    // The monitor block has 12 bytes of header, flags and count, then five 32-bit values per
    // rectangle, so two monitors give 12 + 40 = 52. It is only sent when the server supports
    // extended client data.
    if ((hasMonitors = (this.config.serverCapability.extendedClientDataSupported && this.config.monitors != null)))
      monitorDataLength = 12 + (this.config.monitors.rects != null ? this.config.monitors.rects.length : 0) * 20;
    else
      monitorDataLength = 0;

    // fixed client data blocks plus the core data header
    int requestLength = channelDataLength + 246 + 12 + monitorDataLength;

    // In requestLength, 246 covers the 234-byte core block plus the 12-byte cluster block, and 12
    // covers the security block. The message channel adds two 8-byte blocks.
    boolean sendMsgChannel;
    if ((sendMsgChannel = (this.config.serverCapability.extendedClientDataSupported && this.config.msgChannelReceiver != null)))
      requestLength += 8 + 8;

// Tpkt
    DataView data = new DataView(requestLength + 14 + 9);
    data.setBigEndian16(5);// version
    data.setBigEndian16(20);// reserved
    data.setByte(0x7c);

    data.setBigEndian16(1);
    // This length counts the 14 bytes that follow, up to the client data, plus requestLength; the
    // 9 bytes already written fall outside it, which is why the capacity adds both. The two-byte
    // 0x8000 form holds only totals below 0x8000.
    data.setBigEndian16(0x8000 | (requestLength + 14));// length
    // T.124 (
    data.setBigEndian16(8);
    data.setBigEndian16(16);
    data.setByte(0);
    data.setLittleEndian16(0xc001);
    data.setByte(0);
    data.setLittleEndian32(0x61637544); // "Duca"
    data.setBigEndian16(0x8000 | requestLength);//total length

// Client core data (
    data.setLittleEndian16(0xc001); // Client core data
    // 234 is the whole core block including this 4-byte header; the UUID field below is sized to
    // 62 bytes to reach it.
    data.setLittleEndian16(234);// length

    data.setLittleEndian32(524301); // version
    data.setLittleEndian16(config.width);
    data.setLittleEndian16(config.height);

    data.setLittleEndian16(0xca01); // colour depth
    data.setLittleEndian16(0xaa03); // SAS sequence
    data.setLittleEndian32((int)config.keylayout); // keylayout
    data.setLittleEndian32(19041); // client build

    // The hostname is upper-cased, cut to 15 characters, written as UTF-16 and padded to 32 bytes:
    // "laptop" takes 12 bytes and 20 are skipped.
    String hname = config.hostname.toUpperCase();
    if (hname.length() > 15)
      hname = hname.substring(0, 15);

    data.setUnicodeString(hname);
    data.skipPosition(32 - (hname.length() << 1));
    // For this one layout value, the keyboard type, subtype and function key count are overridden
    // and written back into config.
    if (config.keylayout == 3758162961L) {
      config.keyboard_type = 7;
      config.keyboard_subtype = 2;
      config.keyboard_functionkeys = 12;
    }
    data.setLittleEndian32(config.keyboard_type);// type
    data.setLittleEndian32(config.keyboard_subtype);// subtype
    data.setLittleEndian32(config.keyboard_functionkeys);// function keys
    data.skipPosition(64);
    data.setLittleEndian16(0xca01);

    data.setLittleEndian16(0x0001);
    data.setLittleEndian32(0);

    // A 32-bit server depth is sent as 24, with supported mask 15 and base flags 39; other depths
    // go out unchanged, with 7 and 37. GFX, monitor and message-channel support each add flag
    // bits.
    data.setLittleEndian16(config.server_bpp == 32 ? 24 : config.server_bpp); //serverColourDepth
    data.setLittleEndian16(config.server_bpp == 32 ? 15 : 7);// supported colour depths
    data.setLittleEndian16((config.server_bpp == 32 ? 39 : 37) | (config.supportGFX ? 0x100 : 0) | (hasMonitors ? 0x40 : 0) | (sendMsgChannel ? (0x80 | 0x400) : 0));
    data.setUnicodeString(UUID.randomUUID().toString(), 62);
    data.setByte(0);
    data.setByte(0);

    // The RemoteFX codec forces the LAN connection type in place of connectType.
    data.setByte((config.bitmapCodecs & RdpConfig.CODEC_REMOTEFX) != 0 ? RdpConfig.CONNECTION_TYPE_LAN : this.config.connectType);
    data.setByte(0);

    data.setLittleEndian32(config.selectedProtocol);

    // Physical size is the pixel size times 0.26458, truncated, so a width of 1920 gives 507.
    data.setLittleEndian32((int) (config.width * 0.26458));
    data.setLittleEndian32((int) (config.height * 0.26458));
    data.setLittleEndian16(0);
    data.setLittleEndian32(100); // desktop scale factor
    data.setLittleEndian32(100); // device scale factor
// Client core data )

    data.setLittleEndian16(0xc004);// cluster data
    data.setLittleEndian16(12);
    // The base cluster flags are 0x15, plus 0x2 for a console session or any positive sessionId,
    // plus 0x40 for smart card mapping.
    data.setLittleEndian32(0x15 | (config.useConsole || config.sessionId > 0 ? 0x2 : 0) | (config.mapSmartCard ? 0x40 : 0));

    data.setLittleEndian32(config.sessionId); // Session ID
    data.setLittleEndian16(0xc002);// security data
    data.setLittleEndian16(12);
    // FIPS adds 0x10 to the base value 0x3.
    data.setLittleEndian32(config.fips ? 0x13 : 0x3);// supported ciphers
    data.setLittleEndian32(0);

    if (virtualChannelCount > 0) {
      data.setLittleEndian16(49155); // channel data
      data.setLittleEndian16(channelDataLength);
      data.setLittleEndian32(virtualChannelCount);
      // getChannelCount must still return the count that sized the buffer, or the writes no longer
      // match its length.
      for (int n = 0; n < channelFactory.getChannelCount(); n++) {
        data.setAsciiString(channelFactory.channel(n).getName(), 8);
        data.setLittleEndian32(channelFactory.channel(n).getFlags());
      }
    }

// Monitor Extended Data (

    if (monitorDataLength > 0) {
      data.setLittleEndian16(49157);
      data.setLittleEndian16(monitorDataLength); //data length
      data.skipPosition(4); // header flags
      // Each row must hold at least five ints, which are written in row order.
      int[][] rects = this.config.monitors.rects;
      int count = rects.length;
      data.setLittleEndian32(count); // monitor count
      for (int i = 0; i < count; i++) {
        for (int e = 0; e < 5; e++)
          data.setLittleEndian32(rects[i][e]);
      }
    }

// Message Channel Data (

    if (sendMsgChannel) {
      // Two 8-byte blocks, both with zero flags.
      data.setLittleEndian16(49158);
      data.setLittleEndian16(8);//length of data
      data.setLittleEndian32(0);//flags
      data.setLittleEndian16(49162);
      data.setLittleEndian16(8);//length of data
      data.setLittleEndian32(0);//flags
// Message Channel Data )
    }

    data.markEnd();
    return data;

  }

  // reserves room for the send data header, which is written by sendPdu
  public final DataView beginPdu(int dataSize)
  {
    // Payloads of up to 127 bytes get a 7-byte header with a one-byte length, and larger ones an
    // 8-byte header with a two-byte length: 100 bytes gives a 107-byte view, 200 gives 208.
    this.headerLength = dataSize > 127 ? 8 : 7;
    DataView data = X224Connection.newOutputView(dataSize
                                             + this.headerLength);
    // The saved position marks the header start, which sendPdu pops back to.
    data.pushPosition();
    data.skipPosition(this.headerLength);
    return data;
  }

  public final synchronized void sendPdu(DataView data, int channelId)
      throws IOException
  {
    data.popPosition(); // jump back into PDU header
    // The position now sits at the header start, so end minus position minus header size is the
    // payload length.
    int totalLength = data.getEnd() - data.getPosition() - this.headerLength;
    // The two-byte PER length (high bit set) goes with the 8-byte header that beginPdu chose.
    if (this.headerLength == 8)
      totalLength |= 0x8000;
    // The header is a type byte, the user channel, the target channel, a second fixed byte and the
    // length, so 1+2+2+1+1 = 7, or 8 with a two-byte length. A 200-byte payload has its length
    // written as 0x80C8.
    data.setByte(100);

    data.setBigEndian16(this.userChannelId);
    data.setBigEndian16(channelId);
    data.setByte(112);
    if (this.headerLength == 7)
      data.setByte(totalLength);
    else
      data.setBigEndian16(totalLength);
    transport.sendData(data);
  }

  private static void writeBerInteger(DataView data, int number)
  {
    // Tag 2 is followed by a length of 1 or 2 and then the big-endian value.
    int berIntegerSize = number > 255 ? 2 : 1;
    writeBerTagLength(data, 2, berIntegerSize);
    if (number > 255)
      data.setBigEndian16(number);
    else
      data.setByte(number);
  }

  public static void writeBerTagLength(DataView data, int tag, int length)
  {
    if (tag > 255)
      data.setBigEndian16(tag);
    else
      data.setByte(tag);
    // Long form: byte 130 and then two length bytes, so a length of 300 becomes 130, 0x01, 0x2C.
    if (length > 127) {
      data.setByte(130);
      data.setBigEndian16(length);
    }
    else {
      data.setByte(length);
    }
  }

  // tag, length and value bytes of an encoded BER integer
  private static int berIntegerSize(int number)
  {
    return number > 255 ? 4 : 3;
  }

  public static void writeDomainParams(DataView p, int maxChannelIds,
                                        int maxUserIds,
                                        int maxTokenIds, int maxMcsPduSize)
  {
    // The sequence length is the sum of the eight encoded integers; with 34, 2, 0 and 65535 it is
    // 3*7 + 4 = 25.
    writeBerTagLength(p, 48,
                      berIntegerSize(maxChannelIds)
                      + berIntegerSize(maxUserIds) +
                      berIntegerSize(maxTokenIds) + berIntegerSize(1)
                      + berIntegerSize(0) + berIntegerSize(1) +
                      berIntegerSize(maxMcsPduSize) + berIntegerSize(2));

    writeBerInteger(p, maxChannelIds);
    writeBerInteger(p, maxUserIds);
    writeBerInteger(p, maxTokenIds);
    writeBerInteger(p, 1);
    writeBerInteger(p, 0);
    writeBerInteger(p, 1);
    writeBerInteger(p, maxMcsPduSize);
    writeBerInteger(p, 2);
  }

  public final void sendChannelJoin(int channelId)
  throws IOException, ProtocolException
  {
    // The request is five bytes: type byte 56, this session's user channel id, then the channel to
    // join.
    DataView request;
    (request = X224Connection.newOutputView(5)).setByte(56);
    request.setBigEndian16(this.userChannelId);
    request.setBigEndian16(channelId);
    request.markEnd();
    transport.sendData(request);
  }

  public final void receiveJoinConfirm()
  throws IOException, ProtocolException,
  CryptoException
  {
    DataView data = transport.receiveData();
    int header;
    // The top six bits of the first byte must equal 15, so bytes 60 to 63 pass; bit 0x2 of that
    // byte then signals the optional trailing 2-byte field.
    if ((header = data.getByte()) >> 2 != 15)
      throw new ProtocolException("Expected CJCF got" + header);
    int rc;
    // A nonzero result byte means the join was refused.
    if ((rc = data.getByte()) != 0)
      throw new ProtocolException("Expected CJRQ got " + rc);
    // Skips two 16-bit fields.
    data.skipPosition(4);
    if ((header & 2) != 0) {
      data.skipPosition(2);
    }
    // Any leftover byte is rejected, so the confirm must be exactly 6 bytes, or 8 bytes with the
    // optional field.
    if(data.getPosition() != data.getEnd()){
      throw new ProtocolException();
    }
  }

  public static int readBerTag(DataView data, int expectedTag) throws ProtocolException
  {
    int tag;
    // Tags above 255 are read as two bytes and all others as one.
    if (expectedTag > 255)
      tag = data.getBigEndian16();
    else
      tag = data.getByte();
    if (tag != expectedTag) {
      throw new ProtocolException("Unexpected tag got " + tag + " expected " + expectedTag);
    }

    int tagLength;
    // Long form: the low seven bits give how many length bytes follow, read big-endian, so 0x82
    // 0x01 0x2C yields 300. The tag variable is reused here as the accumulator.
    if (((tagLength = data.getByte()) & 128) != 0) {
      tag = 0;
      for (int offset = tagLength & ~128; offset-- != 0; ) {
        tag = (tag << 8) + data.getByte();
      }
      tagLength = tag;
    }
    return tagLength;
  }
}
