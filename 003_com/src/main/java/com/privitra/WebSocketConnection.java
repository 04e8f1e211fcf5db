/*
 * Serves one client after its HTTP upgrade request has been parsed: process answers the WebSocket
 * handshake, picks a handler by request path, then loops reading masked client frames and passes
 * each complete text or binary message to that handler. Outgoing text and binary data go out
 * unmasked, each as a single final frame, through sendFrame. readFrame stores the message kind in
 * opCode, and process reads it after each call. The read loop stops when readFrame returns null,
 * on an exception, or after readingFrames is cleared by cleanup and the current read returns. The
 * handler is only assigned during process, so sendMessage depends on the handshake having run
 * first.
 */
package com.privitra;

import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.MaxNumberReachedException;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.tools.Id;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.handler.HandlerInterface;
import com.privitra.websocket.handler.HandlerManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebSocketConnection extends ConnectionHandler implements OutputInterface {

    private static Logger logger = Logger.getLogger(WebSocketConnection.class.getName());

    /**
     * Chosen by HandlerManager from the request path during process; it receives decoded messages,
     * errors and disconnect notices.
     */
    private HandlerInterface handler;

    /**
     * Volatile, so clearing it from close or release on another thread becomes visible to the loop
     * in process; that loop checks it only between frames.
     */
    private volatile boolean readingFrames;

    private String sessionId;

    /**
     * Set only by close, so it guards against sending a second close frame after close has run.
     */
    private boolean closed;

    /**
     * Collects the data frames of a message that has not yet ended, until a frame with the FIN bit
     * arrives.
     */
    private ByteChunkBuffer frameBuffer = new ByteChunkBuffer();

    /**
     * Kind of the message currently being read, as 1 for text or 2 for binary; -1 until the first
     * data frame. Continuation frames leave it unchanged, so a reassembled message keeps its first
     * frame's kind.
     */
    private int opCode = -1;

    public WebSocketConnection(InputStream in, OutputStream out) {
        super(in, out);
    }

    @Override
    public void send(String string) throws IOException {
        if (string == null)
            throw new NullPointerException("Cannot send 'null' data.");

        // text frame
        sendFrame(1, string.getBytes("UTF-8"));
    }

    @Override
    public void send(byte[] bytes, int offset, int length) throws IOException {
        // binary frame
        sendFrame(2, bytes, offset, length);
    }

    private final void sendFrame(int opcode, byte[] payload) throws IOException {
        sendFrame(opcode, payload, 0, payload == null ? 0 : payload.length);
    }

    /**
     * Builds one final frame: an opcode byte, a length field sized to the payload, and the payload
     * itself, with no mask. For length 100 the header is 2 bytes with byte 1 = 100; for 300 it is
     * 4 bytes, 126 then 0x01 0x2C; for 70000 it is 10 bytes, 127 then a 64-bit big-endian length.
     */
    private final void sendFrame(int opcode, byte[] payload, int offset, int length) throws IOException {
        int tmpLength = 2;
        if (length > 125) {
            tmpLength = length <= 65535 ? 4 : 10;
        }
        byte[] frame = new byte[length + tmpLength];
        // 0x80 sets the FIN bit, so every sent frame is a complete message.
        frame[0] = (byte) (0x80 | opcode);
        int buffIndex = 1;
        switch (tmpLength) {
        case 2:
            frame[buffIndex++] = (byte) length;
            break;
        case 10:
            frame[buffIndex++] = (byte) 127;
            DataUtil.setBigEndian64(frame, buffIndex, length);
            buffIndex += 8;
            break;
        default:
            frame[buffIndex++] = (byte) 126;
            DataUtil.setBigEndian16(frame, buffIndex, length);
            buffIndex += 2;
            break;
        }

        if (payload != null && length > 0) {
            System.arraycopy(payload, offset, frame, buffIndex, length);
        }

        // A failed write is not passed to the caller; the handler is told the client disconnected
        // instead, and the exception is dropped.
        try {
            output.write(frame);
            output.flush();
        } catch (IOException e) {
            if (handler != null) {
                handler.onClientDisconnected();
            }
        }
    }

    /**
     * Reads frames until it has a whole data message, which it returns with the mask removed. It
     * returns null at end of stream, including in the middle of a frame, and after a close frame.
     * Ping and other control frames are handled here and reading continues.
     */
    private final byte[] readFrame() throws Exception {
        byte[] frame;
        int opcode = 0;
        int value;
        while ((value = input.read()) != -1) {
            int b0 = value & 0xFF;
            boolean isFinFrame = ((b0 & 0x80) != 0);
            opcode = b0 & 0xF;
            if (opcode > 15) {
                throw new Exception("Invalid opcode:" + opcode);
            }

            // True for a frame that has FIN set and is not a continuation, so the payload is a
            // whole message and is returned without the buffer.
            boolean isFragmentedFrame = isFinFrame && opcode != 0;
            // remember whether the message is text (1) or binary (2)
            if (opcode == 1 || opcode == 2) {
                this.opCode = opcode;
            }

            if ((value = input.read()) == -1) {
                return null;
            }

            int b1 = value & 0xFF;

            boolean masked = ((b1 & 0x80) != 0);

            int length = b1 & 0x7F;

            // Length codes 126 and 127 mean the real length follows as a 16-bit or 64-bit
            // big-endian value. For example, a second byte of 0xFE gives masked = true and length
            // code 126, so two more bytes are read.
            if (length == 126) {
                length = ((input.read() & 0xFF) << 8) | (input.read() & 0xFF);
            } else if (length == 127) {

                // The upper 32 bits of a 64-bit length must be zero, and the lower 32 must fit a
                // positive int, so no message longer than 2147483647 bytes is accepted.
                int b = ((input.read() & 0xFF) << 24) | ((input.read() & 0xFF) << 16) | ((input.read() & 0xFF) << 8) | (input.read() & 0xFF);
                if (b != 0) {
                    throw new Exception("WebSocket data length is bigger than 2147483647");
                }

                length = ((input.read() & 0xFF) << 24) | ((input.read() & 0xFF) << 16) | ((input.read() & 0xFF) << 8) | (input.read() & 0xFF);
                if (length < 0) {
                    throw new Exception("WebSocket data length is bigger than 2147483647");
                }
            }

            // Frames from the client must carry a mask, so an unmasked frame ends the connection
            // with an exception.
            if (!masked) {
                throw new Exception("Client data must be masked!");
            }

            byte[] mask = new byte[4];
            for (int i = 0; i < 4; i++) {
                if ((value = input.read()) == -1) {
                    return null;
                }
                mask[i] = (byte) value;
            }

            frame = new byte[length];
            for (int i = 0; i < length; i++) {
                if ((value = input.read()) == -1) {
                    return null;
                }
                // Each payload byte is XORed with the mask key byte at its position modulo 4.
                frame[i] = (byte) ((value & 0xFF) ^ mask[i % 4]);
            }

            // Opcodes with bit 0x08 set are control frames, which may carry at most 125 bytes.
            if ((opcode & 0x08) != 0) {
                if (length > 125) {
                    throw new Exception("Invalid format of Control Frame, opCode=" + opcode + " length:" + length);
                }

                if (!handleControlFrame(opcode, frame)) {
                    return null;
                }
            } else {
                if (isFragmentedFrame) {
                    return frame;
                } else {
                    // Fragmented message: for example, text "Hel" with FIN clear and then a
                    // continuation "lo" with FIN set leave two chunks, which are joined and
                    // returned as the bytes of "Hello". The buffer is then emptied for the next
                    // message.
                    frameBuffer.chunks.add(frame);
                    if (isFinFrame) {
                        byte[] totalData = frameBuffer.toByteArray();
                        frameBuffer.chunks.clear();
                        return totalData;
                    }
                }
            }

        }// while ends
        return null;
    }

    /**
     * Returns false only for a close frame, which makes readFrame return null and ends the read
     * loop. A ping is answered with a pong carrying the same payload; other control opcodes are
     * ignored.
     */
    private final boolean handleControlFrame(int opcode, byte[] frame) throws IOException {
        // ping: answer with a pong
        if (opcode == 9) {
            sendFrame(10, frame);
            return true;
        }
        // close
        if (opcode == 8) {
            // The client's close frame is echoed unless close already sent one; cleanup runs in
            // the finally block even if that send throws.
            try {
                if (!closed) {
                    sendFrame(8, frame);
                }
            } finally {
                logger.warning("Close request from brower, ip:" + clientAddress);
                cleanup();
            }
            return false;
        }
        return true;
    }

    /**
     * Handshake first, then the frame loop. Any failure during the handshake releases the
     * connection and returns before a frame is read; release also runs after the loop ends for any
     * reason.
     */
    @Override
    public final void process() {

        try {
            String url = this.requestHeader.getPath();
            String secKey = this.requestHeader.getHeader("Sec-WebSocket-Key").trim();

            String constGUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

            secKey += constGUID;

            // The accept value is Base64 of the SHA-1 of the client key plus the fixed GUID from
            // the WebSocket standard.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(secKey.getBytes());
            secKey = Base64.encode(digest, 0, digest.length);

            StringBuilder builder = new StringBuilder();

            builder.append("HTTP/1.1 101 Switching Protocols\r\n");
            builder.append("Upgrade: websocket\r\n");
            builder.append("Connection: Upgrade\r\n");
            builder.append("Sec-WebSocket-Accept: ").append(secKey).append("\r\n");

            String cookies = null;
            String protocols = this.requestHeader.getHeader("Sec-WebSocket-Protocol");
            if (protocols != null) {
                builder.append("Sec-WebSocket-Protocol: ").append(protocols).append(" \r\n");
            }
            cookies = this.requestHeader.getHeader("Cookie");
            if (cookies != null) {
                // The request's Cookie header is copied into the response and is passed to the
                // handler at handshake.
                builder.append("Cookie").append(": ").append(cookies).append("\r\n");
            }

            builder.append("\r\n");

            output.write(builder.toString().getBytes());
            output.flush();

            this.handler = HandlerManager.getHandler(url);

            this.handler.setOutput(this);
            this.handler.setHeader(this.requestHeader);
            String ip = clientAddress;

            // The handler was chosen from the plain path; only the URL given to onHandShake
            // carries the client address and Host header as extra parameters.
            url = url + "&__ip=" + ip + "&__host=" + this.requestHeader.getHeader("Host");

            this.sessionId = Id.getId();
            this.handler.setSessionId(this.sessionId);
            logger.info("Session created for WebSocekt connection:" + this.sessionId);

            if (listener != null) {
                this.handler.setProtocolListener(listener);
            }

            this.handler.onHandShake(url, protocols, cookies);

        } catch (MaxNumberReachedException e) {
            try {
                this.sendMessage(new Message(2, Message.ERROR_LICENSE_NUMBER, ""));
            } catch (IOException e1) {
                logger.log(Level.SEVERE, e1.getMessage(), e1);
            }
            release();
            logger.log(Level.SEVERE, e.getMessage(), e);
            return;
        } catch (ClientException e) {
            try {
                this.sendMessage(new Message(2, e.getErrorCode() != -1 ? e.getErrorCode() : Message.ERROR_HAND_SHAKE, e
                        .getMessage()));
            } catch (IOException e1) {
            }
            release();
            logger.log(Level.SEVERE, e.getMessage(), e);
            return;
        } catch (Throwable e) {
            release();
            logger.log(Level.SEVERE, e.getMessage(), e);
            return;
        }

        readingFrames = true;
        while (readingFrames) {
            byte[] frame;
            try {
                frame = readFrame();

                if (frame != null) {
                    // Text payloads are decoded as UTF-8; a null frame means the stream ended or a
                    // close arrived.
                    if (opCode == 1) {
                        String text = new String(frame, "UTF-8");
                        this.handler.onTextReceived(text);
                    } else if (opCode == 2) {
                        this.handler.onBinaryReceived(frame);
                    }
                } else {
                    break;
                }
            } catch (ClientException e) {
                try {
                    this.sendMessage(new Message(2, e.getErrorCode() != -1 ? e.getErrorCode() : Message.ERROR_HAND_SHAKE,
                            e.getMessage()));
                } catch (IOException e1) {
                }
                break;
            } catch (Throwable e) {
                // For an unexpected error, the listener and handler are notified only if a handler
                // was set; the loop then stops.
                if (handler != null) {
                    if (this.listener != null) {
                        this.listener.onHandlerError(this.handler);
                    }
                    this.handler.onClientDisconnected();
                }
                logger.log(Level.SEVERE, e.getMessage(), e);
                break;
            }
        }

        release();
    }

    /**
     * Stops the read loop and tells the listener the handler closed. It may run more than once per
     * connection, for example from close and then from release. The FINE-level log records the
     * call path.
     */
    private void cleanup() {
        readingFrames = false;

        if (this.listener != null) {
            this.listener.onHandlerClosed(this.handler);
        }
        logger.log(Level.FINE, "Debug:", new Exception());
    }

    /**
     * The close payload is the two-byte status code 1000 followed by the UTF-8 reason, or empty
     * when there is no reason. Send errors are printed, and cleanup still runs.
     */
    @Override
    public void close(Integer status, String reason) {
        if (closed)
            return;
        closed = true;
        logger.info("Close client " + sessionId + ", status=" + status + " reason=" + reason);
        try {
            byte[] payload = null;
            if (reason != null && reason.length() > 0) {
                byte[] reasonBytes = reason == null ? new byte[0] : reason.getBytes("UTF-8");
                payload = new byte[reasonBytes.length + 2];
                DataUtil.setBigEndian16(payload, 0, 1000);
                System.arraycopy(reasonBytes, 0, payload, 2, reasonBytes.length);

            }
            this.sendFrame(8, payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
        cleanup();
    }

    @Override
    public boolean supportBinary() {

        return true;
    }

    /**
     * Messages go through the handler, so this needs the handler that process assigns; null
     * messages are ignored.
     */
    @Override
    public void sendMessage(Message message) throws IOException {
        if (message == null)
            return;

        this.handler.showMessage(message);
    }

    /**
     * handler.exit is in a finally block, so it runs even if cleanup's listener callback throws.
     */
    @Override
    public final void release() {
        logger.info("Stop websocket");
        readingFrames = false;

        try {
            cleanup();
        } finally {
            if (handler != null) {
                this.handler.exit();
            }
        }
    }
}
