/*
 * Reads text lines from a seekable channel, both forwards and backwards, and keeps its own
 * position field in step with the channel after every byte. readLine moves forward and stops after
 * a \n, \r or \r\n break. readPreviousLine walks backward one byte at a time through read, then
 * leaves the position on the break so the next backward call skips it. Both methods fill the same
 * 4096-byte buffer and reuse one StringBuilder, so each call overwrites what the last call stored.
 * seek and advance move the position directly.
 */
package com.privitra;

import com.privitra.tools.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

public final class ChannelLineReader extends InputStream {
    private long position = 0L;
    private SeekableByteChannel channel;
    private final int BUFFER_SIZE = 4096;
    private byte[] buffer = new byte[BUFFER_SIZE];
    /**
     * writeIndex is the next free slot in the buffer; readPreviousLine fills it from the end
     * downward and readLine fills it from the start upward.
     */
    private int writeIndex = BUFFER_SIZE - 1;
    private StringBuilder builder;

    public ChannelLineReader(SeekableByteChannel channel, long pos) throws IOException {
        this.channel = channel;
        position = pos;
        // The channel is positioned here so the first read starts at pos.
        channel.position(pos);
    }

    private void readFully(ByteBuffer b) throws IOException {
        int expected = b.remaining();
        // Returns early at the end of the channel and leaves the rest of b unfilled; readByte
        // checks hasRemaining to detect this.
        while (expected > 0) {
            int read = this.channel.read(b);
            if (read == -1) {
                return;
            }

            expected -= read;
        }

    }

    // reads one byte and steps one byte backwards
    @Override
    public final int read() throws IOException {
        byte[] buffer = new byte[1];
        readFully(ByteBuffer.wrap(buffer));
        // After the read the channel stands one past that byte, so moving to position - 1 sets up
        // the next read at the byte before it; below zero the channel is not moved, and
        // readPreviousLine treats a negative position as the start of the channel.
        position--;
        if (position >= 0) {
            this.channel.position(position);
        }
        return buffer[0];
    }

    @Override
    public final void close() throws IOException {
        this.channel.close();
    }

    // reads backwards from the current position up to the previous line break
    public final String readPreviousLine() throws IOException {
        // Bytes are stored from the end of the buffer downward, so they end up in file order
        // without any reversing.
        writeIndex = BUFFER_SIZE - 1;
        boolean consumed;
        int b;

        // skip a line break at the current position
        if ((b = read()) != '\n' && b != '\r') {
            consumed = false;
        } else {
            if (b == '\n' && position >= 0 && read() != '\r') {
                // not part of a \r\n pair, so step forward and let the loop read that byte again
                position++;
                this.channel.position(position);
            }
            consumed = true;
        }

        while (true) {
            // consumed means b has already been stored or skipped and a fresh byte is needed; when
            // it is false, b holds a byte that falls through to the store at the bottom of the
            // loop.
            if (consumed) {
                if (position >= 0 && (b = read()) != '\n' && b != '\r') {
                    consumed = false;
                    continue;
                }
                if (b == '\n' || b == '\r') {
                    // leave the break for the next call, which skips it as the end of its line
                    position++;
                    this.channel.position(position);
                }

                // Nothing was stored, as happens for an empty line between two breaks, so the
                // empty string is returned without touching the builder.
                if (writeIndex == BUFFER_SIZE - 1) {
                    return "";
                }

                if (null == builder) {
                    builder = new StringBuilder();
                } else {
                    builder.setLength(0);
                }
                // Only the stored range is passed, from writeIndex + 1 up to the end of the
                // buffer, together with the reused builder.
                StringUtil.fromAsciiBytes(buffer, writeIndex + 1, BUFFER_SIZE, builder);
                return builder.toString();
            }

            buffer[writeIndex--] = (byte) b;
            consumed = true;
        }
    }

    private int readByte() throws IOException {
        byte[] buffer = new byte[1];
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        readFully(bb);
        // An unfilled byte means the channel has ended, so -1 is returned and readLine can stop.
        if (bb.hasRemaining()) {
            return -1;
        }
        position++;
        this.channel.position(position);
        return buffer[0] & 0xFF;
    }

    public final void advance(int length) throws IOException {
        position += length;
        this.channel.position(position);
    }

    public final String readLine() throws IOException {
        writeIndex = 0;
        int b;
        while (true) {
            // Example: in "ab\r\ncd" the \r is followed by \n and both are consumed; in "ab\rcd"
            // the c is read and then stepped back over, so the next call starts at c.
            if ((b = readByte()) == '\r') {
                if ((b = readByte()) != '\n' && b != -1) {
                    position--;
                    this.channel.position(position);
                }
                break;
            } else if (b == '\n' || b == -1) {
                break;
            } else {
                // Bytes go in from index 0 upward, so writeIndex ends up equal to the line length.
                buffer[writeIndex++] = (byte) b;
            }
        }

        if (null == builder) {
            builder = new StringBuilder();
        } else {
            builder.setLength(0);
        }
        StringUtil.fromAsciiBytes(buffer, 0, writeIndex, builder);
        return builder.toString();
    }

    public final void seek(long where) throws IOException {
        position = where;
        this.channel.position(position);
    }
}
