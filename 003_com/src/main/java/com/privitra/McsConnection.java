/*
 * Encodes and decodes connection-layer packets carried by a Negotiator transport that is built
 * from the RdpConfig. buildClientData assembles the client data block from config fields and the
 * ChannelQueue, deriving its header lengths from the same sizes it writes. Sending channel data
 * takes two steps: allocatePacket reserves an eight-byte header and saves the start, and after the
 * caller writes the payload, sendDataRequest returns to that start to fill the header.
 * writeLengthPair, writeIntegerParams and readTaggedLength handle tag-length fields. disconnect
 * closes the transport and every queued channel.
 */
package com.privitra;

import java.io.IOException;
import java.util.Random;

import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.SecureLayer;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public final class McsConnection {
    public SecureLayer secureLayer = null;
    public Negotiator transport = null;

    public ChannelQueue channels;
    public RdpConfig config;

    /**
     * Written minus 0x03e9 by sendDataRequest and sendRequest.
     */
    public int userChannelId;


    public McsConnection(ChannelQueue channels, RdpConfig config) {
        this.config = config;
        this.channels = channels;
        this.transport = new Negotiator(config);
    }

    public final DataView buildClientData() {
        String cname = (this.config.hostname != null) ? this.config.hostname : "";

        // Channel block: 8 bytes of header and count plus 12 per channel (an 8-byte name and 4
        // bytes of flags), e.g. 2 channels give 32; with no channels it is 0 and the block is not
        // written.
        int chanDataLen = 0;
        int numChannels = this.channels.entries.size();
        if (numChannels > 0) {
            chanDataLen = (numChannels * 12) + 8;
        }

        // Fixed block sizes plus the channel block; the buffer adds 23 bytes for the outer
        // headers, e.g. 2 channels give dataLen 272 and a 295-byte buffer.
        int dataLen = 204 + 24 + 12 + chanDataLen;
        DataView data = new DataView(dataLen + 14 + 9);
        data.setBigEndian16(0x0005);
        data.setBigEndian16(0x0014);
        data.setByte(0x7c);
        data.setBigEndian16(0x0001);

        data.setBigEndian16(dataLen + 14 | 0x8000);
        data.setBigEndian16(0x0008);
        data.setBigEndian16(0x0010);
        data.setByte(0);
        data.setLittleEndian16(0xc001);

        data.setByte(0);
        data.setLittleEndian32(0x61637544);
        data.setBigEndian16(dataLen | 0x8000);

        data.setLittleEndian16(0xc001);
        data.setLittleEndian16(0xd8);
        data.setLittleEndian16(4);
        data.setLittleEndian16(8);
        data.setLittleEndian16(this.config.width);
        data.setLittleEndian16(this.config.height);
        data.setLittleEndian16(0xca01);
        data.setLittleEndian16(0xAA03);
        data.setLittleEndian32((int) this.config.keylayout);
        data.setLittleEndian32(0x23f0);

        // The name is upper-cased and cut to 15 characters, and the skip pads it so name and
        // padding span 32 bytes at two bytes per character, e.g. "pc1" writes 6 bytes and skips
        // 26.
        cname = cname.toUpperCase();
        if (cname.length() > 15)
            cname = cname.substring(0, 15);
        data.setUnicodeString(cname);
        data.skipPosition(32 - (cname.length() << 1));

        // For this one layout, the three keyboard fields are overwritten in config itself, so the
        // change outlasts this call.
        if (this.config.keylayout == 0xe0010411L) {

            this.config.keyboard_type = 7;
            this.config.keyboard_subtype = 2;
            this.config.keyboard_functionkeys = 12;
        }
        data.setLittleEndian32(this.config.keyboard_type);
        data.setLittleEndian32(this.config.keyboard_subtype);
        data.setLittleEndian32(this.config.keyboard_functionkeys);
        data.skipPosition(64);
        data.setLittleEndian16(0xca01);
        data.setLittleEndian16(1);

        data.setLittleEndian32(0x00000000);
        // A 32 bpp setting is sent as 24, with 15 in the next field and flags 0x27; any other
        // depth is sent unchanged, with 7 and 0x25. supportGFX adds 0x100 to either.
        data.setLittleEndian16((this.config.server_bpp == 32) ? 24 : this.config.server_bpp);
        data.setLittleEndian16((this.config.server_bpp == 32) ? 15 : 7);

        int flags = 0x25;
        if (this.config.server_bpp == 32) {
            flags = 0x27;
        }
        if (this.config.supportGFX) {
            flags = flags | 0x100;
        }

        data.setLittleEndian16(flags);
        // 62 bytes from java.util.Random fill this field, so each call produces different bytes
        // here.
        byte[] tmp = new byte[62];
        Random random = new Random();
        random.nextBytes(tmp);
        data.setBytes(tmp);
        data.setByte(0x00);
        data.setByte(0x00);

        int ctype = this.config.connectType;
        // Bit 2 of bitmapCodecs overrides the configured connectType with 6.
        if ((this.config.bitmapCodecs & 2) != 0) {
            ctype = 6;
        }
        data.setByte(ctype);
        data.setByte(0x00);

        data.setLittleEndian32(this.config.selectedProtocol);

        data.setLittleEndian16(0xC004);
        data.setLittleEndian16(0x00c);
        flags = 0x15;
        // Console use or a positive sessionId raises the flags from 0x15 to 0x17; the sessionId is
        // written in both cases.
        if (this.config.useConsole || this.config.sessionId > 0) {
            flags = 0x17;
        }
        data.setLittleEndian32(flags);
        data.setLittleEndian32(this.config.sessionId);
        data.setLittleEndian16(0xC002);
        data.setLittleEndian16(0x000C);
        int e = 3;
        // fips selects 0x13 instead of 3.
        if (this.config.fips) {
            e = 0x13;
        }
        data.setLittleEndian32(e);
        data.setLittleEndian32(0x0);

        if (numChannels > 0) {
            data.setLittleEndian16(0xC003);
            data.setLittleEndian16(chanDataLen);

            data.setLittleEndian32(numChannels);

            // Each entry writes 12 bytes, which matches the per-channel share of chanDataLen.
            for (int index = 0; index < this.channels.entries.size(); index++) {
                data.setAsciiString(channels.get(index).getName(), 8);
                data.setLittleEndian32(channels.get(index).getFlags());
            }
        }
        data.markEnd();
        return data;
    }


    public final void disconnect() {
        // After a first call transport is null, so any later call returns here.
        if (this.transport == null) {
            return;
        }
        if (this.transport.connected) {
            if (this.transport.resolver.socket != null && !this.transport.resolver.socket.isClosed()) {
                // Any send failure is swallowed so the socket is still closed below.
                try {
                    Negotiator ml = this.transport;
                    DataView data = new DataView(5 + 6);

                    Negotiator.writeHeader(data, 11);
                    data.setByte(6);// disconnect request
                    data.setByte(0x80);
                    data.setBigEndian16(0x0);
                    data.setBigEndian16(0x0);
                    data.setByte(0);
                    data.markEnd();
                    ml.resolver.send(data);
                } catch (Throwable t) {
                }
                if (this.transport.resolver != null) {
                    this.transport.resolver.close();
                }
            }
            // connected is cleared even when the socket was already closed.
            this.transport.connected = false;
        }
        this.transport = null;

        // Each channel is closed before the list is cleared and dropped.
        if (this.channels != null) {
            int size = this.channels.entries.size();
            for (int i = 0; i < size; i++) {
                this.channels.entries.get(i).close();
            }
            this.channels.entries.clear();
            this.channels = null;
        }
    }



    /**
     * Allocates size plus 8, saves the start with pushPosition and skips the 8 header bytes; the
     * caller writes the payload and ends it before sendDataRequest reads getEnd.
     */
    public final static DataView allocatePacket(int size) {
        DataView data = Negotiator.allocate(size + 8);
        data.pushPosition();
        data.skipPosition(8);
        return data;
    }


    public final void sendDataRequest(DataView data, int channel) throws IOException {
        // popPosition returns to the start saved by allocatePacket, so length is the payload after
        // the 8 header bytes, e.g. 100 bytes give 100 | 0x8000 = 0x8064.
        data.popPosition();
        int length = (data.getEnd() - data.getPosition()) - 8;
        length |= 0x8000;
        // These writes fill exactly the 8 reserved bytes: 1 + 2 + 2 + 1 + 2.
        data.setByte(0x64);
        data.setBigEndian16((this.userChannelId - 0x03e9));
        data.setBigEndian16(channel);
        data.setByte(0x70);
        data.setBigEndian16(length);
        this.transport.send(data);
    }


    private static void writeVariableInt(DataView data, int val) {
        // Writes tag 2, a one-byte length, then the value in one or two bytes: 300 gives 02 02 01
        // 2C, and 255 gives 02 01 FF.
        int datalen = (val > 0xff) ? 2 : 1;
        writeLengthPair(data, 2, datalen);
        if (val > 0xff) {
            data.setBigEndian16(val);
        } else {
            data.setByte(val);
        }
    }


    /**
     * Tags above 0xff take two bytes. A length up to 127 takes one byte; a longer one is written
     * as 0x82 followed by two big-endian bytes, e.g. 300 gives 82 01 2C.
     */
    public static void writeLengthPair(DataView data, int tag, int length) {
        if (tag > 0xff) {
            data.setBigEndian16(tag);
        } else {
            data.setByte(tag);
        }
        if (length > 127) {
            data.setByte(0x82);
            data.setBigEndian16(length);
        } else {
            data.setByte(length);
        }
    }

    /**
     * Mirrors writeVariableInt: tag and length bytes plus one or two value bytes.
     */
    private static int sizeOfField(int val) {
        if (val > 0xff) {
            return 4;
        }
        return 3;
    }

    public static void writeIntegerParams(DataView data, int domainMaxChannels, int domainMaxUsers, int domainMaxTokens,
            int domainNumPriorities) {
        // The sequence length is the sum of the eight field sizes, e.g. 24 when every value is at
        // most 0xff, so the header written under tag 48 is 30 18.
        int size = sizeOfField(domainMaxChannels) + sizeOfField(domainMaxUsers) + sizeOfField(domainMaxTokens)
                + sizeOfField(1) + sizeOfField(0) + sizeOfField(1) + sizeOfField(domainNumPriorities) + sizeOfField(2);
        writeLengthPair(data, 48, size);

        writeVariableInt(data, domainMaxChannels);
        writeVariableInt(data, domainMaxUsers);
        writeVariableInt(data, domainMaxTokens);
        writeVariableInt(data, 1);
        writeVariableInt(data, 0);
        writeVariableInt(data, 1);
        writeVariableInt(data, domainNumPriorities);
        writeVariableInt(data, 2);
    }

    /**
     * Sends 5 bytes: 0x38, the offset userChannelId field, then the userChannelId argument.
     */
    public final void sendRequest(int userChannelId) throws IOException, NtlmMessageException {
        DataView data = Negotiator.allocate(5);
        data.setByte(0x38);
        data.setBigEndian16(this.userChannelId - 0x03e9);
        data.setBigEndian16(userChannelId);
        data.markEnd();
        this.transport.send(data);
    }

    public final void receiveConfirm() throws IOException, NtlmMessageException, ProtocolException2, CryptoException {
        DataView data = this.transport.receive();
        int opcode = data.getByte();
        // Opcodes 60 through 63 pass the shift test, and bit 1 then decides whether two extra
        // bytes follow.
        if ((opcode >> 2) != 15) {
            throw new NtlmMessageException("Expected CJCF got" + opcode);
        }
        int result = data.getByte();
        if (result != 0) {
            throw new NtlmMessageException("Expected CJRQ got " + result);
        }

        data.skipPosition(4);
        if ((opcode & 2) != 0) {
            data.skipPosition(2);
        }
        // Bytes left over after the expected fields also throw.
        if (data.getPosition() != data.getEnd()) {
            throw new NtlmMessageException();
        }
    }

    public static int readTaggedLength(DataView data, int wantedtag) throws NtlmMessageException {
        int tag;
        // Tag width follows wantedtag: two bytes above 0xff, otherwise one.
        if (wantedtag > 0xff) {
            tag = data.getBigEndian16();
        } else {
            tag = data.getByte();
        }
        if (tag != wantedtag) {
            throw new NtlmMessageException("Unexpected tag got " + tag + " expected " + wantedtag);
        }
        int length;

        // If the high bit is set, the low seven bits count the big-endian length bytes that
        // follow, e.g. 82 01 2C gives 300; otherwise the byte is the length itself.
        if (((length = data.getByte()) & 0x80) != 0) {
            int nbytes = length & ~0x80;
            length = 0;
            while (nbytes-- != 0) {
                length = (length << 8) + data.getByte();
            }
        }
        return length;
    }

}
