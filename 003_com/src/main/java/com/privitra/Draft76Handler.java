/*
 * Implements the Draft 76 WebSocket protocol over raw streams. process answers the handshake with
 * an MD5 challenge response and binds a handler chosen by request path. It then reads text frames
 * in a loop until a close frame, an error or release. Each text frame is the bytes between 0x00
 * and 0xFF, decoded as UTF-8 and passed to the handler, and send writes outgoing text in the same
 * framing. The readingFrames flag is shared with close and release so the loop can be stopped, and
 * closed makes close run only once.
 */
package com.privitra;

import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.MaxNumberReachedException;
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

/**
 * WebSocket implementation for Draft 76.
 */
public class Draft76Handler extends ConnectionHandler implements OutputInterface{
	private static Logger logger = Logger.getLogger(Draft76Handler.class.getName());
	
	/**
	 * Grows in 1024-byte steps when a frame exceeds it, and keeps the larger size for later
	 * frames.
	 */
	private byte[] frameBuffer = new byte[1024];
	
	private int frameLength = 0;
			
	private String protocol;
	private String cookie;
	
	private HandlerInterface handler;
	
	/**
	 * Volatile so that a clear made by close or release is seen by the thread running the frame
	 * loop.
	 */
	private volatile boolean readingFrames;
	
	private String sessionId;
	
	private boolean closed;
	
	public Draft76Handler(InputStream in,OutputStream out){
		super(in, out);
	}
	
	
	/**
	 * Frames the UTF-8 bytes between 0x00 and 0xFF; for example, hi becomes 00 68 69 FF. A write
	 * failure is not rethrown but reported to the handler as a client disconnect.
	 */
	public void send(String text) throws IOException{
		if(text==null)
			throw new NullPointerException("Cannot send 'null' data.");
		byte [] data = text.getBytes("UTF-8");
		byte [] msgData = new byte[data.length + 2];
		msgData[0] = 0x00;
		System.arraycopy(data, 0, msgData, 1, data.length);
		msgData[msgData.length - 1] = (byte) 0xFF;
			
		try{
			output.write(msgData);
			output.flush();
		}catch(IOException e){
			if(this.handler!=null)
				this.handler.onClientDisconnected();
		}
	}
	
	public void send(byte[] data,int offset,int length) throws IOException{
		throw new IOException("Not supported");
	}
	
	
    /**
     * Reads one frame. Type 0 collects bytes up to 0xFF, passes the decoded text to the handler
     * and returns it. 0xFF followed by 0x00 or end of stream is a close frame and returns null,
     * and any other byte throws.
     */
    private String readFrame() throws Exception{
        // End of stream returns -1, which the mask turns into 0xFF. It therefore enters the
        // close-frame branch, whose next read also returns -1 and gives null.
        int type = input.read() & 0xFF;	         
        if(type==0){
        	this.frameLength = 0;
        	int frameSize = frameBuffer.length;
        	for(;;){
        		int b = input.read();
        		if(b==-1)
        			throw new IOException("Unepected end of frame, no more data!");
        		
        		b = b & 0xFF;
        		if(b == 0xFF)
        			break;
        		// Growing the buffer copies only the bytes read so far.
        		if(this.frameLength>=frameSize){
        			int len = frameBuffer.length;
        			byte[] temp = frameBuffer;
        			frameBuffer = new byte[len + 1024];
        			System.arraycopy(temp, 0, frameBuffer, 0, this.frameLength);
        			frameSize += 1024;
        		}
        		frameBuffer[this.frameLength++] = (byte) b;        		
        	}        	
        	 String message = new String(frameBuffer,0,frameLength,"UTF-8");
        	 this.handler.onTextReceived(message);
        	 return message;        	 
        }else if(type == 0xFF){//close frame
        	type = input.read();
        	if(type==0 || type ==-1){
        		return null;
        	}
        	else
        		throw new Exception("Frame close expected!");
        }
        else{
        	throw new Exception("Unknow frame type=" + type);
        }
        	
    }
  
