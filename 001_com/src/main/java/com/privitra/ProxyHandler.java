package com.privitra;

import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.http.HttpOutStream;
import com.privitra.http.handler.HttpHandlerInterface;
import com.privitra.http.handler.HttpResponse;
import com.privitra.protocol.HttpHeader;
import com.privitra.protocol.ProtocolListener;
import com.privitra.tools.StreamReader;
import com.privitra.tools.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

public class ProxyHandler implements HttpHandlerInterface {

	private HttpHeader header;

	private final static Logger logger = Logger.getLogger(ProxyHandler.class.getName());
	private static final byte[] injectedScript = StringUtil
			.toAsciiBytes("<script type=\"text/javascript\" src=\"/PXY/_pxy_.js\"></script>");

	public ProxyHandler() {
	}

	@Override
	public void setProtocolListener(ProtocolListener listener) {
	}

	/**
	 * Proxies the request to its target and streams the response back.
	 * Returns false if no proxy target can be found for the request.
	 */
	@Override
	public boolean process(InputStream inputStream, OutputStream outputStream) throws IOException {

		Thread.currentThread().setName("ProxyResponse");

		// Step1, find out the proxy target of this request.
		//
		ProxyRoute proxyRoute;
		{
			HttpHeader hdr = header;
			String path = hdr.getPath();
			if (!path.startsWith("/PXY/")) {
				path = hdr.getHeader("Referer");
				if (path == null) {
					path = hdr.getHeader("Origin");
				}
			}

			if (path != null && path.indexOf("/PXY/") != -1) {
				boolean isAbsolute = isAbsoluteProxyPath(path);

				ServerListInterface serverList = UserDataManager.getServerList();

				if (isAbsolute) {
					String reqPath = hdr.getPath();
					if (reqPath.startsWith("/PXY/")) {
						proxyRoute = ProxyRequestChecker.parse(reqPath);
					} else {
						// The proxy path is only in the Referer or Origin header
						String refer = hdr.getHeader("Referer");
						if (refer == null) {
							refer = hdr.getHeader("Origin");
						}
						String hostHeader = hdr.getHeader("Host");
						int idx = refer.indexOf("://" + hostHeader + "/PXY/");
						if (idx == -1) {
							proxyRoute = null;
						} else if (idx != 4 && idx != 5) {
							proxyRoute = null;
						} else {
							ProxyRequestChecker route = ProxyRequestChecker.parse(refer.substring(refer
									.indexOf("/PXY/")));
							route.path = reqPath;
							route.enabled = true;
							proxyRoute = route;
						}
					}

					// Check whether the target is allowed
					if (proxyRoute != null && serverList != null && !serverList.isAllowed(proxyRoute.getHost())) {
						sendError("Server is not allowed: " + proxyRoute.getHost(), outputStream);
						proxyRoute = null;
					}
				} else {
					proxyRoute = ConnectionProxyTarget.fromHeader(hdr);
				}
			} else {
				sendError("Invalid tag in path: " + path, outputStream);
				proxyRoute = null;
			}
		}

		if (proxyRoute == null) {
			return false;
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine(proxyRoute.toString());
		}

		// Step2, connect to the target.
		//
		String host = proxyRoute.getHost();
		int port = proxyRoute.getPort();

		Socket tagSocket = new Socket();
		tagSocket.setTcpNoDelay(true);
		tagSocket.setKeepAlive(true);
		tagSocket.setSoLinger(true, 5);

		tagSocket.connect(new InetSocketAddress(host, port), 0);

		BufferedInputStream tagIn;
		BufferedOutputStream tagOut;
		if (proxyRoute.isHttps()) {
			try {
				// Layer TLS over the already connected socket
				SSLSocket s = (SSLSocket) TlsSocketFactories.createSocketFactory().createSocket(tagSocket,
						host, tagSocket.getPort(), true);

				tagIn = new BufferedInputStream(s.getInputStream());
				tagOut = new BufferedOutputStream(s.getOutputStream());
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Porxy, tagert socket", e);
				throw new IOException(e);
			}

		} else {
			tagIn = new BufferedInputStream(tagSocket.getInputStream());
			tagOut = new BufferedOutputStream(tagSocket.getOutputStream());
		}

		// Step3, forward request header & body, then response header & body
		// ---------------------------------------------------------------------------
		// Variables definition
		// ---------------------------------------------------------------------------
		HttpHeader hdr = header;

		BufferedInputStream reqInput = ((inputStream instanceof BufferedInputStream) ? (BufferedInputStream) inputStream
				: new BufferedInputStream(inputStream));
		BufferedOutputStream reqOutput = ((outputStream instanceof BufferedOutputStream) ? (BufferedOutputStream) outputStream
				: new BufferedOutputStream(outputStream));

		try {
			if (hdr == null) {
				hdr = new HttpHeader(reqInput, true);
			}

			if (proxyRoute.isEnabled()) {
				// Send the client to the proxy path of the target
				String redirectUrl = proxyRoute.toProxyPath();

				StringBuilder sb = new StringBuilder();
				sb.append("HTTP/1.1 302 Found\r\n");
				sb.append("Location: ");
				sb.append(redirectUrl);
				sb.append("\r\nContent-Length: 0\r\n");
				sb.append("Connection: close\r\n\r\n");

				reqOutput.write(StringUtil.toAsciiBytes(sb.toString()));
				reqOutput.flush();
			} else {

				// --------- REQUST PART ------------
				while (hdr.getHeaderSize() > 0) {

					// -----------------request part
					// ---------------------------------------------------------------------------
					// Manipulate the path header of this request before
					// forwarding it.
					// ---------------------------------------------------------------------------
					{
						String path = (hdr == header) ? proxyRoute.getPath() : requestPath(hdr, proxyRoute);
						String mtd = hdr.getMethod();
						String proc = mtd + " " + path + " " + hdr.getVersion() + "\r\nHost: "
								+ proxyRoute.getHost() + "\r\n";

						if (logger.isLoggable(Level.FINE)) {
							logger.fine("+++++++++" + proc + hdr.toString());
						}

						/*
						 * Map the Referer back to the target's url. Without a
						 * Referer, and unless a gateway worker sent the
						 * request, ask for an uncompressed body so the script
						 * can be injected.
						 */
						boolean injectionNeeded = false;
						String refer = hdr.getHeader("Referer");
						if (refer != null) {
							hdr.setHeader("Referer", proxyRoute.toOriginalUrl(refer));
						} else {
							/* if gateway_worker proxying .. */
							String versionpid = hdr.getHeader("gw_wrk_ver");
							if (versionpid == null) {
								hdr.setHeader("Accept-Encoding", "identity");
								injectionNeeded = true;
							}
						}
						hdr.removeHeader("Host");

						// Map the Origin back to the target's url
						String originRefer = hdr.getHeader("Origin");
						if (originRefer != null) {
							hdr.setHeader("Origin", proxyRoute.toOriginalUrl(originRefer));
						}
						hdr.addForwardHeaders();

						tagOut.write(StringUtil.toAsciiBytes(proc));
						tagOut.write(hdr.getBytes());
						tagOut.flush();

						int cl;
						{
							String client = hdr.getHeader("Content-Length");
							cl = (client != null) ? Integer.parseInt(client) : -1;
						}
						if (cl > 0) {
							StreamPipe.copy(reqInput, tagOut, cl);
						} else if (hdr.isWebSocketUpgrade() || hdr.getHeader("Transfer-Encoding") != null) {
							StreamPipe st = new StreamPipe(reqInput, tagOut);
							new Thread(st, "ProxyRequest").start(); // no orderly
							// end now.
						}

						// --------------------response part
						// ---------------------------------------------------------------------------
						// We return this reponse to the caller.
						// ---------------------------------------------------------------------------
						hdr = forwardResponse(tagIn, reqOutput, proxyRoute, injectionNeeded, "HEAD".equals(mtd));
						if (hdr == null || hdr.getHeaderSize() == 0
								|| "close".equals(hdr.getHeader("Connection"))) {
							break;
						}

						hdr = new HttpHeader(reqInput, true);
						continue;
					}
				}
			}
		} catch (ProtocolException e) {
			logger.log(Level.WARNING, "Proxy", e);
			throw new IOException(e);
		} finally {
			try {
				reqInput.close();
			} catch (IOException e1) {
			}
			try {
				reqOutput.close();
			} catch (IOException e1) {
			}
			try {
				tagIn.close();
			} catch (IOException e1) {
			}
			try {
				tagOut.close();
			} catch (IOException e1) {
			}
		}
		return true;
	}

