/*
 * Opens a TCP connection to a VNC server and reads server messages into one shared ReadBuffer.
 * readUpdate parses only as much of each message header as it needs to learn how many bytes
 * follow, so the whole message collects in the buffer and can be forwarded unchanged. readBytes
 * serves the handshake and write sends client bytes. connect must run first; write does nothing
 * while the connection is not ready, and close tears everything down and clears that flag.
 */
package com.privitra;

import com.privitra.tools.DataUtil;
import com.privitra.websocket.vnc.VncConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * VNC连接控制类
 */
// Vnc protocol handler
// transfer I/O data between socket and processor
public final class VncConnection {

    Socket socket = null;

    BufferedInputStream input = null;
    OutputStream output = null;

    /**
     * Shared by readBytes and readUpdate. Each readUpdate starts a new packet, so after it returns
     * the buffer holds exactly one server message from offset zero up to length.
     */
    ReadBuffer reader;

    boolean ready;
    /**
     * Sizes the Raw and Cursor pixel payloads. VncRunner sets it from the bits per pixel of the
     * client's SetPixelFormat message.
     */
    int bytesPerPixel = 4;
    public ClipboardHolder clipboard = new ClipboardHolder();
    VncConfig config;

    /**
     * The host name is resolved first, then the connect waits up to 32000 ms. The stream, buffer
     * and ready flag are set only after the connect succeeds.
     */
    public final void connect(VncConfig config) throws IOException {
        this.config = config;
        InetAddress address = InetAddress.getByName(config.server);
        this.socket = new Socket();
        this.socket.connect(new InetSocketAddress(address, config.port), 32000);
        this.input = new BufferedInputStream(this.socket.getInputStream(), 16000);
        this.output = this.socket.getOutputStream();
        this.reader = new ReadBuffer(this.input);
        this.ready = true;
    }

