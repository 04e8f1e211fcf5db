/*
 * Implements the client side of the WebSocket protocol over a plain or TLS socket. The constructor
 * splits the URL into host, port and path. open() connects, performs the HTTP upgrade handshake
 * and, when a listener is set, calls onOpen and starts a reader thread. Outgoing text and binary
 * data go through sendFrame as single masked frames. read() pulls frames through readFrame into a
 * WebSocketData until a complete text or binary message arrives, answering pings along the way.
 * open must run before any send or read, since the streams are only set there.
 */
package com.privitra.protocol.websocket.client;

import com.privitra.ProtocolException;
import com.privitra.protocol.HttpHeader;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.tools.StreamReader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class WebSocket {
	public static final int OPCODE_CONTINUE = 0;
	public static final int OPCODE_TEXT = 1;
	public static final int OPCODE_BINARY = 2;
	public static final int OPCODE_CLOSE = 8;
	public static final int OPCODE_PING = 9;
	public static final int OPCODE_PONG = 10;
	public static final int OPCODE_MAX = 15;
    /**
     * CRLF that writeln appends after each handshake line.
     */
    private static final byte[] LINE_RETURN = new byte[] { '\r', '\n' };
    public static final int CTRL_FRAME_MASK = 8;
    public static final int FIN_MASK = 128;
    public static final int MASK_MASK = 128; //1000 0000
    /**
     * The low seven bits of the second header byte hold the payload length or one of the escape
     * values 126 and 127.
     */
    public static final int PAYLOAD_MASK = 127;
    private static final Logger logger = Logger.getLogger(WebSocket.class.getName());
	private int port;
	private String host;
	private InputStream inputStream;
	private OutputStream outputStream;
	private Random random = new Random();
	private String path;
	private boolean isWSS;
	/**
	 * Set once close() has run, so later calls return at once.
	 */
	private boolean closeSent;
	private Socket sock;
	private WebSocketListener listener;
	private InputHandler handler;
	private String protocol;
	private String cookie;
	public static final Charset UTF8 = Charset.forName("UTF-8");
	public WebSocket(String wsUrl){
		this.isWSS = wsUrl.startsWith("wss://");
		int start = wsUrl.indexOf("://") + 3;
		int pos = wsUrl.indexOf("/", 6);
		String hp; //host:port
		if(pos > 0) {
			this.path = wsUrl.substring(pos);
			hp = wsUrl.substring(start, pos);
		} else {
			this.path = "/";
			hp = wsUrl.substring(start);
		}
		pos = hp.indexOf(":");
		if(pos > 0){
			this.port = Integer.parseInt(hp.substring(pos + 1));
			this.host = hp.substring(0, pos);
		} else {
			this.port = this.isWSS ? 443 : 80;
			this.host = hp;
		}
	}
	public void setProtocol(String protocol){
		this.protocol = protocol;
	}
	public void setCookie(String cookie){
		this.cookie = cookie;
	}
	public void setListener(WebSocketListener listener){
		this.listener = listener;
	}
	public void open() throws IOException, KeyManagementException, NoSuchAlgorithmException{
		open(0);
	}
	/**
	 * A timeout of 0 makes the plain connect wait without limit. A failed accept-key check throws
	 * a RuntimeException, while a malformed response gives an IOException wrapping the
	 * ProtocolException. The reader thread starts only when a listener was set before this call;
	 * otherwise the caller reads with read().
	 */
	public void open(int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException{
		if(!this.isWSS){
			this.sock = SocketFactory.getDefault().createSocket();
			this.sock.connect(new InetSocketAddress(this.host, this.port), timeout);
		} else {
			this.sock = createSSLSocket(this.host, this.port, timeout);
		}
		this.inputStream = this.sock.getInputStream();
		this.outputStream = this.sock.getOutputStream();
		boolean isHandShaked = false;
		try {
			isHandShaked = handShake();
		} catch (ProtocolException e) {
			throw new IOException(e);
		}
		if (!isHandShaked)
			throw new RuntimeException("Invalid key returned.");
		 if (this.listener != null) {
			 this.listener.onOpen();
			 this.handler = new InputHandler(this.inputStream, this.listener);
             (new Thread(this.handler)).start();
         }
	}
	/**
	 * Stops the handler before sending the close frame, then closes both streams and the socket. A
	 * failure to send the close frame is ignored, so the streams still get closed.
	 */
	public void close(){
		if (closeSent)
			return;
		if(this.handler != null){
			this.handler.terminate();
		}
        try {
            if (this.outputStream != null)
                sendFrame(OPCODE_CLOSE, null);
        } catch (IOException ioe) {
        }
        closeSent = true;
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (IOException e) {
            	logger.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (IOException e) {
            	logger.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        if (this.sock == null)
            return;
        try {
            this.sock.close();
        } catch (IOException e) {

        }
	}
	public void send(String str) throws IOException {
		byte bytes[] = str.getBytes(UTF8);
        sendFrame(OPCODE_TEXT, bytes, 0, bytes.length);
    }
    public void send(byte[] array) throws IOException {
        send(array, 0, array.length);
    }
    public void send(byte[] data, int offset, int length) throws IOException {
        sendFrame(OPCODE_BINARY, data, offset, length);
    }
	private final void sendFrame(int opcode, byte data[]) throws IOException{
        sendFrame(opcode, data, 0, data == null ? 0 : data.length);
    }
    /**
     * Writes one unfragmented frame with FIN and the mask bit set. The length takes 7 bits up to
     * 125, else 126 plus a 16-bit length up to 65535, else 127 plus a 64-bit length. For a
     * 300-byte binary payload the header is 0x82, 0xFE, 0x01, 0x2C.
     */
    private final void sendFrame(int opcode, byte data[], int offset, int length) throws IOException {
        byte abyte1[];
        int headerLen = 2;
        if (length > 125) {
            headerLen = length <= 65535 ? 4 : 10;
        }
        abyte1 = new byte[headerLen];
        abyte1[0] = (byte) (FIN_MASK | opcode);
        switch (headerLen) {
            case 2: 
                abyte1[1] = (byte) (length | MASK_MASK);
                break;
            case 10:
                // 255 is 127 with the mask bit, announcing a 64-bit length.
                abyte1[1] = (byte) (255 | MASK_MASK);
                DataUtil.setBigEndian64(abyte1, 2, length);
                break;
            default:
                // 254 is 126 with the mask bit, announcing a 16-bit length.
                abyte1[1] = (byte) (254 | MASK_MASK);
                DataUtil.setBigEndian16(abyte1, 2, length);
                break;
        }
        this.outputStream.write(abyte1);
        //write mask
        abyte1 = new byte[4];
        this.random.nextBytes(abyte1);
        this.outputStream.write(abyte1);
        //write payload
        if(length > 0){
	        byte payload[] = new byte[length];
	        if (data != null) {
	            for (int i = 0; i < length; i++) {
	                // Each payload byte is XORed with mask byte i mod 4, reading data from the
	                // given offset.
	                payload[i] = (byte) ((data[i + offset] & 255) ^ abyte1[i % 4]);
	            }
	        }
	        this.outputStream.write(payload);
        }
        this.outputStream.flush();
    }
    
	/**
	 * Passing nulls to init uses the default key managers, trust managers and random source. The
	 * endpoint identification algorithm makes the TLS handshake check the certificate against the
	 * host name. startHandshake runs the handshake at once, so failures surface here.
	 */
	private Socket createSSLSocket(String host, int port, int timeout) throws KeyManagementException,
            NoSuchAlgorithmException, IOException {
        SSLContext sslc = SSLContext.getInstance("TLS");
        sslc.init(null, null, null);
        SSLSocket ssl = (SSLSocket) sslc.getSocketFactory().createSocket();
        ssl.connect(new InetSocketAddress(host, port), timeout);
        // verify that the server certificate matches the host name
        SSLParameters params = ssl.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        ssl.setSSLParameters(params);
        ssl.startHandshake();
        return ssl;
    }
    /**
     * Encodes with the platform default charset, not UTF-8.
     */
    private void writeln(String s) throws IOException{
    	byte bytes[] = s.getBytes();
        this.outputStream.write(bytes);
        this.outputStream.write(LINE_RETURN);
    }
    /**
     * Sends the upgrade request and checks the reply. The expected Sec-WebSocket-Accept value is
     * the Base64 of the SHA-1 of the sent key joined with the fixed GUID of the WebSocket
     * standard. Returns false on a mismatch, which includes a missing header.
     */
    protected boolean handShake() throws IOException, NoSuchAlgorithmException, ProtocolException {
    	writeln("GET " + this.path + " HTTP/1.1");
        writeln("Host: " + this.host);
        writeln("Accept-Language: en-US,en;q=0.9");
        writeln("Cache-Control: no-cache");
        writeln("Connection: Upgrade");
        writeln("Upgrade: websocket");
        writeln("Origin: " + (this.isWSS ? "https://" : "http://") + this.host);
        writeln("Pragma: no-cache");
        writeln( "User-Agent: Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/101.0.4951.67 Safari/537.36");
        if(this.cookie != null) {
        	writeln("Cookie: " + this.cookie);
        }
        if(this.protocol != null) {
	        writeln("Sec-WebSocket-Protocol: " + this.protocol);
        }
        writeln("Sec-WebSocket-Version: 13");
        String seckey = getSecKey();
        // The extra CRLF yields the empty line that ends the request header.
        writeln("Sec-WebSocket-Key: " + seckey + "\r\n");
        this.outputStream.flush();
        logger.fine("WebSocket, path:" + this.path + " host:" + this.host);
        // Parses the server's response header from the connection's input stream.
        HttpHeader header = new HttpHeader(this.inputStream, false);
        String seed = seckey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
        byte _hash[] = MessageDigest.getInstance("SHA-1").digest(seed.getBytes());
        String expected = Base64.encode(_hash, 0, _hash.length);
        if (expected.equals(header.getHeader("Sec-WebSocket-Accept"))) {
            return true;
        } else {
        	logger.severe("expected:" + expected + " actual:" + header.getHeader("Sec-WebSocket-Accept"));
            logger.severe(expected.toString());
            return false;
        }
    }
    private String getSecKey() {
        Random random = new Random();
        byte seed[] = new byte[16];
        random.nextBytes(seed);
        // 16 random bytes give a 24-character Base64 key.
        return Base64.encode(seed, 0, 16);
    }
    /**
     * Reads one frame into entity. Server frames must be unmasked, so a set mask bit is an error.
     * Lengths 126 and 127 read 2 or 8 more bytes, and in the 8-byte form the upper four bytes must
     * be zero. A continuation frame keeps the opcode already held in entity.
     */
    protected void readFrame(WebSocketData entity) throws IOException {

        //read fin bit
        int headerByte = this.inputStream.read() & 0xff;
        boolean isLastFrag = (headerByte & FIN_MASK) != 0;
        int opcode = headerByte & 15;
        if (opcode > OPCODE_MAX)
            throw new IOException("Invalid opcode:" + opcode);
        headerByte = this.inputStream.read() & 0xff;
        boolean isMask = (headerByte & MASK_MASK) != 0; 
        int len = headerByte & PAYLOAD_MASK;
        if (isMask)
            throw new IOException("WebSocket Data is masked");
        switch (len) {
            case 126:
                // Big-endian 16-bit length, for example bytes 0x01 0x2C give 300.
                len = (this.inputStream.read() & 0xff) << 8 | this.inputStream.read() & 0xff;
                break;
            case 127: //>65535 ,8(byte)=>4(byte)
                // high bits
            	int high = (this.inputStream.read() & 0xff) << 24| (this.inputStream.read() & 0xff) << 16
                        | (this.inputStream.read() & 0xff) << 8 | this.inputStream.read() & 0xff;
            	if(high > 0)
            		throw new IOException("WebSocket data length is bigger than " + Integer.MAX_VALUE);
            	// low bits
                len = (this.inputStream.read() & 0xff) << 24
                        | (this.inputStream.read() & 0xff) << 16
                        | (this.inputStream.read() & 0xff) << 8
                        | this.inputStream.read() & 0xff;
                break;
        }
        byte payload[] = new byte[len];
        // Blocks until the whole payload has been read.
        StreamReader.readFully(this.inputStream, payload);
        // set opcode
        if(opcode != OPCODE_CONTINUE)
        	entity.setOpcode(opcode);
        // set isFinal and payload
        entity.setPayload(payload, isLastFrag);
    }
    /**
     * Loops over frames until entity holds a final text or binary message. A final ping is
     * answered with a pong carrying the same payload, and reading continues. A close frame ends
     * with EOFException, and any other final opcode, including pong, ends with IOException.
     * Non-final fragments simply continue the loop.
     */
    public void read(WebSocketData entity) throws IOException {
    	while (true) {
    		readFrame(entity);
    		if(entity.isFinal()) {
    			int opcode = entity.getOpcode();
    			switch(opcode){
    			case OPCODE_TEXT:
    			case OPCODE_BINARY:
    				return;
    			case OPCODE_CLOSE:
    				throw new EOFException();
    			case OPCODE_PING:
    				sendFrame(OPCODE_PONG, entity.getPayload());
    				break;
    			default:
    				throw new IOException("Invalid opCode:" + entity.getOpcode());
    			}
    		} //end if
    	}//end while
    }
    public InputStream getInputStream() {
    	return this.inputStream;
    }
    
    public OutputStream getOutputStream() {
    	return this.outputStream;
    }
}
