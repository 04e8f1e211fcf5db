package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.Existable;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.plugin.HttpAccessInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.http.HttpOutStream;
import com.privitra.http.HttpTool;
import com.privitra.http.RequestHeader;
import com.privitra.http.Response;
import com.privitra.http.handler.HttpHandlerInterface;
import com.privitra.http.handler.HttpHandlerManager;
import com.privitra.http.handler.HttpResponse;
import com.privitra.protocol.HttpException;
import com.privitra.protocol.ProtocolListener;
import com.privitra.protocol.SocketSource;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.tools.Id;
import com.privitra.tools.file.PathTool;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.handler.HandlerInterface;
import com.privitra.websocket.handler.HandlerManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Serves one client connection: reads the request header, then serves a file from the web root,
 * hands the request to the HTTP handler registered for its first path segment, or (for a
 * WebSocket upgrade) to the WebSocket handler registered for it. A request whose header can't be
 * read is refused by closing the connection; a too large header is reported as an attack.
 */
public class ProtocolManager extends Thread implements Existable, SocketSource {

	private static final Logger logger = Logger.getLogger(ProtocolManager.class.getName());

	private static final String DISPOSABLE = "/.disposable/";

	private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	private static final Pattern PASSWORD_PARAM = Pattern.compile("((?i)[?&][^=&]*(pwd|password)[^=&]*=)[^&]*");

	private final Socket socket;

	private final boolean isSSL;

	private final boolean dnsLookup;

	private final Path rootDir;

	private final Path disposableDir;

	private final boolean useMemoryMap;

	private final ProtocolListener listener;

	public boolean redirectHttps;

	public int redirectPort = 443;

	public boolean basicAuth;

	/** Read timeout in milliseconds until the request header is read; 0 for none. */
	public int soTimeout;

	/** Handlers are told the connection is secure (the gateway sits behind a TLS proxy). */
	public boolean forceSsl;

	private String clientIp;

	public ProtocolManager(Socket socket, boolean isSSL, boolean dnsLookup, Path rootDir, Path disposableDir,
			boolean useMemoryMap, ProtocolListener listener) {
		super("ProtocolManager");
		this.socket = socket;
		this.isSSL = isSSL;
		this.dnsLookup = dnsLookup;
		this.rootDir = rootDir;
		this.disposableDir = disposableDir;
		this.useMemoryMap = useMemoryMap;
		this.listener = listener;
		setDaemon(true);
	}

	/**
	 * The path with the values of password parameters replaced by "***", for logging.
	 */
	public static String maskPassword(String path) {
		if (path == null) {
			return null;
		}
		return PASSWORD_PARAM.matcher(path).replaceAll("$1***");
	}

	@Override
	public void exit() {
		close();
	}

	@Override
	public Socket getSocket() {
		return socket;
	}

