/*
 * Serves one socket connection by routing it to a handler chosen by the request path, then feeding
 * that handler the raw bytes read from the connection. serve sets the handler's output to this
 * session, gives it the request headers and a fresh session id, and runs its handshake. It then
 * loops on reads until end of stream, an error, or close clearing the open flag. Text sent back is
 * framed with a zero byte and a big-endian length, while byte arrays go out unframed. stop shuts
 * down the inherited session and tells the handler to exit.
 */
package com.privitra;

import com.privitra.gateway.client.ClientException;
import com.privitra.tools.Id;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.handler.HandlerInterface;
import com.privitra.websocket.handler.HandlerManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebSocketSession extends CookieCrypto implements OutputInterface {
    private static final Logger logger = Logger.getLogger(WebSocketSession.class.getName());
    private HandlerInterface handler;
    private String sessionId;
    private Socket socket;

    public WebSocketSession(BufferedInputStream input, BufferedOutputStream output, Socket socket) {
        super(input, output);
        this.socket = socket;
    }

    @Override
    public final void serve() {
        try {
            String path = request.getPath();
            // A failure from here until the loop starts goes to the outer catch, which logs it
            // without calling stop.
            handler = HandlerManager.getHandler(path);
            handler.setOutput(this);
            handler.setHeader(request);
            sessionId = Id.getId();
            handler.setSessionId(sessionId);
            handler.onHandShake(path, null, null);
            byte[] buffer = new byte[1024];
            open = true;
            while (open) {
                try {
                    int read = input.read(buffer);
                    if (read > 0) {
                        // Copies just the bytes read, because the 1024-byte buffer is reused by
                        // the next read; a read of 0 bytes simply loops again.
                        byte[] inputBytes = Arrays.copyOfRange(buffer, 0, read);
                        handler.onBinaryReceived(inputBytes);
                    } else if (read == -1) {
                        break;
                    }
                } catch (ClientException e) {
                    try {
                        Message frame = new Message(2,
                                e.getErrorCode() != -1 ? e.getErrorCode() : Message.ERROR_HAND_SHAKE,
                                e.getMessage());
                        sendMessage(frame);
                    } catch (IOException e1) {
                    }

                    //give a little time to send message.
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e1) {
                    }
                    break;
                } catch (Throwable e) {
                    // On any other failure, the listener and the handler both hear of the
                    // disconnect before the loop ends and stop runs.
                    if (handler != null) {
                        if (listener != null) {
                            listener.onClientDisconnected(handler);
                        }
                        handler.onClientDisconnected();
                    }
                    logger.log(Level.SEVERE, e.getMessage(), e);
                    break;
                }
            }
            stop();
        }catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    @Override
    public void sendMessage(Message message) throws IOException {

    }

    @Override
    public void send(String message) throws IOException {
        if (output != null) {
            try {
                // getBytes uses the platform default charset, and the length prefix counts bytes
                // rather than characters: "hi" goes out as 00 00 00 00 02 68 69.
                byte[] bytes = message.getBytes();
                output.write(0);
                byte[] int_bytes = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(bytes.length).array();
                output.write(int_bytes);
                output.write(bytes);
                output.flush();
            } catch (IOException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void send(byte data[], int off, int len) throws IOException {
        if (output != null) {
            try {
                output.write(data, off, len);
                output.flush();
            } catch (IOException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean supportBinary() {
        return false;
    }

    @Override
    public long lastReceivedTime() {
        return 0;
    }

    @Override
    public long lastSentTime() {
        return 0;
    }

    @Override
    public void stop() {
        super.stop();
        if (handler != null) {
            handler.exit();
        }
    }

    @Override
    public void close(Integer code, String reason) {
        // Only clears the flag; serve notices it after its current read returns, then leaves the
        // loop and calls stop.
        open = false;
    }
}