	/**
	 * Keeps only the digits of a key header, divides that number by its space count, and returns
	 * the result as four big-endian bytes. For example, 1 2 x y has digits 12 and three spaces,
	 * giving 4, or 00 00 00 04.
	 */
	private final static byte[] computeChallengeKey(String header){
		long k = Long.parseLong(header.replaceAll("[^0-9]", ""));
		int spaces = header.split(" ").length - 1;

		k = k / spaces;
		Long tmp = new Long(k);
		byte[] lsc = new byte[4];
		// Each left shift moves the next byte into bits 24 to 31, so the cast of tmp >> 24 yields
		// the bytes from most to least significant.
		lsc[0] = (byte) (tmp >> 24);
		tmp = tmp << 8;
		lsc[1] = (byte) (tmp >> 24);
		tmp = tmp << 8;
		lsc[2] = (byte) (tmp >> 24);
		tmp = tmp << 8;
		lsc[3] = (byte) (tmp >> 24);
		return lsc;
	}
	
	/**
	 * Runs the handshake, then the frame loop, and every exit path ends in release.
	 */
	public final void process() {
		try{
			//calculate key3;
			final byte[] key3 = new byte[8];
			StringBuilder requestLine = new StringBuilder();
			String lookupPath = requestHeader.getPath();
			
			// The eight bytes that follow the headers are key3; any other count rejects the
			// challenge.
			int k3Read = input.read(key3);

			if(k3Read!=8)
				throw new Exception("Invalid WebSocket client challenge!");			
			
			String key1 = this.requestHeader.getHeader("Sec-WebSocket-Key1");
			String key2 = this.requestHeader.getHeader("Sec-WebSocket-Key2");
			
			String secure = "Sec-";			
			
			byte [] lsc1 =computeChallengeKey(key1);
			byte [] lsc2 =computeChallengeKey(key2);
			
			// The 16-byte challenge is the key1 bytes, the key2 bytes, then key3. Its MD5 digest
			// is written as the raw body after the response headers.
			byte [] lsc = new byte[16];
			lsc[0]=lsc1[0];
			lsc[1]=lsc1[1];
			lsc[2]=lsc1[2];
			lsc[3]=lsc1[3];
			
			lsc[4]=lsc2[0];
			lsc[5]=lsc2[1];
			lsc[6]=lsc2[2];
			lsc[7]=lsc2[3];
			
			lsc[8]=key3[0];
			lsc[9]=key3[1];
			lsc[10]=key3[2];
			lsc[11]=key3[3];
			lsc[12]=key3[4];
			lsc[13]=key3[5];
			lsc[14]=key3[6];
			lsc[15]=key3[7];		
			
			byte []  lc = MessageDigest.getInstance("MD5").digest(lsc);
			
			String connectionLine = "Upgrade";
			
			//handshake response
			requestLine.append("HTTP/1.1 101 Web Socket Protocol Handshake\r\n");
			requestLine.append("Upgrade: WebSocket").append("\r\n");
			requestLine.append("Connection: ").append(connectionLine).append("\r\n");
			
			requestLine.append(secure).append("WebSocket-Origin: ").append(this.requestHeader.getHeader("Origin")).append("\r\n");
			requestLine.append(secure).append("WebSocket-Location: ");
			
			// running selects wss over ws in the Location header.
			if(running)
				requestLine.append("wss://");
			else
				requestLine.append("ws://");			

			requestLine.append(this.requestHeader.getHeader("Host"));
			
			requestLine.append(lookupPath).append("\r\n");
			
			// Protocol and Cookie are echoed only when the client sent them, and both are later
			// passed to the handler's onHandShake.
			if(this.requestHeader.containsKey(secure + "WebSocket-Protocol")){
				protocol = this.requestHeader.getHeader(secure + "WebSocket-Protocol");
				requestLine.append(secure).append("WebSocket-Protocol: ").append(protocol).append("\r\n");
			}

			if(this.requestHeader.containsKey("Cookie")){
				cookie = this.requestHeader.getHeader("Cookie");
				requestLine.append("Cookie: ").append(cookie).append("\r\n");
			}
			
			requestLine.append("\r\n");
			
			output.write(requestLine.toString().getBytes("UTF-8"));
			output.write(lc);
			output.flush();
			this.handler = HandlerManager.getHandler(lookupPath);
			this.handler.setOutput(this);
			this.handler.setHeader(requestHeader);
			String ip = clientAddress;
			// The request path is passed on with __ip and __host appended as query-style
			// parameters.
			String __info = lookupPath + "&__ip=" + ip + "&__host=" + requestHeader.getHeader("Host");
			this.sessionId = Id.getId();		
			this.handler.setSessionId(this.sessionId); 
			if(listener!=null)
				handler.setProtocolListener(listener);
			handler.onHandShake(__info,protocol,cookie);
			
		}catch(MaxNumberReachedException mExp){

			try {
				this.sendMessage(new Message(2,Message.ERROR_LICENSE_NUMBER,""));
			} catch (IOException e) {
				logger.log(Level.SEVERE,mExp.getMessage(),e);
			}
			
			this.release();
			return;
			
		}catch(ClientException cExp){
			try {
				int errCode = cExp.getErrorCode();
				// An error code of -1 falls back to ERROR_HAND_SHAKE.
				this.sendMessage(new Message(2,errCode != -1 ? errCode : Message.ERROR_HAND_SHAKE,cExp.getMessage()));
			} catch (IOException e) {
				
			}
			
			this.release();
			return;
			
		}catch(Throwable t){
			if(handler!=null){
				if(listener!=null)
					listener.onError(handler);
				handler.onClientDisconnected();
			}
			logger.log(Level.SEVERE,t.getMessage(),t);
			this.release();
			return;
		}
		this.readingFrames = true;
		

		for(;readingFrames;){
			try{
				String msg = this.readFrame();	

				// A null result means a close frame was read.
				if(msg==null){					
					break;	//close frame				
				}
			}catch(ClientException cExp){
				try {
					int errCode = cExp.getErrorCode();
					sendMessage(new Message(2,errCode != -1 ? errCode : Message.ERROR_HAND_SHAKE,cExp.getMessage()));

				} catch (IOException e) {
					
				}
				break;	
				
			}catch(Throwable t){
				if(handler!=null)
					handler.onClientDisconnected();
				logger.log(Level.SEVERE,t.getMessage(),t);
				break;
			}
		}	
		this.release();	
	}
	

	/**
	 * Runs once. It stops the read loop, waits three seconds, writes the 0xFF 0x00 close frame,
	 * and notifies the listener even if that write fails.
	 */
	public void close(Integer statusCode, String reason) {
		if(this.closed)
			return;
		this.closed = true;
		logger.info("Close client " + this.sessionId + ", status=" + statusCode + " reason=" + reason);
		this.readingFrames = false;
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e1) {

		}
		try {
			output.write(255);
			output.write(0);
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(this.listener!=null)
				this.listener.onClose(handler);
		}
	}

	/**
	 * Messages are delivered through the handler's showMessage; null messages are dropped.
	 */
	public void sendMessage(Message message) throws IOException {
		if(message==null)
			return;		
		handler.showMessage(message);		

	}

	/**
	 * Exits the handler, then closes even if exit throws. Because close runs only once, a repeated
	 * release only repeats the handler exit.
	 */
	public void release(){
		this.readingFrames = false;
		try{
			if(this.handler!=null)
				this.handler.exit();
		}finally{
			this.close(0, "stopped by Adminstrator");
		}
	}

	public boolean supportBinary() {
		return false;
	}
}
