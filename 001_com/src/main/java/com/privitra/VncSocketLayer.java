/*
 * Carries a VNC session over a TCP socket, optionally wrapped in TLS, and reads server messages
 * off the wire one at a time. connect opens the socket and sets up a SimpleBuffer over its input,
 * and startTls may then swap the streams and buffer for TLS ones. readFrame reads a message type
 * byte and then consumes the bytes that the message and each rectangle encoding occupy, so the
 * next call can start on a message boundary. Only desktop size and clipboard text are acted on.
 * Writes go straight to the output stream and are dropped while the layer is not open.
 */
package com.privitra;

import com.privitra.tools.BufferInterface;
import com.privitra.tools.DataUtil;
import com.privitra.tools.SimpleBuffer;
import com.privitra.websocket.vnc.VncConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.renvatec.utils.DataView;

public final class VncSocketLayer {
    /**
     * Plain TCP socket, which stays the transport underneath sslSocket after startTls.
     */
    Socket socket = null;

    /**
     * Null until startTls wraps socket; it is created with autoClose true, so closing it also
     * closes socket.
     */
    private SSLSocket sslSocket;

    /**
     * Replaced by startTls with the TLS streams; reads and writes use whichever pair was set last.
     */
    InputStream inputStream = null;
    OutputStream outputStream = null;
    /**
     * Holds the bytes of the current message; after each read(n, false), readFrame parses the n
     * bytes just below getPosition().
     */
    BufferInterface buffer;

    /**
     * Set only after connect succeeds and cleared first in close; writeRange and writeAll return
     * without writing while it is false.
     */
    boolean open;
    
    /**
     * Pixel size for raw, hextile and cursor data; changed through setBytesPerPixel.
     */
    private int bytesPerPixel = 4;    
    /**
     * Pixel size used for tight data, which setBytesPerPixel caps at 3.
     */
    private int compressedBytesPerPixel = 3;

    /**
     * Receives clipboard text from readFrame, and threads waiting on serverMessage.lock are woken
     * when a new result is set.
     */
    public ResultHolder serverMessage = new ResultHolder();

    /**
     * Set by connect(VncConfig); it supplies the local bind address and takes width and height
     * from the desktop size pseudo-encoding.
     */
    VncConfig config;
    private Logger logger = Logger.getLogger("com.privitra.websocket.vnc.VncSocketLayer");

    /**
     * Hextile sub-encoding bit saying that a subrectangle count and subrectangles follow.
     */
    private int tightFilterMask = 8;

    /**
     * When true, clipboard text is consumed from the stream but not published to serverMessage.
     */
    boolean discardText;


    /** Connects to the configured server and port. */
    public final void connect(VncConfig config) throws IOException {
        // Must be stored before the inner connect, which reads config.localBindAddr.
        this.config = config;
        connect(InetAddress.getByName(config.server), config.port);
        // Reached only if connect did not throw, so a failed connect leaves writes disabled.
        this.open = true;
    }

