/*
 * Tracks the dynamic channel names a session may use and turns channel create, close and data
 * events into small framed messages passed to a RelayProcessor. Every message starts with the
 * 16-bit little-endian value 64, then a one-byte kind (1 create, 4 close, 3 data) and a 32-bit
 * little-endian channel id; a create message also carries the name as a zero-terminated ASCII
 * string. The constructor seeds channelIds with id 0 for each allowed name, so hasChannel accepts
 * a name before it is created. createChannel then records the real id, and close sends a close
 * message for every stored id, including the 0 placeholders. Send failures in create and close
 * become RuntimeException, while onData passes IOException on to its caller.
 */
package com.privitra;

import java.io.IOException;
import java.util.Hashtable;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * 动态通道表，将通道的创建、关闭和数据发送给发送端。
 */
public final class ChannelTable extends DynamicChannel {
    private RelayProcessor sender;
    public Hashtable<String, Integer> channelIds;
    /**
     * Set when the input channel is created and stays 0 until then.
     */
    public int inputChannelId = 0;

    public ChannelTable(String[] channelNames, RelayProcessor sender, boolean withInput) {
        channelIds = new Hashtable<String, Integer>();
        if (channelNames != null) {
            // 填入动态渠道名称
            for (String channelName : channelNames) {
                // The input channel name is left out unless withInput is true, so hasChannel
                // reports false for it.
                if (withInput || !"Microsoft::Windows::RDS::Input".equals(channelName)) {
                    channelIds.put(channelName, 0);
                }
            }
        }
        this.sender = sender;
    }

    @Override
    protected boolean hasChannel(String name) {
        if (channelIds.get(name) != null) {
            return true;
        }
        return false;
    }

    @Override
    protected void createChannel(String name, int channelId) {
        channelIds.put(name, channelId);
        if ("Microsoft::Windows::RDS::Input".equals(name)) {
            this.inputChannelId = channelId;
        }

        // Message size is the name plus its zero terminator, plus 6 for the marker and id, plus 1
        // for the kind byte; a 10-character name gives 11 + 6 + 1 = 18 bytes.
        int len = name.length() + 1;
        len += 6;
        int headLen = 1;
        int totalLen = len + headLen;

        DataView buffer = new DataView(totalLen);
        buffer.setLittleEndian16(64);
        buffer.setByte(1);
        buffer.setLittleEndian32(channelId);
        buffer.setAsciiString(name, name.length() + 1);
        buffer.markEnd();
        try {
            sender.sendBytes(buffer, 0, totalLen);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected void closeChannel(int channelId) {
        // Two-byte marker, one-byte kind and four-byte id, with no payload.
        int totalLen = 7;
        DataView buffer = new DataView(totalLen);

        buffer.setLittleEndian16(64);
        buffer.setByte(4);
        buffer.setLittleEndian32(channelId);
        buffer.markEnd();
        try {
            sender.sendBytes(buffer, 0, totalLen);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected void onData(int channelId, DataView buffer) throws IOException, CryptoException {

        // 缓冲区前有 7 字节余量时就地写入头部，否则复制到新缓冲区
        int pos = buffer.getPosition();

        // When at least 7 bytes precede the payload, the header is written over them and the
        // payload is sent without a copy. For example, position 20 becomes 13, and bytes 13 to the
        // end are sent. This overwrites bytes in the caller's buffer.
        if (pos > 6) {
            pos -= 7;
            buffer.setPosition(pos);
            buffer.setLittleEndian16(64);
            buffer.setByte(3);
            buffer.setLittleEndian32(channelId);
            sender.sendBytes(buffer, pos, buffer.getEnd() - pos);
            return;
        }

        // Otherwise a new buffer of 7 plus the payload length is built, and the payload is copied
        // in just after the header. The position is advanced past the payload before markEnd.
        int dataLen = buffer.getEnd() - pos;
        int totalLen = 7 + dataLen;

        DataView sndpkt = new DataView(totalLen);
        sndpkt.setLittleEndian16(64);
        sndpkt.setByte(3);
        sndpkt.setLittleEndian32(channelId);
        sndpkt.copyFromPacket(buffer, pos, sndpkt.getPosition(), dataLen);
        sndpkt.skipPosition(dataLen);
        sndpkt.markEnd();
        sender.sendBytes(sndpkt, 0, totalLen);
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
        for (Integer wtsChannel : channelIds.values()) {
            if (wtsChannel != null) {
                closeChannel(wtsChannel);
            }
        }
    }
}
