/*
 * Serves one raw socket connection after its header has been read, routing it to the handler that
 * HandlerManager returns for the request path. serve() gives the handler this object as output,
 * the header and a fresh session id, then runs the handshake. After that it passes each chunk read
 * from the input to onBinaryReceived until end of stream, an error or close(). send(String) frames
 * text with a length prefix; send(byte[], int, int) writes bytes unframed.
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

/**
 * Plain socket protocol that passes received bytes to a handler.
 */
public class SocketProtocol extends AbstractProtocol implements OutputInterface {

	private static final Logger logger = Logger
			.getLogger(SocketProtocol.class.getName());

	private HandlerInterface handler;
	
	private String sessionId;
	
	private Socket socket;
    
	public SocketProtocol(BufferedInputStream input,
			BufferedOutputStream output, Socket socket) {
		super(input, output);
		this.socket = socket;
	}

	@Override
	public final void serve() {
		try {
			String path = header.getPath();
			handler = HandlerManager.getHandler(path);
			handler.setOutput(this);
			handler.setHeader(header);
			sessionId = Id.getId();
			handler.setSessionId(sessionId);
			handler.onHandShake(path, null, null);
			byte[] c = new byte[1024];
			int l;
			running = true;
			while (running) {
				try {
					// Each chunk is copied because the 1024-byte buffer is reused by the next
					// read; a read of 0 bytes just loops.
					l = input.read(c);
					if(l > 0){
						handler.onBinaryReceived(Arrays.copyOfRange(c, 0, l));	
					}else if(l == -1){
						break;
					}
				} catch (ClientException e) {
					try {
						sendMessage(new Message(2,
								e.getErrorCode() == -1 ? Message.ERROR_HAND_SHAKE
										: e.getErrorCode(), e.getMessage()));
					} catch (IOException ee) {
					}
					try {
						Thread.sleep(300);
					} catch (InterruptedException ee) {
					}
					break;
				} catch (Throwable e) {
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
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}

	@Override
	public void send(String text) throws IOException {
		if (output == null) {
			return;
		}
		try {
			// getBytes uses the platform default charset. The frame is one zero byte, then the
			// byte count as four big-endian bytes, then the data, so "hi" goes out as 0, then 0 0
			// 0 2, then its two bytes.
			byte[] data = text.getBytes();
			output.write( 0);
			byte[] bytes;
			int i = data.length;
			bytes = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(i)
					.array();
			output.write(bytes);
			output.write(data);
			output.flush();
		} catch (IOException ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			ex.printStackTrace();
		}
	}
	

	@Override
	public void send(byte[] data, int offset, int len) throws IOException {
		if (output == null) {
			return;
		}
		try {
			output.write(data, offset, len);
			output.flush();
		} catch (IOException ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			ex.printStackTrace();
		}
	}

	@Override
	public void stop() {
		super.stop();
		if(handler!= null) {
			handler.exit();
		}
	}
	
	@Override
	public void close(Integer code, String reason) {
		// Only clears the flag; serve() notices it after the current blocking read returns.
		running = false;
	}
	
	@Override
	public boolean supportBinary() {
		return false;
	}

	@Override
	public void sendMessage(Message msg) throws IOException {
		
	}

	@Override
	public long lastReceivedTime(){
		return 0;
	}

	@Override
	public long lastSentTime(){
		return 0;
	}
	
}