	@Override
	public void setHeader(HttpHeader hdr) {
		this.header = hdr;
	}

	private static HttpHeader forwardResponse(BufferedInputStream tagIn, BufferedOutputStream reqOutput,
			ProxyRoute proxyRoute, boolean needsInjection, boolean headRequest) throws IOException, ProtocolException {
		// ---------------------------------------------------------------------------
		// We return this reponse to the caller.
		// ---------------------------------------------------------------------------
		HttpHeader hdr = new HttpHeader(tagIn, false);

		// If there is no header, we will just return any stuff we read.
		if (hdr.getHeaderSize() == 0) {
			return hdr;
		}

		String val;
		if ((val = hdr.getHeader("Location")) != null) {
			try {
				val = proxyRoute.toProxyUrl(val);
				hdr.setHeader("Location", val);
			} catch (ProxyException e) {
				sendError(e.toString(), reqOutput);
				return null;
			}
		}

		// Content length of the response body
		int len;
		{
			String client = hdr.getHeader("Content-Length");
			len = (client != null) ? Integer.parseInt(client) : -1;
		}

		// Check whether we have to inject proxy.js reference into the header
		if (needsInjection) {
			String ctype = hdr.getHeader("Content-Type");
			if (ctype == null) {
				System.out.println("---------");
			}
			if (ctype == null || !ctype.toLowerCase().startsWith("text/html")) {
				needsInjection = false;
			} else {
				String enc = hdr.getHeader("Content-Encoding");
				if (enc != null && !enc.equals("identity")) {
					needsInjection = false;
				} else if (len > 0) {
					System.out.println("-------injecting len:" + len + " new len:" + (len + injectedScript.length));
					hdr.setHeader("Content-Length", String.valueOf(len + injectedScript.length));
				}
			}
		}

		String proc = hdr.getVersion() + " " + hdr.getStatus() + " " + hdr.getStatusMsg() + "\r\n";
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("***" + proc + hdr.toString());
		}

