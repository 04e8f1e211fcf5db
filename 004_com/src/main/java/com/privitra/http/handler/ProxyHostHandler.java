/*
 * Relays HTTP traffic between a client and a backend server chosen from the first label of the
 * request's Host header. setHeader resolves that backend, and process checks the session cookie
 * and opens an ew to the backend. process then loops: it forwards one request with its headers
 * rewritten, and relays the response with its redirects, cookies and, optionally, absolute links
 * rewritten. It keeps going while the connection stays alive. Response bodies go through pipeResp
 * or pipeChunkedResp, and both can run replace to cut scheme-and-host prefixes out of the bytes in
 * place.
 */
package com.privitra.http.handler;

import com.privitra.dg;
import com.privitra.ew;
import com.privitra.ff;
import com.privitra.fq;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.http.HttpTool;
import com.privitra.protocol.HttpHeader;
import com.privitra.protocol.ProtocolListener;
import com.privitra.protocol.SocketSource;
import com.privitra.protocol.request.http.Cookie;
import com.privitra.proxy.ProxyInterface;
import com.privitra.tools.StreamReader;
import com.privitra.tools.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxyHostHandler implements HttpHandlerInterface, Proxyable {
	/**
	 * Current request header; set by setHeader or parsed by process, and replaced by each new
	 * request read on a kept-alive connection.
	 */
	private HttpHeader header;
	private SocketSource source;
	/**
	 * Whether the client side is SSL; selects the forwarded scheme and whether cookies keep their
	 * Secure attribute.
	 */
	private boolean isSSL;
	private static final Logger logger = Logger
			.getLogger(ProxyHostHandler.class.getName());
	private final static int EOL = 0x0a;
	private final static byte[] LINE_SEPRATOR = new byte[] { 0xd, 0x0a };
	/**
	 * Milliseconds the client socket may stay idle while the next request header is awaited
	 * between kept-alive requests.
	 */
	private static final int HEADER_TIMEOUT = 60000;
	/**
	 * Backend settings resolved by setHeader; null means the Host named no known server, and
	 * process then refuses the request.
	 */
	private ProxyInterface proxy = null;
	

	public ProxyHostHandler() {
	}

	@Override
	public void setProtocolListener(ProtocolListener protocolListener) {
	}

	@Override
	public void setSource(SocketSource source) {
		this.source = source;
	}

	@Override
	public void setRootDir(Path rootDir) {
	}

	/**
	 * Connect to proxied server.
	 * 
	 * @throws IOException
	 *             I/O error.
	 */
	private final ew fromProxy(int timeout) throws IOException {
		try {
			logger.info("Connecting to proxied server, " + proxy.getServer() + " " + proxy.getPort() + " " + proxy.isHttps());
			// process passes a timeout of 0; the two security exceptions are rethrown as
			// IOException so callers only handle I/O failures.
			return new ew(proxy.getServer(), proxy.getPort(), timeout, proxy.isHttps());
		} catch (KeyManagementException x) {
			throw new IOException(x);
		} catch (NoSuchAlgorithmException x) {
			throw new IOException(x);
		}
	}
	
	/**
	 * Lets everything through when no user list exists or it is empty; otherwise it requires a
	 * matching user, session hash and server grant.
	 */
	private final boolean isAuthorised(HttpHeader header, String serverId) {
		// session hash and user name are encoded in the session cookie.
		final UserListInterface userlist = UserDataManager.getUserList();
		if (userlist == null || !userlist.hasUsers()) {
			return true;
		}
		
		final String cookie = this.header.getCookie("__SV_TOKEN_S");
		if (cookie == null) {
			logger.warning("Proxy AUTH_COOKIE_SESSION not found");
			return false;
		}
		// The cookie is split at its first '-': the part before is compared with the user's
		// session hash, and the part after is decoded into the user name.
		final int pos = cookie.indexOf('-');
		if (pos == -1) {
			logger.warning("Invalid Proxy AUTH_COOKIE_SESSION: " + cookie);
			return false;
		}
		
		final String svToken = cookie.substring(0, pos);
		final String sessionHash = cookie.substring(pos +1);
		final String userName = HttpTool.decode(sessionHash);
		
		final User user = userlist.getUserByName(userName);
		if (logger.isLoggable(Level.FINE)) logger.fine("Proxy, get user: " + userName +" user:" + (user != null) +" server:" + serverId
				+ " hash match: " + (user != null && user.getSessionHash().equals(svToken)) + " has:" + (user != null && user.hasServer(serverId)));
		// All three checks must pass: the user exists, its session hash equals the token, and the
		// user has the server id from the resolved connection.
		if (user == null || !user.getSessionHash().equals(svToken) ||
				!user.hasServer(serverId)) {
			return false;
		}
		
		return true;
	}

	@Override
	public boolean process(InputStream in, OutputStream out)
			throws IOException {
		Thread.currentThread().setName("ProxyHostHandler");
		// proxy is only set through setHeader, so a handler without a resolved backend rejects the
		// connection here.
		if (proxy == null) {
			throw new IOException("Unauthorised access");
		}
		if (logger.isLoggable(Level.FINE)) logger.fine(proxy.toString());
		
		final BufferedInputStream bin = in instanceof BufferedInputStream ? (BufferedInputStream) in
				: new BufferedInputStream(in);
		final BufferedOutputStream bout = out instanceof BufferedOutputStream ? (BufferedOutputStream) out
				: new BufferedOutputStream(out);
		try {
			// The header may already have been parsed and passed in by setHeader; it is read from
			// the stream only when it was not.
			if (header == null) {
				header = new HttpHeader(bin, true);
			}

			if (!isAuthorised(header, proxy.getServerID())) {
				throw new IOException("Unauthorised access");
			}

			final ew socket = fromProxy(0);
			
			try {
				// Each pass relays one request/response pair; an empty header, meaning nothing
				// more was read, ends the keep-alive loop.
				while (header.getHeaderSize() > 0) {
					final BufferedInputStream uin = socket.a_5;
					final BufferedOutputStream uout = socket.a_6;
					final String clientHost = header.getHeader("Host");
				
					HttpHeader resHeader;
					if (request(bin, uout, header)) {
						resHeader = response(uin, bout, clientHost);
						// Stops when the backend sent no header or asked to close, since no
						// further exchange can follow on this upstream connection.
						if (resHeader == null || resHeader.getHeaderSize() == 0 || "Close".equalsIgnoreCase(resHeader.getHeader("Connection"))) {
							break;
						}
					} else {
						// request returns false only for "/" when the proxy has a configured path,
						// so the client is sent a 302 to that path instead.
						sendRedirect(proxy.getPath(), bout);
						break;
					}
					// The 60 s limit applies only while waiting for the next request header; it is
					// reset to 0 (no timeout) before relaying, so long transfers are not cut off.
					source.getSocket().setSoTimeout(HEADER_TIMEOUT);
					header = new HttpHeader(bin, true);
					if (header == null || out == null) {
						break;	
					}
					source.getSocket().setSoTimeout(0);
				}
			} finally {
				// Closing the upstream input stream runs on every exit path, including errors
				// thrown while relaying.
				socket.a_5.close();
			}
		} catch (dg e) {
			logger.log(Level.WARNING, "Proxy", e);
			throw new IOException(e);
		}

		return true;
	}
	
	@Override
	public void setHeader(HttpHeader header) {
		this.header = header;
		// The backend is looked up from the Host header as soon as the header arrives, which is
		// why isProxied needs setHeader to be called first.
		this.proxy = getConnection();
	}
	
	/**
	 * Writes a bodiless 302 with Connection: close; the caller breaks its loop right after.
	 */
	public void sendRedirect(String url, OutputStream out) throws IOException {
		final StringBuilder sb = new StringBuilder();
		sb.append("HTTP/1.1 302 Found\r\n");
		sb.append("Location: ");
		sb.append(url);
		sb.append("\r\n");
		sb.append("Content-Length: 0\r\n");
		sb.append("Connection: close\r\n\r\n");
		
		out.write(StringUtil.toAsciiBytes(sb.toString()));
		out.flush();
	}
	
	private final boolean request(BufferedInputStream in,
			BufferedOutputStream out, HttpHeader header) throws IOException {

		final String path = header.getPath();
		// Returning false here makes process redirect instead of forwarding.
		if ("/".equals(path) && proxy.getPath() != null) {
			return false;
		}

		if (!proxy.isPathAllowed(path)) {
			final String err = "Path access denied: " + path;
			logger.severe(err);
			throw new IOException(err);
		}
		// The request line is rebuilt as HTTP/1.1 and the Host line is set to the backend server;
		// the client's own Host header is removed below so it is not sent twice.
		String newReq = header.getMethod() + " " + path + " " + "HTTP/1.1" + "\r\n" + "Host: " + proxy.getServer()
				       + "\r\n";

		if (logger.isLoggable(Level.FINE)) logger.fine("++ recv req header:\r\n" + header.toString());
		String value = header.getHeader("Referer");
		if (value != null) {
			header.setHeader("Referer", proxy.proxyToTarget(value));
		}
		header.removeHeader("Host");
		value = header.getHeader("Origin");
		if (value != null) {
			final String newValue = proxy.getOrigin();
			header.setHeader("Origin", newValue);
			if (logger.isLoggable(Level.FINE)) logger.fine("Proxy, new origion: " + newValue +" old: " + value);
		}
		if (proxy.addForwardHeaders()) {
			header.addForwardHeaders(isSSL ? "https" : "http");
		}
		// The backend is asked not to compress because link replacement scans the raw body bytes.
		if (proxy.repalceAbsoluteLink()) {
			// No compression now.
			header.setHeader("Accept-Encoding", "identity");
		}
		
		final String [] addHeaders = proxy.getAddedHeaders();
		if (addHeaders != null) {
		    for (String s: addHeaders) {
		        header.addHeader(s);
		    }
		}
		out.write(StringUtil.toAsciiBytes(newReq));
		out.write(header.getBytes());
		out.flush();
		if (logger.isLoggable(Level.FINE)) logger.fine("+++ send req new header:\r\n" + newReq + new String(header.getBytes()));

		value = header.getHeader("Content-Length");
		// A positive Content-Length is copied exactly; a missing length gives -1.
		int len = value != null ? Integer.parseInt(value) : -1;
		if (len > 0) {
			ff.a(in, out, len);
		} else if (header.isWebSocketUpgrade()) {
		    ff copier = new ff(in, out);
            new Thread(copier, "ProxyRequest").start();

		}

		return true;
	}

	private HttpHeader response(BufferedInputStream in,
			BufferedOutputStream out, String clientHost) throws IOException, dg {
		
		// An empty backend header is returned unchanged, and process treats it as the end of the
		// connection.
		HttpHeader header = new HttpHeader(in, false);
		if (header.getHeaderSize() == 0) {
			return header;
		}
		if (logger.isLoggable(Level.FINE)) logger.fine("--- recv resp header:\r\n" + header.toString());
		String location = header.getHeader("Location");
		if (location != null) {
		    // Redirects from the backend are mapped back onto the proxy's address so the client
		    // stays on the proxy.
		    String value = proxy.targetToProxy(location);
			header.setHeader("Location", value);
		}
		
		List<HttpHeader.Entry> cookies = header.getHeaders("Set-Cookie");
		int cookieLen = cookies.size();
        if (cookieLen > 0) {
        	Cookie cookie = new Cookie(null);
            while (--cookieLen >= 0) {
                HttpHeader.Entry entry = cookies.get(cookieLen);
                String oldCookie = entry.value;
                cookie.parse(oldCookie);
                
                String domain = cookie.getAttribute("Domain");
                if (domain != null) {
                    // The Domain is replaced by the client's Host without its port. The ']' check
                    // keeps IPv6 colons: "gw.example.com:8443" becomes "gw.example.com",
                    // "[::1]:8080" becomes "[::1]", and "[::1]" stays whole.
                    final int colon = clientHost.lastIndexOf(':');
                    cookie.setAttribute("Domain", colon > clientHost.lastIndexOf(']') ? clientHost.substring(0, colon) : clientHost);
                }
                
                // On a plain-HTTP client link, Secure is dropped so the browser still stores and
                // returns the cookie.
                if (!isSSL) {
                    cookie.removeAttribute("Secure");
                }
                
                header.removeHeader(entry.index);
                header.addHeader("Set-Cookie", cookie.toString());
                if (logger.isLoggable(Level.FINE)) logger.fine("Cookie, old: " + oldCookie +  " new: " + cookie.toString());
                    
            }
        }

        header.removeHeader("Content-Security-Policy");
		int len;		
		String value = header.getHeader("Content-Length");
		len = value != null ? Integer.parseInt(value) : -1; 
		int status = header.getStatus();
		// Responses to HEAD, 204 and 304 carry no body, so the length is forced to 0; pipeResp
		// then returns at once and the chunked path is skipped.
		final boolean noBody = status == 204 || status == 304 || "HEAD".equalsIgnoreCase(this.header.getMethod());
		if (noBody) {
			len = 0;
		}
		// A backend 301 is sent to the client as a temporary 302.
		if (status == 301) {
			status = 302;
		}
		final String newStatus = header.getVersion() + " " + status + " "
				+ header.getStatusMsg() + "\r\n";
		out.write(StringUtil.toAsciiBytes(newStatus));
		out.write(header.getBytes());
		if (logger.isLoggable(Level.FINE)) logger.fine("-- send resp header:\r\n" + newStatus + new String(header.getBytes()));

		String chunking = header.getHeader("Transfer-Encoding");

		fq linkReplacer = null;
		if (proxy.repalceAbsoluteLink()) {
			String server = proxy.getServer();
			if (server.startsWith("www.")) {
				server = server.substring(4);
			}
			byte[] buf = StringUtil.toAsciiBytes(server);
			linkReplacer = new fq(buf);
		}

		// The chunk-by-chunk path is taken only for exactly "chunked"; anything else is piped by
		// length or until end of stream.
		if ("chunked".equals(chunking) && !noBody) {
			pipeChunkedResp(in, out, linkReplacer);
		} else {
			pipeResp(in, out, len, linkReplacer);
		}

		out.flush();
		if (logger.isLoggable(Level.FINE)) logger.fine("--- response finished");

		return header;
	}

	private void pipeChunkedResp(BufferedInputStream in,
			BufferedOutputStream out, fq linkReplacer)
			throws IOException {
		
		// see rfc2616 #3.6.1
		// Chunked-Body   = *chunk
		//  	                      last-chunk
		//	                          trailer
		//	                          CRLF

		// chunk          = chunk-size [ chunk-extension ] CRLF
		//	                          chunk-data CRLF
		final byte[] line = new byte[48];
		int lenOfLine;
		byte[] chunk = new byte[4096];
		while (true) {
			// Returns the line length including its CRLF, or -1 at end of stream; the size line
			// must fit the 48-byte buffer.
			lenOfLine = readLine(in, line, 0);
			if (lenOfLine == -1) {
				break;
			} else if (lenOfLine <= 0) {
				throw new IOException("Wrong offset for chunked size");
			}

			// Subtracting 2 drops the trailing CRLF; for example, the line "1a;x=y\r\n" yields
			// "1a", which parses to 26.
			String cs = StringUtil.fromAsciiBytes(line, 0, lenOfLine - 2);
			final int pos = cs.indexOf(';');
			if (pos != -1) { // throw away extension
				cs = cs.substring(0, pos);
			}
			// chunk-size = 1*HEX
			final int size = Integer.parseInt(cs, 16);
			if (size < 0) {
				throw new IOException("Invalid chunk size: " + cs);
			}
			// Chunks bigger than the buffer minus its CRLF room are streamed in pieces by
			// pipeLargeChunk.
			if (size > chunk.length - 2) {
				pipeLargeChunk(in, out, chunk, size, linkReplacer);
				continue;
			}
			// The 2 extra bytes read the CRLF that ends the chunk data, so the buffer holds data
			// plus terminator.
			int len = 2 + size;
			
			StreamReader.readFully(in, chunk, 0, len);
			        
	        if (logger.isLoggable(Level.FINEST)) logger.finest("---" + new String(chunk, 0, len, "UTF-8"));
	        
	        int newSize = (linkReplacer != null) ? replace(chunk, len,
					linkReplacer) : len;

			// An unchanged length lets the original size line be reused; a shorter one needs a new
			// hex size, e.g. 26 data bytes shrunk to 10 are sent as "a".
			if (newSize == len) {
				out.write(line, 0, lenOfLine);
				out.write(chunk, 0, newSize);
			} else {
				cs = Integer.toString(newSize - 2, 16);
				byte[] buf = StringUtil.toAsciiBytes(cs);
				out.write(buf);
				out.write(LINE_SEPRATOR);
				out.write(chunk, 0, newSize);
			}
			out.flush();

			// A size of 0 means the last chunk; the two bytes just read are taken as the final
			// CRLF.
			if (len == 2) { // last chunk has only CRLF
				break;
			}
		}

	}

	private void pipeLargeChunk(BufferedInputStream in,
			BufferedOutputStream out, byte[] chunk, int size, fq linkReplacer)
			throws IOException {
		// 4094 data bytes per piece leaves room for the CRLF appended after each piece.
		final int maxData = chunk.length - 2;
		int remaining = size;
		while (remaining > 0) {
			final int n = Math.min(remaining, maxData);
			StreamReader.readFully(in, chunk, 0, n);
			remaining -= n;
			// Each piece is closed with its own CRLF so it can be sent as a complete chunk of its
			// own.
			chunk[n] = 0xd;
			chunk[n + 1] = 0x0a;
			int newSize = (linkReplacer != null) ? replace(chunk, n + 2,
					linkReplacer) : n + 2;
			// A piece left empty after replacement is skipped, because a size-0 chunk would end
			// the body early.
			if (newSize > 2) {
				out.write(StringUtil.toAsciiBytes(Integer.toString(newSize - 2, 16)));
				out.write(LINE_SEPRATOR);
				out.write(chunk, 0, newSize);
			}
		}
		// CRLF after chunk-data
		StreamReader.readFully(in, chunk, 0, 2);
		out.flush();
	}

	/**
	 * Copies bytes up to and including LF into buf and returns the new offset; reaching end of
	 * stream yields -1 even after a partial line.
	 */
	private int readLine(BufferedInputStream in, byte[] buf, int offset)
			throws IOException {
		int c = 0;
		while ((c = in.read()) != -1) {
			buf[offset++] = (byte) c;
			if (c == EOL) {
				break;
			}
		}
		return (c == -1) ? -1 : offset;
	}

	private final static void pipeResp(InputStream in, OutputStream out,
			int len, fq linkReplacer) throws IOException {
		if (len == 0) {
			return;
		}

		byte[] buf = new byte[8192];
		int readlen = buf.length;
		int n;
		int spaceLen = 0;
		// len -1 means no Content-Length, so bytes are copied until end of stream.
		while ((n = in.read(buf, 0, readlen)) >= 0) {
			if (n == 0) {
				continue;
			}
			if (logger.isLoggable(Level.FINEST)) logger.finest("---" + new String(buf, 0, n, "UTF-8"));
			
			int newLen = (linkReplacer != null) ? replace(buf, n, linkReplacer)
					: n;

			// Bytes cut by replace are counted so the same number of spaces can be appended, which
			// keeps the total equal to Content-Length.
			spaceLen += (n - newLen);
			out.write(buf, 0, newLen);
			out.flush();
			
			// len counts input bytes, not output bytes, and readlen is shrunk to the remainder so
			// no bytes past the body are read.
			if (len > 0) {
				len -= n;
				if (len <= 0) {
					break;
				} else if (len < readlen) {
					readlen = len;
				}
			}
		}

		// pad removed bytes with spaces to keep the content length
		if (spaceLen > 0) {
			byte[] space = new byte[spaceLen];
			Arrays.fill(space, (byte) ' ');
			out.write(space);
			out.flush();
		}
	}

	/**
	 * Get start position of absolute url.
	 * 
	 * @param buf
	 *            The byte array.
	 * @param pos
	 * @return the start position of url. or -1.
	 */

	public static int getStartOfUrl(byte[] buf, int pos) {
		if (pos < 2) {
			return -1;
		}
		pos--;
		byte b = buf[pos--];
		if (b == '.') {
			// www.
			if (pos < 4) {
				return -1;
			} else if (buf[pos--] != 'w' || buf[pos--] != 'w'
					|| buf[pos--] != 'w') {
				return -1;
			}
			b = buf[pos--];
		}

		if (b == '/') {
			b = buf[pos--]; // second /
			if (b != '/') {
				if (b == '\\') { // \/
					pos -= 2;
				} else {
					return -1;
				}
			}
		} else if (b == 'F' || b == 'f') {
			// Only "%2F" is accepted; stepping back 5 skips the rest of "%2F%2F" before the scheme
			// separator.
			if (buf[pos] != '2') { // Ill form for F
				return -1;
			}
			pos -= 5;
		} else {
			return -1;
		}

		// -1 here means the URL began at buffer start with "//" and no scheme.
		if (pos == -1) {
			return 0;
		} else if (pos < -1) {
			return -1;
		}

		b = buf[pos--];
		if (b == ':') {
			// nothing
		} else if (b == 'A' || b == 'a') {
			pos -= 2; // skip '%3'
		} else {
			return -1;
		}

		// search scheme
		if (pos < 3) {
			return -1;
		}

		// Exactly the four characters of a scheme ending in 'p' are assumed, or five when it ends
		// in 's'.
		b = buf[pos--];
		if (b == 's') {
			return pos - 3;
		}

		return pos - 2;
	}

	/**
	 * Remove all absolute links.
	 * 
	 * @param buf
	 *            Input data, URLs are removed in place.
	 * @param linkReplacer
	 * @return the size of new clean data.
	 */
	private final static int replace(byte[] buf, int size, fq linkReplacer) {
		// Cuts the scheme and host out of every absolute URL to the server, sliding the tail left,
		// and returns the shrunken size.
		int pos = 0;
		int offset = linkReplacer.a.length;

		while (pos < size) {
			// KMP search for the host, found is the index after the match or -1
			int found = -1;
			int matched = 0;
			for (int k = pos; k < size; k++) {
				while (matched >= 0 && buf[k] != linkReplacer.a[matched]) {
					matched = linkReplacer.a_3[matched];
				}
				matched++;
				if (matched == linkReplacer.a.length) {
					found = k + 1;
					break;
				}
			}
			// found is the index just after the match; -1 ends the scan.
			pos = found;
			if (pos == -1) {
				break;
			}
			int endOfhost = pos;
			int tailLen = size - pos;
			int startOfHost = pos - offset;
			int startOfUrl = getStartOfUrl(buf, startOfHost);
			if (startOfUrl != -1) {
				// length of removed scheme and host
				int removed = offset + (startOfHost - startOfUrl);

				System.arraycopy(buf, endOfhost, buf, startOfUrl, tailLen);
				pos -= removed;
				size -= removed;
			}
		}

		return size;
	}

	@Override
	public void setSSL(boolean isSSL) {
		this.isSSL = isSSL;
	}
	
	// get server properties
    private Connection getConnection() {
        // The server id is the Host's first label, and at least one more dot must follow it. For
        // example, "abc.gw.example.com" gives "abc", while "abc.com" or "localhost" gives null.
        String host = header.getHeader("Host");
        if (host == null) {
            return null;
        }
        
        int p = host.indexOf('.');
        if (host.indexOf('.', p + 2) == -1) {
            return null;
        }
        
        final ServerListInterface serverlist = UserDataManager.getServerList();
        if (serverlist == null) {
            return null;
        }
        
        // The id is lower-cased so the lookup does not depend on Host letter case.
        final String serverId = host.substring(0, p).toLowerCase();
        return serverlist.getConnectionById(serverId);
    }

	@Override
	public boolean isProxied() {
		// Requires setHeader first, since proxy is only resolved there; calling it earlier throws.
		if (header == null) {
			throw new RuntimeException("Error on isProxied, header is null");
		}
		return (proxy != null) ? true : false;
	}

}