    /** Closes the connection; later writes are dropped. */
    public final void close() {
        // Cleared before closing, so writes issued from now on are dropped instead of sent.
        this.open = false;
        try {
            // The TLS socket is closed first; because it was created with autoClose, this also
            // closes socket.
            if (sslSocket != null) {
                sslSocket.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // Close errors are only logged at FINE.
            logger.log(Level.FINE, e.getMessage(), e);
        }
    }

    final void connect(InetAddress addr, int port) throws IOException {
        this.socket = new Socket();

        // Small writes are sent immediately rather than coalesced, and linger makes close wait up
        // to 5 seconds for unsent data.
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        socket.setSoLinger(true, 5);

        // bind the socket to a given local address.  Also handle port binding
        String localBindAddr = config.localBindAddr;
        // localBindAddr is either host or host:port; with no colon, or a colon at index 0, the
        // port stays 0 and the system picks one. Example: myhost:5901 binds host myhost to port
        // 5901.
        if (localBindAddr != null) {
        	int colonIndex = localBindAddr.indexOf(':');

        	int localPort = 0;

        	if (colonIndex > 0) {
				// A non-numeric port throws NumberFormatException out of connect, because it is
				// parsed outside the try.
				localPort = Integer.parseInt(localBindAddr.substring(colonIndex+1));
				localBindAddr = localBindAddr.substring(0, colonIndex);
			}

        	try {
        		socket.bind(new InetSocketAddress(localBindAddr, localPort));

        		if (logger.isLoggable(Level.FINE))
					logger.fine("Binding to local address:"+localBindAddr+" port:"+localPort);
			} catch (Throwable t) {
				// A bind failure is only logged, and the connect below still runs with a
				// system-chosen local address.
				logger.log(Level.SEVERE,"Failed to bind local address:"+localBindAddr+" port:"+localPort);
			}
		}

        // Waits up to 32000 ms for the TCP connection before throwing.
        socket.connect(new InetSocketAddress(addr, port), 32000);

        this.inputStream = this.socket.getInputStream();
        this.outputStream = this.socket.getOutputStream();

        // Capacity argument is 400*1024 = 409600, reading from the plain input stream.
        this.buffer = new SimpleBuffer(400 * 1024, this.inputStream);
    }

    /**
     * Wraps the already connected socket in TLS, so it must be called after connect. anon selects
     * the JVM default SSL factory, otherwise TlsSocketFactories supplies one. The wrap passes the
     * remote host address and port with autoClose true.
     */
    public final void startTls(boolean anon, String[] cipherSuites) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        SSLSocketFactory sslSocketFactory = anon ? (SSLSocketFactory) SSLSocketFactory.getDefault() : TlsSocketFactories.createSocketFactory();

        sslSocket = (SSLSocket)sslSocketFactory.createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);

        try {
            // With no suites passed in, a list is built once and cached in the static
            // KeyExchange.strings, which every instance shares. Anonymous DH and ECDH suites the
            // JVM supports come first, then default suites not already listed.
            if (cipherSuites == null || cipherSuites.length == 0) {
                if (KeyExchange.strings == null) {
                    SSLServerSocketFactory sslServerSocketFactory = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();

                    List availableCipherSuites = new ArrayList();

                    String[] availableSuites = sslServerSocketFactory.getSupportedCipherSuites();
                    for (int suiteIdx=0; suiteIdx<availableSuites.length; suiteIdx++) {
                        String string = availableSuites[suiteIdx];
                        if (string.startsWith("TLS_ECDH_anon") || string.startsWith("TLS_DH_anon")) {
                            availableCipherSuites.add(availableSuites[suiteIdx]);
                        }
                    }

                    int len = (availableSuites = sslServerSocketFactory.getDefaultCipherSuites()).length;

                    for (int idx = 0; idx < len; idx++) {
                        String string = availableSuites[idx];
                        if (!availableCipherSuites.contains(string)) {
                            availableCipherSuites.add(string);
                        }
                    }

                    KeyExchange.strings = new String[availableCipherSuites.size()];
                    KeyExchange.strings = (String[]) availableCipherSuites.toArray(KeyExchange.strings);
                }

                cipherSuites = KeyExchange.strings;
            }

            // With an empty list, setEnabledCipherSuites is skipped and the socket keeps its own
            // defaults.
            if (cipherSuites.length > 0) {
                sslSocket.setEnabledCipherSuites(cipherSuites);
            } else {
                logger.warning("No cipher suites for VNC TLS");
            }
        }
        catch (Throwable t) {
            // Any failure while choosing suites is printed and ignored, and the socket goes on
            // with the suites it already had.
            t.printStackTrace();
        }