		reqOutput.write(StringUtil.toAsciiBytes(proc));
		reqOutput.write(hdr.getBytes());

		String status = String.valueOf(hdr.getStatus());
		if ("204".equals(status) || "304".equals(status) || headRequest) {
			// These responses, and any reply to HEAD, carry no body
		} else if ("chunked".equals(hdr.getHeader("Transfer-Encoding"))) {
			copyChunked(tagIn, reqOutput, needsInjection ? injectedScript : null);
		} else {
			copyBody(tagIn, reqOutput, len, needsInjection ? injectedScript : null);
		}
		reqOutput.flush();

		if (val != null) {
			return null; // redirect will close connection
		}
		return hdr;
	}

	private static void copyChunked(BufferedInputStream in, BufferedOutputStream out, byte[] script)
			throws IOException {
		byte[] preamb = new byte[48];
		byte[] buff = new byte[4096];

		// int is32bits, assume max 8digits
		boolean looping = true;
		while (looping) {
			// Read "9ab\r\n" prefix
			int offset = 0;
			int b;
			do {
				if ((b = in.read()) == -1) {
					throw new IOException("End of Stream");
				}
				preamb[offset++] = (byte) b;
			} while (b != '\n');

			if (offset <= 0) {
				throw new IOException("Wrong offset for chunked size");
			}

			String pre = StringUtil.fromAsciiBytes(preamb, 0, offset - 2);
			int p = pre.indexOf(';');
			System.out.println("-----" + pre);
			if (p != -1) {
				pre = pre.substring(0, p);
			}
			int len = Integer.parseInt(pre, 16);
			len += 2; // +"\r\n"

			if (len > buff.length) {
				buff = new byte[len];
			}

			StreamReader.readFully(in, buff, 0, len);
			System.out.println(new String(buff, 0, len));

			if (script != null && len > 7) {
				String ext = (p != -1) ? pre.substring(p) : null;
				// <head>
				if (injectChunk(buff, len, HEAD_TAG, ext, script, out, true)
					// <meta xx>
					|| injectChunk(buff, len, META_TAG, ext, script, out, false)
					// <link xx>
					|| injectChunk(buff, len, LINK_TAG, ext, script, out, false)) {
					script = null; // done
					continue;
				}
			}
			out.write(preamb, 0, offset);
			out.write(buff, 0, len);
			out.flush();

			if (len == 2) // \r\n : is last chunk
				looping = false;
		}
	}

	private static boolean injectChunk(byte[] buff, int len, byte[] tag, String pre, byte[] script,
			BufferedOutputStream out, boolean atEnd) throws IOException {
		int idx = indexOfCaseInsensitive(buff, tag, len);
		if (idx != -1) {
			// Check who is wrong
			int i = StringUtil.fromAsciiBytes(buff, 0, len).indexOf(
					StringUtil.fromAsciiBytes(tag, 0, tag.length));
			if (i != idx) {
				System.out.println("xxxx");
			}

			// New pre header
			StringBuilder bld = new StringBuilder();
			bld.append(Integer.toHexString(len - 2 + script.length));
			if (pre != null) {
				bld.append(pre);
			}
			bld.append("\r\n");

			out.write(StringUtil.toAsciiBytes(bld.toString()));
			if (atEnd)
				idx += tag.length;

			out.write(buff, 0, idx);
			out.write(script);
			out.write(buff, idx, len - idx);

			out.flush();
			return true;
		}
		return false;
	}

	/**
	 * The target path of a further request on the same connection, taken from its own header as
	 * the route of the first request was.
	 */
	private static String requestPath(HttpHeader hdr, ProxyRoute route) {
		ProxyRoute next = (route instanceof ConnectionProxyTarget) ? ConnectionProxyTarget.fromHeader(hdr)
				: ProxyRequestChecker.parse(hdr.getPath());
		return (next != null) ? next.getPath() : hdr.getPath();
	}

	private static void sendError(String str, OutputStream out) {
		HttpResponse.sendText(new HttpOutStream(out), str, 500);
	}

	private static boolean isAbsoluteProxyPath(String path) {
		int p;

		if ((p = path.indexOf("/PXY/")) != 0) {
			path = path.substring(p);
		}

		// Extract scheme
		int start = 5;
		int end = path.indexOf('/', start);
		int schemeEnd = (end == -1) ? path.length() : end;
		String scheme = path.substring(start, schemeEnd);
		boolean isSchemeValid = "https".equals(scheme) || "http".equals(scheme);

		// The scheme must exists
		if (!isSchemeValid || end == -1) {
			return false;
		}
		start = end + 1;

		// Extract server
		end = path.indexOf('/', start);
		if (end == -1) {
			return false;
		}

		try {
			start = end + 1;
			// Extract port
			end = path.indexOf('/', start);
			if (end == -1) {
				return false;
			}
			String portstr = path.substring(start, end);
			Integer.parseInt(portstr);
		} catch (NumberFormatException e) {
			return false;
		}

		return true;
	}

	private final static byte[] HEAD_TAG = StringUtil.toAsciiBytes("<head>");
	private final static byte[] META_TAG = StringUtil.toAsciiBytes("<meta ");
	private final static byte[] LINK_TAG = StringUtil.toAsciiBytes("<link ");

	/**
	 * This works only when data contains just ascii chars.
	 */
	private static int indexOfCaseInsensitive(byte[] data, byte[] pattern, int len) {
		int datalen = len;
		int patlen = pattern.length;
		if (datalen < patlen) {
			return -1;
		}

		for (int i = 0; i < datalen; i++) {
			if (datalen - i < patlen) {
				break;
			}

			int j = 0;
			for (j = 0; j < patlen && (data[i + j] == pattern[j] || data[i + j] == (pattern[j] ^ 32)); j++) {
			}
			if (j == patlen) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Copies a body of the given length (negative: until end of stream),
	 * injecting the script into the first block holding a known tag when a
	 * script is given.
	 */
	private static void copyBody(InputStream is, OutputStream os, int len, byte[] script) throws IOException {
		if (len == 0)
			return;

		int bytes = 8192;
		byte[] b = new byte[bytes];
		int keeped = bytes;

		boolean sized = len > 0;
		int count;
		while ((count = is.read(b, 0, keeped)) > 0) {
			// Append script tag for html ourself
			if (script != null) {
				String str = new String(b, 0, count, "UTF-8");
				System.out.println("--" + str);

				if (injectIntoBlock(os, b, count, HEAD_TAG, true) || injectIntoBlock(os, b, count, META_TAG, false)
						|| injectIntoBlock(os, b, count, LINK_TAG, false)) {
					script = null; // done.
				} else {
					os.write(b, 0, count);
				}
			} else {
				os.write(b, 0, count);
			}
			os.flush();

			if (len > 0) {
				len -= count;
				if (len <= 0) {
					break;
				}
				if (len < bytes) {
					bytes = keeped = len;
				}
			}
		}
		if (script != null && sized) {
			// No tag found, append the script to keep the declared length
			os.write(script);
			os.flush();
		}
	}

	private static boolean injectIntoBlock(OutputStream out, byte[] buff, int len, byte[] tag, boolean atEnd)
			throws IOException {
		int idx = indexOfCaseInsensitive(buff, tag, len);
		if (idx != -1) {
			// Check who is wrong
			int i = StringUtil.fromAsciiBytes(buff, 0, len).indexOf(
					StringUtil.fromAsciiBytes(tag, 0, tag.length));
			if (i != idx) {
				System.out.println("xxxx");
			}

			if (atEnd)
				idx += tag.length;

			out.write(buff, 0, idx);
			out.write(injectedScript);
			out.write(buff, idx, len - idx);
			return true;
		}
		return false;
	}

}