	@Override
	public void run() {
		clientIp = dnsLookup ? socket.getInetAddress().getHostName() : socket.getInetAddress().getHostAddress();
		RequestHeader header;
		BufferedInputStream in;
		BufferedOutputStream out;
		try {
			if (soTimeout > 0) {
				socket.setSoTimeout(soTimeout);
			}
			socket.setTcpNoDelay(true);
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
			header = new RequestHeader(in, true);
		} catch (ProtocolException e) {
			if (listener != null) {
				listener.onAttack(e, clientIp);
			}
			reject(e.getMessage());
			return;
		} catch (Throwable t) {
			reject(t.getMessage());
			return;
		}
		if (header.getMethod() == null || header.getPath() == null || !header.getPath().startsWith("/")) {
			reject("No request line");
			return;
		}
		String sourceIp = clientIp;
		String realIp = header.getRealIP();
		if (realIp != null) {
			clientIp = realIp;
		}
		header.setSourceIp(clientIp);
		header.setSourcePort(socket.getPort());
		header.setProtocol(isSSL ? "https" : "http");
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Request: " + header.getMethod() + " " + maskPassword(header.getPath()) + " from " + clientIp);
		}
		try {
			if (listener != null && listener.denyHTTP(header)) {
				reject("Denied");
				return;
			}
			if (header.isWebSocketUpgrade()) {
				socket.setSoTimeout(0);
				new WebSocketProtocol(in, out, sourceIp).serve(header);
			} else if ("socket".equalsIgnoreCase(header.getHeader("Upgrade"))) {
				socket.setSoTimeout(0);
				SocketProtocol sp = new SocketProtocol(in, out, socket);
				sp.setArgs(header);
				sp.setListener(listener);
				sp.setSSL(isSSL);
				sp.setClientIp(clientIp);
				sp.run();
			} else {
				serveHttp(header, in, out);
			}
		} catch (Throwable t) {
			logger.log(Level.SEVERE, t.getMessage(), t);
		} finally {
			close();
		}
	}

	private void serveHttp(RequestHeader header, BufferedInputStream in, BufferedOutputStream out) throws IOException {
		HttpOutStream outs = new HttpOutStream(out);
		String method = header.getMethod();
		String path = header.getPath();
		if (redirectHttps && !isSSL) {
			String host = header.getHeader("Host");
			if (host != null) {
				int i = host.lastIndexOf(':');
				if (i > host.lastIndexOf(']')) {
					host = host.substring(0, i);
				}
				new HttpResponse(outs).sendRedirect("https://" + host + (redirectPort == 443 ? "" : ":" + redirectPort) + path);
				return;
			}
		}
		if (basicAuth && header.getHeader("Authorization") == null) {
			HttpResponse.sendBaiscAuthReq(outs);
			return;
		}
		boolean head = "HEAD".equals(method);
		if (!head && !"GET".equals(method) && !"POST".equals(method)) {
			HttpResponse.sendText(outs, "unsupported method type: " + method, 405);
			return;
		}
		HttpHandlerInterface handler = null;
		if (path.length() > 1) {
			try {
				handler = HttpHandlerManager.getHandler(path);
			} catch (InstantiationException | IllegalAccessException e) {
				logger.log(Level.SEVERE, "Failed to init handler for " + path, e);
				HttpResponse.sendText(outs, "Internal Server Error", 500);
				return;
			}
		}
		if (handler != null) {
			handler.setHeader(header);
			handler.setProtocolListener(listener);
			handler.setSSL(isSSL || forceSsl);
			handler.setRootDir(rootDir);
			handler.setSource(this);
			ManagerInterface manager = Config.getInstance().getPluginManager();
			HttpAccessInterface access = manager instanceof HttpAccessInterface ? (HttpAccessInterface) manager : null;
			if (access != null) {
				try {
					access.onAccess(header);
				} catch (HttpException e) {
					logger.warning("Refused by plug-in: " + e.getMessage() + " " + path + " from:" + clientIp);
					HttpResponse.sendText(outs, String.valueOf(e.getMessage()), e.getStatusCode());
					return;
				}
			}
			handler.process(in, out);
			out.flush();
			if (access != null) {
				access.afterAccess(header);
			}
			return;
		}
		if ("POST".equals(method)) {
			logger.severe("No Post handler for " + path);
			HttpResponse.sendText(outs, "Not Found", 404);
			return;
		}
		Path file = resolveFile(path);
		if (!Response.toStream(file, outs, head, header, false, useMemoryMap)) {
			String errMsg = "Client from " + clientIp + " access invalid file:" + path;
			logger.warning(errMsg);
			if (!path.toLowerCase().contains("favicon")) {
				reportInvalidAccess(errMsg, path);
			}
		}
		out.flush();
	}

	/**
	 * The file of a request path under the web root (or under the disposable dir), null when the
	 * path leads outside of it.
	 */
	private Path resolveFile(String path) {
		int i = path.indexOf('?');
		if (i != -1) {
			path = path.substring(0, i);
		}
		Path dir = rootDir;
		if (disposableDir != null && path.startsWith(DISPOSABLE)) {
			dir = disposableDir;
			path = path.substring(DISPOSABLE.length());
		}
		if (dir == null) {
			return null;
		}
		Path file;
		try {
			file = dir.resolve(PathTool.toRelative(HttpTool.decode(path), '/')).normalize();
		} catch (RuntimeException e) {
			return null;
		}
		return file.startsWith(dir.normalize()) ? file : null;
	}

	private void reportInvalidAccess(String errMsg, String path) {
		try {
			AttackEventListener monitor = HttpHandlerManager.getMonitorHandler(HttpHandlerManager.MONITOR);
			if (monitor != null) {
				Map<String, String> args = new HashMap<String, String>();
				args.put("clientIP", clientIp);
				args.put("errMsg", errMsg);
				args.put("reqPath", path);
				monitor.onAttackEvent(args, System.currentTimeMillis());
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to report invalid access: " + e.getMessage(), e);
		}
	}

	private void reject(String reason) {
		logger.warning("Unknown client was closed! Reason: " + reason + " from:" + clientIp);
		close();
	}

	private void close() {
		try {
			socket.close();
		} catch (IOException e) {
			logger.log(Level.FINE, e.getMessage(), e);
		}
	}

	/**
	 * A WebSocket connection (RFC 6455) that carries the messages of one handler.
	 */
	final class WebSocketProtocol extends AbstractProtocol implements OutputInterface {

		private final String sourceIp;

		private HandlerInterface handler;

		private volatile boolean closed;

		private boolean released;

		private volatile long lastReceived;

		private volatile long lastSent;

		/** The opcode (1 text, 2 binary) of the message being read. */
		private int opcode;

		WebSocketProtocol(BufferedInputStream in, BufferedOutputStream out, String sourceIp) {
			super(in, out);
			this.sourceIp = sourceIp;
		}

		void serve(RequestHeader header) {
			setArgs(header);
			setListener(ProtocolManager.this.listener);
			setSSL(isSSL);
			setClientIp(ProtocolManager.this.clientIp);
			run();
		}

		@Override
		public void serve() {
			String path = header.getPath();
			try {
				handler = HandlerManager.getHandler(path);
			} catch (Exception e) {
				logger.warning(e.getMessage() + " from:" + clientIp);
				HttpResponse.sendText(new HttpOutStream(output), "Not Found", 404);
				return;
			}
			String protocols = header.getHeader("Sec-WebSocket-Protocol");
			try {
				String key = header.getHeader("Sec-WebSocket-Key");
				if (key == null) {
					throw new IOException("No Sec-WebSocket-Key");
				}
				byte[] digest = MessageDigest.getInstance("SHA-1")
						.digest((key.trim() + WS_GUID).getBytes(StandardCharsets.ISO_8859_1));
				StringBuilder sb = new StringBuilder("HTTP/1.1 101 Switching Protocols\r\n");
				sb.append("Upgrade: websocket\r\nConnection: Upgrade\r\n");
				sb.append("Sec-WebSocket-Accept: ").append(Base64.encode(digest)).append("\r\n");
				if (protocols != null) {
					int i = protocols.indexOf(',');
					sb.append("Sec-WebSocket-Protocol: ").append(i < 0 ? protocols.trim() : protocols.substring(0, i).trim())
							.append("\r\n");
				}
				sb.append("\r\n");
				sendBytes(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
				flushOutput();

				handler.setOutput(this);
				handler.setHeader(header);
				String sessionId = Id.getId();
				handler.setSessionId(sessionId);
				handler.setProtocolListener(listener);
				String host = header.getHeader("Host");
				String url = path + (path.indexOf('?') < 0 ? "?" : "&") + HandlerInterface.ARG_CLIENT_IP + "="
						+ HttpTool.encode(clientIp) + "&" + HandlerInterface.ARG_SOURCE_IP + "=" + HttpTool.encode(sourceIp)
						+ (host == null ? "" : "&" + HandlerInterface.ARG_HOST + "=" + HttpTool.encode(host));
				logger.info("Session created for WebSocket connection:" + sessionId + " from:" + clientIp);
				handler.onHandShake(url, protocols, clientIp);
			} catch (ClientException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				sendError(e);
				release();
				return;
			} catch (Throwable e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				release();
				return;
			}
			while (running && !closed) {
				try {
					byte[] message = readMessage();
					if (message == null) {
						break;
					}
					if (opcode == 1) {
						handler.onTextReceived(new String(message, StandardCharsets.UTF_8));
					} else {
						handler.onBinaryReceived(message);
					}
				} catch (ClientException e) {
					sendError(e);
					break;
				} catch (Throwable e) {
					if (!closed) {
						if (listener != null) {
							listener.onClientDisconnected(handler);
						}
						handler.onClientDisconnected();
						logger.log(Level.FINE, e.getMessage(), e);
					}
					break;
				}
			}
			release();
		}

		private void sendError(ClientException e) {
			try {
				sendMessage(new Message(Message.TYPE_ERROR,
						e.getErrorCode() != -1 ? e.getErrorCode() : Message.ERROR_HAND_SHAKE, e.getMessage()));
			} catch (IOException e1) {
				logger.log(Level.FINE, e1.getMessage(), e1);
			}
		}

		private void release() {
			if (released) {
				return;
			}
			released = true;
			closed = true;
			if (listener != null && handler != null) {
				listener.onClose(handler);
			}
			if (handler != null) {
				try {
					handler.exit();
				} catch (Throwable t) {
					logger.log(Level.FINE, t.getMessage(), t);
				}
			}
			stop();
		}

		/**
		 * Reads the frames of one data message; control frames are answered on the way. Returns
		 * null at the end of the connection or on a close frame.
		 */
		private byte[] readMessage() throws IOException {
			ByteArrayOutputStream message = null;
			while (true) {
				int b0 = input.read();
				if (b0 == -1) {
					return null;
				}
				int b1 = readByte();
				boolean fin = (b0 & 0x80) != 0;
				int op = b0 & 0x0f;
				if ((b1 & 0x80) == 0) {
					throw new IOException("Client data must be masked!");
				}
				long length = b1 & 0x7f;
				if (length == 126) {
					length = (readByte() << 8) | readByte();
				} else if (length == 127) {
					byte[] len = readBytes(8);
					length = DataUtil.getBigEndian64(len, 0);
					if (length < 0 || length > Integer.MAX_VALUE) {
						throw new IOException("WebSocket data length is bigger than 2147483647");
					}
				}
				byte[] mask = readBytes(4);
				byte[] data = readBytes((int) length);
				for (int i = 0; i < data.length; i++) {
					data[i] ^= mask[i & 3];
				}
				lastReceived = System.currentTimeMillis();
				if ((op & 0x08) != 0) {
					if (length > 125 || !fin) {
						throw new IOException("Invalid control frame, opcode=" + op + " length:" + length);
					}
					if (op == 9) {
						sendFrame(10, data, 0, data.length);
					} else if (op == 8) {
						logger.info("Close request from browser, ip:" + clientIp);
						if (!closed) {
							closed = true;
							sendFrame(8, data, 0, data.length);
						}
						return null;
					}
					continue;
				}
				if (op != 0) {
					opcode = op;
				}
				if (fin && message == null) {
					return data;
				}
				if (message == null) {
					message = new ByteArrayOutputStream();
				}
				message.write(data);
				if (fin) {
					return message.toByteArray();
				}
			}
		}

		private int readByte() throws IOException {
			int b = input.read();
			if (b == -1) {
				throw new EOFException();
			}
			return b;
		}

		private byte[] readBytes(int len) throws IOException {
			byte[] b = new byte[len];
			int off = 0;
			while (off < len) {
				int n = input.read(b, off, len - off);
				if (n == -1) {
					throw new EOFException();
				}
				off += n;
			}
			return b;
		}

		private void sendFrame(int op, byte[] payload, int offset, int length) throws IOException {
			int headLen = length > 125 ? (length <= 65535 ? 4 : 10) : 2;
			byte[] frame = new byte[headLen + length];
			frame[0] = (byte) (0x80 | op);
			if (headLen == 2) {
				frame[1] = (byte) length;
			} else if (headLen == 4) {
				frame[1] = (byte) 126;
				DataUtil.setBigEndian16(frame, 2, length);
			} else {
				frame[1] = (byte) 127;
				DataUtil.setBigEndian64(frame, 2, length);
			}
			if (length > 0) {
				System.arraycopy(payload, offset, frame, headLen, length);
			}
			sendBytes(frame);
			flushOutput();
			lastSent = System.currentTimeMillis();
		}

		@Override
		public void send(String text) throws IOException {
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			sendFrame(1, data, 0, data.length);
		}

		@Override
		public void send(byte[] data, int offset, int len) throws IOException {
			sendFrame(2, data, offset, len);
		}

		@Override
		public void sendMessage(Message msg) throws IOException {
			if (msg != null && handler != null) {
				handler.showMessage(msg);
			}
		}

		@Override
		public void close(Integer code, String reason) {
			if (closed) {
				return;
			}
			closed = true;
			logger.info("Close client, status=" + code + " reason=" + reason);
			try {
				byte[] r = reason == null ? new byte[0] : reason.getBytes(StandardCharsets.UTF_8);
				byte[] payload = new byte[r.length + 2];
				DataUtil.setBigEndian16(payload, 0, code == null ? 1000 : code);
				System.arraycopy(r, 0, payload, 2, r.length);
				sendFrame(8, payload, 0, Math.min(payload.length, 125));
			} catch (IOException | RuntimeException e) {
				logger.log(Level.FINE, e.getMessage(), e);
			}
			try {
				socket.shutdownInput();
			} catch (IOException | UnsupportedOperationException e) {
				ProtocolManager.this.close();
			}
		}

		@Override
		public boolean supportBinary() {
			return true;
		}

		@Override
		public long lastReceivedTime() {
			return lastReceived;
		}

		@Override
		public long lastSentTime() {
			return lastSent;
		}
	}
}