        // Later reads and writes go through TLS; the new buffer replaces the old one, so bytes
        // left in the old buffer are not carried over.
        this.inputStream = sslSocket.getInputStream();
        this.outputStream = sslSocket.getOutputStream();
        this.buffer = new SimpleBuffer(400 * 1024, this.inputStream);
    }

    public final void setBytesPerPixel(int bytesPerPixel) {
        this.bytesPerPixel = bytesPerPixel;
        // Tight data uses at most 3 bytes per pixel: 4 gives 3, and 2 gives 2.
        this.compressedBytesPerPixel = bytesPerPixel > 3 ? 3 : bytesPerPixel;
    }

    /**
     * Callers compute sizes in long so products such as 65535*65535*4 cannot wrap. Anything
     * negative or above Integer.MAX_VALUE throws IOException instead of becoming an int read size.
     */
    private static int checkedLength(long length) throws IOException {
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new IOException("Invalid VNC data length: " + length);
        }
        return (int) length;
    }

    /**
     * Decodes a compact length of 1 to 3 bytes. The first two bytes each give 7 bits, and bit 128
     * means another byte follows; the third gives a full 8 bits. lenRead[0] reports the bytes
     * used. Example: 0x90 0x01 gives 0x10 | 1<<7 = 144, with lenRead 2.
     */
    private static int readTightLength(byte[] rawData, int offset, byte[] lenRead) {
        int result = (int)rawData[offset] & 127;

        lenRead[0] = 1;

        if ((rawData[offset] & 128) != 0) {
            result |= ((int)rawData[offset + 1] & 127) << 7;

            lenRead[0] = 2;

            if ((rawData[offset + 1] & 128) != 0) {
                result |= ((int)rawData[offset + 2] & 255) << 14;
                lenRead[0] = 3;
            }
        }

        return result;
    }

    /**
     * Reads one server message and returns the shared buffer. The same object is returned on every
     * call and reused by the next call, so callers must finish with its data first.
     */
    public final BufferInterface readFrame() throws IOException {
        byte[] lenRead = new byte[1];

        // Only this first read passes true; the message type is then taken from byte 0.
        buffer.read(1, true);

        int type = buffer.getByte(0) & 0xff;

        switch (type) {
            // Type 0x02 has no further bytes read here and the buffer is reset; type 0x0d leaves
            // the buffer as read.
            case 0x02:                
                buffer.reset();
                break;

            case 0x0d:
                break;

            case 0x00:
                // Of these three bytes, the last two are the big-endian rectangle count.
                buffer.read(3, false);

                int numberOfRectangles = DataUtil.getBigEndian16(buffer.getData(), buffer.getPosition() - 2);

                for (int i = 0; i < numberOfRectangles; i++) {
                    // Each rectangle header is 12 bytes: x, y, width and height as 16-bit values,
                    // then a signed 32-bit encoding type.
                    buffer.read(12, false);

                    int rectX = DataUtil.getBigEndian16(buffer.getData(), buffer.getPosition() - 12);
                    int rectY = DataUtil.getBigEndian16(buffer.getData(), buffer.getPosition() - 10);
                    int rectW = DataUtil.getBigEndian16(buffer.getData(), buffer.getPosition() - 8);
                    int rectH = DataUtil.getBigEndian16(buffer.getData(), buffer.getPosition() - 6);

                    int rectEncType = (int)DataUtil.getBigEndian32(buffer.getData(), buffer.getPosition() - 4);

                    switch (rectEncType) {
                        case -239: // Cursor
                            // Reads pixel data plus a 1-bit mask whose rows are padded to whole
                            // bytes. Example: 16x16 at 4 bytes per pixel reads 1024 + 2*16 = 1056
                            // bytes.
                            if (rectW * rectH != 0) {
                                buffer.read(checkedLength((long) rectW * rectH * this.bytesPerPixel + (long) ((rectW + 7) / 8) * rectH), false);
                            }
                            break;

                        case -258:
                        // These encodings carry no body after the header.
                        case -232:
                            break;
                        case -240: // X Cursor
                            // Reads two bitmaps with byte-padded rows plus 6 bytes, independent of
                            // pixel size. Example: 16x16 gives (2*16 << 1) + 6 = 70 bytes.
                            if (rectW * rectH != 0) {
                                buffer.read(((rectW + 7) / 8 * rectH << 1) + 6, false);
                            }
                            break;
                        case -308: // count, padding, then 16 bytes per entry
                            buffer.read(1, false);

                            int nSegments = buffer.getByte(buffer.getPosition() - 1) & 0xff;
                            buffer.read(3, false);
                            // nSegments << 4 is 16 bytes per entry, so 2 entries read 32 bytes.
                            buffer.read(nSegments << 4, false);
                            break;
                        case -261:
                            // One body byte, which is not interpreted.
                            buffer.read(1, false);
                            break;

                        case -223:  // desktop size pseudo-encoding
                            // Only the new size is recorded; no body bytes follow the header.
                            this.config.width = rectW;
                            this.config.height = rectH;
                            break;

                        case 0: // raw
                            // Example: 100x50 at 4 bytes per pixel reads 20000 bytes.
                            buffer.read(checkedLength((long) rectW * rectH * this.bytesPerPixel), false);
                            break;

                        case 1: // copy rect
                            // Four bytes follow, which are not interpreted.
                            buffer.read(4, false);
                            break;

                        case 5: { // hextile
                            int width = rectW;
                            int height = rectH;
                            int left = rectX;
                            int top = rectY;

                            int right = left+width;
                            int bottom = top+height;

                            // The rectangle is walked in 16x16 tiles, with edge tiles clipped, and
                            // each tile starts with a sub-encoding byte whose bits decide what
                            // follows. Example: 40x20 gives tiles 16, 16 and 8 wide by 16 and 4
                            // high, six tiles in all.
                            for (int y=top; y<bottom; y+=16) {
                                int rows = Math.min(16, bottom-y);
                                for (int x=left; x<right; x+=16) {
                                    int cols = Math.min(16, right-x);
                                    this.buffer.read(1, false);
                                    int subEncoding = this.buffer.getByte(this.buffer.getPosition()-1) & 0xff;

                                    if ((subEncoding & 1) != 0) {
                                        // Bit 1 means the whole tile is raw pixels, and the other
                                        // bits are then ignored.
                                        this.buffer.read(cols*rows*this.bytesPerPixel, false);
                                    } else {
                                        if ((subEncoding & 2) != 0) {
                                            this.buffer.read(this.bytesPerPixel, false);  // backColor
                                        }

                                        if ((subEncoding & 4) != 0) {
                                            this.buffer.read(this.bytesPerPixel, false); // priBackColor
                                        }

                                        if ((subEncoding & tightFilterMask) != 0) {
                                            this.buffer.read(1, false);
                                            int nSubrects = this.buffer.getByte(this.buffer.getPosition()-1)&0xff;
                                            // Each subrectangle takes 2 bytes, plus one pixel when
                                            // bit 16 is set. Example: 3 subrectangles at 4 bytes
                                            // per pixel read 6 or 18 bytes.
                                            int len = nSubrects*2;
                                            if ((subEncoding & 16) != 0) {
                                                // subRectsColored
                                                len += nSubrects*this.bytesPerPixel;
                                            }

                                            this.buffer.read(len, false);
                                        }
                                    }
                                }
                            }

                            break;
                        }
                        case 16:
                            buffer.read(4, false);
                            // A 4-byte big-endian length, then that many bytes.
                            int textLen = checkedLength(DataUtil.getBigEndian32(buffer.getData(), buffer.getPosition() - 4));
                            buffer.read(textLen, false);
                            break;
                        case 7: // tight
                            buffer.read(1, false);

                            int bitsOfCompression = buffer.getByte(buffer.getPosition() - 1) & 0xff;

                            // The high nibble chooses the method: 8 is fill, 9 is jpeg, and any
                            // other value is basic compression.
                            int method = bitsOfCompression >> 4;

                            switch(method) {
                                case 0x08: // fill
                                    // Reads one pixel at the tight pixel size.
                                    buffer.read(this.compressedBytesPerPixel, false);
                                    break;
                                case 0x09: // jpeg
                                    // The length is decoded in place from 3 bytes read up front,
                                    // and bytes past the length already belong to the data, so
                                    // only the rest is read. Example: a 2-byte length of 144 reads
                                    // 144 - 1 = 143 more bytes.
                                    int pos = buffer.getPosition();
                                    buffer.read(3, false);
                                    int jpegLen = readTightLength(buffer.getData(), pos, lenRead);
                                    buffer.read(jpegLen - (3 - lenRead[0]), false);
                                    break;
                                default:
                                    int subEncoding = 0;
                                    // Without bit 0x40, the filter stays 0.
                                    if ((bitsOfCompression & 0x40) != 0) { // read explicit filter
                                        buffer.read(1, false);
                                        subEncoding = buffer.getByte(buffer.getPosition()-1) & 0xff;
                                    }
                                    switch(subEncoding) {
                                        case 0:
                                        case 2: // basic encoding
                                            // Data under 12 bytes is read as-is, while longer data
                                            // is preceded by a compact length. Example: 2x2 at 3
                                            // bytes is 12, so a length is read; 3x1 at 3 bytes is
                                            // 9, read directly.
                                            long size = (long) rectW * rectH * this.compressedBytesPerPixel;
                                            if (size > 11) {
                                                int lengthStart = buffer.getPosition();
                                                buffer.read(3, false);
                                                int len = readTightLength(buffer.getData(), lengthStart, lenRead);
                                                buffer.read(len - (3 - lenRead[0]), false);
                                            } else {
                                                buffer.read((int) size, false);
                                            }
                                            break;
                                        case 1: // palette encoding
                                            buffer.read(1, false);
                                            // The count byte holds colors minus one, so 0 means
                                            // one color.
                                            int nbColor = (buffer.getByte(buffer.getPosition() - 1) & 0xff) + 1;
                                            buffer.read(nbColor * this.compressedBytesPerPixel, false);

                                            // Two colors pack 1 bit per pixel with byte-padded
                                            // rows, while more colors use one byte per pixel.
                                            // Example: 10x4 with 2 colors is 4*2 = 8 bytes, read
                                            // without a length.
                                            long indexedSize = nbColor == 2 ? (long) rectH * ((rectW + 7) / 8) : (long) rectW * rectH;

                                            if (indexedSize > 11) {
                                                int lengthStart = buffer.getPosition();
                                                buffer.read(3, false);
                                                int len = readTightLength(buffer.getData(), lengthStart, lenRead);
                                                buffer.read(len - (3 - lenRead[0]), false);
                                            } else {
                                                buffer.read((int) indexedSize, false);
                                            }
                                            break;
                                    }
                            }
                            break;

                        default:
                            logger.warning("unsupported VNC encoding:" + rectEncType + " available:" + inputStream.available());
                            break;
                    }
                }

                break;

            case 0x03: // CUT_TEXT
                // Seven bytes follow the type; the length is the last four, and the three before
                // it are skipped.
                this.buffer.read(7, false);
                int textLength = checkedLength(DataUtil.getBigEndian32(this.buffer.getData(),this.buffer.getPosition()-4));
                this.buffer.read(textLength, false);

                if (discardText) {
                    this.buffer.reset();
                    break;
                }

                this.serverMessage.result = new ClipboardContent();
                this.serverMessage.result.mimeType = "text/plain";
                // Decoded with the platform default charset from the last textLength bytes of the
                // buffer.
                this.serverMessage.result.text = new String(this.buffer.getData(), this.buffer.getPosition() - textLength, textLength);

                // The result is set before the lock is taken, so every notified waiter finds the
                // new content.
                synchronized (this.serverMessage.lock) {
                    this.serverMessage.lock.notifyAll();
                }

                break;

            case 0x01:  // color map
                byte[] colorMapData = new byte[5];
                // The color map is read straight from the input stream, outside the buffer, and
                // thrown away: 5 header bytes with the color count at offset 3, then 6 bytes per
                // color. Example: 256 colors read 1536 bytes.
                DataView.readFully(this.inputStream, colorMapData, 0, 5);

                int nColor = DataUtil.getBigEndian16(colorMapData, 3);
                byte[] colorMapRgbData = new byte[(nColor * 6)];

                DataView.readFully(this.inputStream, colorMapRgbData, 0, nColor * 6);

                this.buffer.reset();
                break;

            default:
                // Unknown types drain whatever the stream reports as available, then reset the
                // buffer.
                this.buffer.read(this.inputStream.available(), false);
                this.buffer.reset();
                logger.warning("unsupported framebuffer:" + (this.buffer.getData()[0] & 0xff));
                break;
        }

        return this.buffer;
    }

    /**
     * Lets callers pull more bytes into the shared buffer, passing the flag through unchanged.
     */
    public final BufferInterface readBuffer(int byteNumber, boolean resetFlag) throws IOException {
        buffer.read(byteNumber, resetFlag);
        return buffer;
    }

    public final void writeRange(byte[] data, int off, int length) throws IOException {
        if (!this.open) {
            return;
        }
        // Flushed after every write so each message leaves at once.
        this.outputStream.write(data, off, length);
        this.outputStream.flush();
    }

    public final void writeAll(byte[] data) throws IOException {
        if (!this.open) {
            return;
        }
        // Checks open itself as well before delegating.
        writeRange(data, 0, data.length);
    }
}