    /**
     * Decodes a length of one to three bytes. The first two bytes give 7 bits each, and their high
     * bit means another byte follows; a third byte adds a full 8 bits. lenRead[0] receives the
     * number of bytes used. For example, 0x90 0x01 gives 0x10 | (1 << 7) = 144 with lenRead 2.
     */
    private static int readLength(byte[] data, int offset, byte[] lenRead) {
        int len;
        len = data[offset] & 0x7F;
        lenRead[0] = 1;
        if ((data[offset] & 0x80) != 0) {
            len |= (data[offset + 1] & 0x7F) << 7;
            lenRead[0] = 2;
            if ((data[offset + 1] & 0x80) != 0) {
                len |= (data[offset + 2] & 0xFF) << 14;
                lenRead[0] = 3;
            }
        }
        return len;
    }
    public final ReadBuffer readUpdate() throws IOException {
        int len;
        int rectCount,
                encoding;
        int filter;
        int w, h;
        byte lenRead[] = new byte[1];

        // Starting a new packet resets the position, so data[0] is always the message type byte.
        this.reader.readBytes(1, true);
        switch (this.reader.data[0] & 0xFF) {
            case 0: // FrameBufferUpdate
                // Reads one padding byte and the 16-bit rectangle count, which ends at position.
                this.reader.readBytes(3, false);
                rectCount = DataUtil.getBigEndian16(this.reader.data, this.reader.position - 2);
                for (; rectCount > 0; --rectCount) {
                    // The 12-byte rectangle header holds x, y, width and height as 16-bit values
                    // and a 32-bit encoding. Each field is located by counting back from position.
                    this.reader.readBytes(12, false);

                    w = DataUtil.getBigEndian16(this.reader.data, this.reader.position - 8);
                    h = DataUtil.getBigEndian16(this.reader.data, this.reader.position - 6);
                    encoding = (int) DataUtil.getBigEndian32(this.reader.data, this.reader.position - 4);

                    switch (encoding) {
                        case -240: // XCursor
                            if ((w * h) == 0) {
                                break;
                            }
                            // Reads 6 fixed bytes plus two bitmaps of ((w+7)/8)*h bytes each. For
                            // w=10 and h=4 this is 2*(2*4)+6 = 22 bytes.
                            this.reader.readBytes(((((w + 7) / 8) * h) << 1) + 6, false);
                            break;
                        case -239: // Cursor
                            if ((w * h) == 0) {
                                break;
                            }
                            // Reads w*h*bytesPerPixel pixel bytes plus a one-bit-per-pixel mask
                            // with rows padded to whole bytes. For 16x16 at 4 bytes per pixel this
                            // is 1024+32 = 1056 bytes.
                            this.reader.readBytes(w * h * this.bytesPerPixel + ((w + 7) / 8) * h, false);
                            break;
                        case -223: // DesktopSize
                            // This rectangle carries no payload; only the stored desktop size
                            // changes.
                            this.config.width = w;
                            this.config.height = h;
                            break;
                        case 0: // Raw
                            this.reader.readBytes(w * h * this.bytesPerPixel, false);
                            break;
                        case 1: // CopyRect
                            this.reader.readBytes(4, false);
                            break;
                        case 7: // Tight
                            // The compression-control byte chooses the form of the rectangle: high
                            // nibble 8 means fill, 9 means JPEG, and any other value means basic
                            // data, where bit 64 says a filter id follows. Each branch ends with
                            // continue, which moves straight to the next rectangle.
                            this.reader.readBytes(1, false);
                            encoding = this.reader.data[this.reader.position - 1] & 0xFF;
                            switch (encoding >> 4) {
                                case 8: // Fill
                                    this.reader.readBytes(3, false);
                                    continue;
                                case 9: // JPEG
                                    // Saves the offset where the length starts, then reads 3
                                    // bytes, which may cover the length and the first data bytes.
                                    // It then reads the rest as len - (3 - lenRead). For a
                                    // one-byte length of 5, 2 data bytes are already in, so 3 more
                                    // are read.
                                    len = this.reader.position;
                                    // encoding flags + count
                                    this.reader.readBytes(3, false);
                                    len = readLength(this.reader.data, len, lenRead);
                                    this.reader.readBytes(len - (3 - lenRead[0]), false);
                                    continue;
                                default:
                                    filter = 0;
                                    if ((encoding & 64) != 0) {
                                        // explicit filter
                                        this.reader.readBytes(1, false);
                                        filter = this.reader.data[this.reader.position - 1] & 0xFF;
                                    }

                                    if (filter == 1) {
                                        // palette
                                        this.reader.readBytes(1, false);
                                        // The byte holds the palette size minus one, and each
                                        // palette entry takes 3 bytes.
                                        len = (this.reader.data[this.reader.position - 1] & 0xFF) + 1;
                                        // palette: 3bytes/pixel
                                        this.reader.readBytes(len * 3, false);

                                        // With two colours each pixel is one bit and rows are
                                        // padded to whole bytes; otherwise each pixel is one byte.
                                        // For example, w=20 and h=2 with two colours gives 3*2 = 6
                                        // bytes.
                                        len = (len == 2) ? ((w + 7) / 8) * h : w * h;
                                        // Data shorter than 12 bytes follows directly with no
                                        // length. Longer data is preceded by the compact length
                                        // decoded as in the JPEG case.
                                        if (len > 11) {
                                            len = this.reader.position;
                                            // encoding flags + count
                                            this.reader.readBytes(3, false);
                                            len = readLength(this.reader.data, len, lenRead);
                                            this.reader.readBytes(len - (3 - lenRead[0]), false);
                                            continue;
                                        }
                                        this.reader.readBytes(len, false);
                                        continue;
                                    }

                                    if (filter == 0 || filter == 2) {
                                        // RAW or gradient
                                        len = w * h * 3;
                                        if (len > 11) {
                                            len = this.reader.position;
                                            // encoding flags + count
                                            this.reader.readBytes(3, false);
                                            len = readLength(this.reader.data, len, lenRead);
                                            this.reader.readBytes(len - (3 - lenRead[0]), false);
                                            continue;
                                        }
                                        this.reader.readBytes(len, false);
                                    }
                                    continue;
                            }
                        case 16: // ZRLE
                            // Reads a 4-byte big-endian length, then that many bytes.
                            this.reader.readBytes(4, false);
                            this.reader.readBytes((int) DataUtil.getBigEndian32(this.reader.data, this.reader.position - 4),
                                                  false);
                            break;
                    }
                }
                break;
            case 3: // ServerCutText
                // Reads 3 padding bytes and the 32-bit text length.
                this.reader.readBytes(7, false);
                rectCount = (int) DataUtil.getBigEndian32(this.reader.data, this.reader.position - 4);
                this.reader.readBytes(rectCount, false);
                // Replaces the clipboard entry with the received text, then wakes any thread
                // waiting on the clipboard lock.
                this.clipboard.data = new ClipboardEntry();
                this.clipboard.data.name = "text/plain";
                this.clipboard.data.value = new String(this.reader.data, reader.position - rectCount, rectCount);
                synchronized (this.clipboard.lock) {
                    this.clipboard.lock.notifyAll();
                }
                break;
            default:
                // For any other message type only the type byte is held in the returned buffer.
                System.out.println("xxx update:" + this.reader.data[0]);
                break;
        }

        // Returns the shared buffer, which the next read overwrites, so the caller must use data
        // and length before reading again.
        return this.reader;
    }


    public final ReadBuffer readBytes(int size, boolean newPacket) throws IOException {
        this.reader.readBytes(size, newPacket);
        return this.reader;
    }


    public final void write(byte[] data) throws IOException {
        if (!this.ready) {
            return;
        }

        this.output.write(data, 0, data.length);
        this.output.flush();
    }


    /**
     * Both directions are shut down before the streams are closed, and any IOException is ignored.
     * The fields are nulled and ready is cleared even if closing fails, so a second call returns
     * at once.
     */
    public final void close() {
        if (this.socket == null) {
            return;
        }
        try {
            this.socket.shutdownInput();
            this.socket.shutdownOutput();
            if (this.reader != null) {
                ReadBuffer reader = this.reader;
                try {
                    reader.input.close();
                } catch (IOException e) {
                }
                this.reader.data = null;
                this.reader = null;
            }

            if (this.output != null) {
                this.output.close();
                this.output = null;
            }

            this.socket.close();
            this.socket = null;
        } catch (IOException e) {
        }
        this.output = null;
        this.socket = null;
        this.ready = false;
    }
}
