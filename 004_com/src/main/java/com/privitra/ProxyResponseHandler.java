/*
 * Reverse-proxies client HTTP requests to backend servers picked from a /PXY/ path, or from the
 * Referer or Origin of requests that lack one, and serves local files when a request names no
 * target. process takes the header given through setHeader as the first request, checks the
 * session cookie against the configured user list, then loops over requests on the same client
 * stream. In each pass, forwardRequest rewrites and sends the request, and readResponse relays the
 * backend reply, rewriting Location and Set-Cookie and possibly injecting a script tag into HTML
 * bodies. The backend socket is reopened whenever the target host or port changes and is closed
 * when process ends.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.http.HttpOutStream;
import com.privitra.http.HttpTool;
import com.privitra.http.handler.HttpHandlerInterface;
import com.privitra.http.handler.HttpResponse;
import com.privitra.protocol.HttpHeader;
import com.privitra.protocol.ProtocolListener;
import com.privitra.protocol.Timeoutable;
import com.privitra.proxy.Proxy;
import com.privitra.proxy.ProxyException;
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

/**
 * Holds state for one client connection, because the header field is replaced by each new request
 * that process reads.
 */
public class ProxyResponseHandler implements HttpHandlerInterface {

    /**
     * Current request header: supplied by setHeader for the first request, then overwritten with
     * each header read in the keep-alive loop.
     */
    private HttpHeader header;
    
    /**
     * Used only to set a 60000 ms read timeout while waiting for the next request, and to set it
     * back to 0 once that request passes its checks.
     */
    private Timeoutable source;
    
    
	/**
	 * Passed to FileHttpProtocol.sendFile when a request resolves to no proxy target.
	 */
	private Path rootDir;


	private boolean ssl;

    private static final Logger logger = Logger.getLogger(ProxyResponseHandler.class.getName());
	/**
	 * Bytes inserted into HTML responses. readResponse adds their length to Content-Length, so
	 * every injection path must write exactly these bytes once.
	 */
	private static final byte[] scriptTag = StringUtil.toAsciiBytes("<script type=\"text/javascript\" src=\"/PXY/_pxy_.js\"></script>");

    @Override
    public void setProtocolListener(ProtocolListener listener) {
        // Ignore
    }

    @Override
    public void setSource(Timeoutable source) {
        this.source = source;
    }

	@Override
	public void setRootDir(Path rootDir) {
		this.rootDir = rootDir;
	}
    
    /**
     * Wraps the key-management and algorithm exceptions from ServerConnection setup in
     * IOException, so callers handle only IO failures.
     */
    private static final ServerConnection openConnection(ProxyInterface pi) throws IOException {
        ServerConnection conn = null;
        try {
            conn = new ServerConnection(pi.getHost(), pi.getPort(), pi.isHttps());
        } catch (KeyManagementException e) {
            throw new IOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        
        return conn;
    }
    
    
    /**
     * Process Response
     * 
     * @return moreRequest
     * @throws IOException
     */
    @Override
    public boolean process(InputStream input, OutputStream output) throws IOException {

        Thread.currentThread().setName("ProxyResponse");
        ProxyInterface pi = resolveTarget(this.header, output);
        if (pi != null && logger.isLoggable(Level.FINE)) {
            logger.fine(pi.toString());
        }
        
        // Proxy objects come from explicit /PXY/{proto}/{host}/{port} paths, so such targets are
        // refused unless the configuration allows access to servers outside the list.
        if ((pi instanceof Proxy) && !Config.getInstance().isAccessNotInList()) {
            logger.severe("accessNotInList is false, undefined proxy access: " + pi.toString());
            throw new IOException("Invalid access");
        }
        
        // Connects before the header is re-read, so the later host/port comparison has a
        // connection to test.
        ServerConnection conn = pi != null ? ProxyResponseHandler.openConnection(pi) : null;
        // The same buffered streams must serve every later read and write, because bytes read
        // ahead into bufIn may already hold the request body or the next request.
        BufferedInputStream bufIn = (input instanceof BufferedInputStream ? (BufferedInputStream)input : new BufferedInputStream(input));
        BufferedOutputStream bufOut = (output instanceof BufferedOutputStream ? (BufferedOutputStream)output : new BufferedOutputStream(output));
        try {
            if (this.header == null) {
                this.header = new HttpHeader(bufIn, true);
            }
            // Resolved again because the header may only now have been read from bufIn.
            pi = resolveTarget(this.header, output);
            String forwardServer = pi != null ? pi.getServer() : null;

            
            // Checks are needed only when a user list with users exists. The cookie has the form
            // hash-name and is split at the first '-', so "ab12-user1" gives hash "ab12" and name
            // "user1". The hash must equal the user's session hash, and the user must be allowed
            // the target server.
            boolean authorized = true;
            UserListInterface users = UserDataManager.getUserList();
            if (users != null && users.hasUsers()) {
                authorized = false;
                
                String authToken = header.getCookie("__SV_TOKEN_S");
                if (authToken != null) {
                    int ssep = authToken.indexOf('-');
                    if (ssep >= 0) {
                        String hash = authToken.substring(0, ssep);
                        String name = HttpTool.decode(authToken.substring(ssep + 1));
                        User user = users.getUserByName(name);
                        if (user != null && user.getSessionHash().equals(hash)) {
                            if (user.hasServer(forwardServer)) {
                                authorized = true;
                            }
                        }
                    }
                }
            }
            
            if (!authorized) {
                throw new IOException("Unauthorised access");
            }
            
            // One pass per request on a keep-alive connection; the loop ends on an empty header, a
            // closing backend reply, or a request without a target.
            for(;;){
                if (this.header == null || this.header.getHeaderSize() <= 0) {
                    break;
                }
                
                if (pi == null) {
                    if (this.header == null) {
                        return false;
                    }
                    
                    // With no proxy target the request is served from rootDir, and the loop stops
                    // after one file.
                    FileHttpProtocol.sendFile(this.header, bufOut, this.rootDir, this.ssl);
                    break;
                }
                
                
                // An open backend connection is reused only while host (compared
                // case-insensitively) and port stay the same; otherwise its streams and socket are
                // closed and a new one opened.
                if (!pi.getHost().equalsIgnoreCase(conn.host) || pi.getPort() != conn.port) {
                    // Different host
                    ServerConnection conn2 = conn;
                    if (conn.socket != null) {
                        try {
                            conn2.input.close();
                        } catch (IOException e) {}
                        try {
                            conn2.output.close();
                        } catch (IOException e) {}
                        try {
                            conn2.socket.close();
                            // The socket is nulled only after a successful close, so the finally
                            // block can still try to close it.
                            conn2.socket = null;
                        } catch (IOException e) {}
                    }

                    conn = ProxyResponseHandler.openConnection(pi);
                }

                // Set by forwardRequest when the backend was asked for an uncompressed reply,
                // which allows readResponse to inject the script.
                boolean modify = false;
                
                // Forward targets are answered with a 302 to the proxy path instead of being
                // relayed. Content-Length is 0 and the reply says Connection: close, yet the loop
                // still goes on to read another header.
                if (pi.isForward()) {
                    String forwardUrl = pi.getProxyPath();
                    OutputStream out = bufOut;
                    String location = forwardUrl;
                    StringBuilder sb = new StringBuilder();
                    sb.append("HTTP/1.1 302 Found\r\n");
                    sb.append("Location: ").append(location);
                    sb.append("\r\nContent-Length: 0\r\n");
                    sb.append("Connection: close\r\n\r\n");
                    out.write(StringUtil.toAsciiBytes(sb.toString()));
                    out.flush();
                } else {
                    modify = forwardRequest(bufIn, conn.output, this.header, pi);
                    
                    //------ Response
                    HttpHeader respHeader = readResponse(conn.input, bufOut, pi, modify, "HEAD".equals(this.header.getMethod()));
                    // A null header from readResponse means the Location was rewritten or a proxy
                    // error was sent.
                    if (respHeader == null ||
                            respHeader.getHeaderSize() == 0 ||
                            "close".equals(respHeader.getHeader("Connection"))) {
                        break;
                    }
                }
                
                
                // Allows one minute for the client to send its next request on the kept-alive
                // stream.
                this.source.setTimeout(1000 * 60);
                this.header = new HttpHeader(bufIn, true);
                if (this.header == null || output == null) {
                    break;
                }
                
                pi = resolveTarget(this.header, output);
                if (pi == null) {
                    break;
                }
                
                if ((pi instanceof Proxy) && !Config.getInstance().isAccessNotInList()) {
                    logger.severe("accessNotInList is false, undefined proxy access: " + pi.toString());
                    throw new IOException("Invalid access");
                }
                // Later requests may target another server, so each is authorised again by the
                // same cookie rule.
                if (!isAuthorized(this.header, pi.getServer())) {
                    throw new IOException("Unauthorised access");
                }
                
                this.source.setTimeout(0);
            }
            return true;
        } catch (HandlerException ex) {
            logger.log(Level.WARNING, "Proxy", ex);
            throw new IOException(ex);
        } finally {
            // Only the backend socket is closed here; the client streams belong to the caller.
            if (conn != null && conn.socket != null) {
                try {
                    conn.socket.close();
                } catch (IOException e) {}
            }
        }
    }


    @Override
    public void setHeader(HttpHeader header) {
        this.header = header;
    }
    
    
    /**
     * Sends one request to the backend: a new request line with the target path, its own Host
     * header, the rewritten client headers, then the body. It returns true only when the request
     * had neither a Referer nor a gw_wrk_ver header; in that case Accept-Encoding is forced to
     * identity so the reply arrives uncompressed and can be altered.
     */
    private static boolean forwardRequest(BufferedInputStream input, 
            BufferedOutputStream output, HttpHeader header, ProxyInterface pi) throws IOException {
    
        //------ Request
        String reqLine = header.getMethod() + " " + pi.getPath() + " " + header.getVersion() + "\r\n" + 
                            "Host: " + pi.getHost() + "\r\n"; 

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("+++ reqLine:" + reqLine);
            logger.fine("rev req:" + header.toString());
        }

        boolean modify = false;
        String referer = header.getHeader("Referer");
        if (referer != null) {
            // Replace
            referer = pi.getNewReferer(referer);
            header.setHeader("Referer", referer);
        } else {
                if (header.getHeader("gw_wrk_ver") == null) {
                    header.setHeader("Accept-Encoding", "identity");
                    modify = true;
                }
        }

        // Removed because the request line built above already carries the target's Host.
        header.removeHeader("Host");
        
        String origin = header.getHeader("Origin");
        if (origin != null) {
            header.setHeader("Origin", pi.getNewReferer(origin));
        }
        
        // addForwardHeaders runs before the target's extra headers are appended, so
        // pi.getAddedHeaders comes last in the header block.
        header.addForwardHeaders();

        String[] hs = pi.getAddedHeaders();
        if (hs != null) {
            for (String h : hs) {
                header.addHeader(h);
            }
        }

        output.write(StringUtil.toAsciiBytes(reqLine));
        // Send other headers
        output.write(header.getBytes());
        output.flush();

        String contentLen = header.getHeader("Content-Length");
        // A Content-Length that is not a number throws NumberFormatException; a missing one gives
        // -1.
        int len = contentLen != null ? Integer.parseInt(contentLen) : -1;
        
        // A sized body is copied exactly. For a WebSocket upgrade, a background thread pumps
        // client bytes to the backend while this thread goes on to relay the backend's reply.
        if (len > 0) {
            StreamPump.transfer(input, output, len);
        } else if (header.isWebSocketUpgrade()){
            StreamPump p = new StreamPump(input, output);
            Thread wsThread = new Thread(p, "ProxyRequest");
            wsThread.start();
        }

        logger.fine("send req:" + header.toString());
        
        return modify;
    }
    

    /**
     * Reads the backend reply header, rewrites it, and writes status line, headers and body to the
     * client. It returns the header so process can decide whether to keep the connection, or null
     * after a Location rewrite or a proxy error.
     */
    private static HttpHeader readResponse(BufferedInputStream input, BufferedOutputStream output, ProxyInterface pi, boolean doModify, boolean headRequest) throws IOException, HandlerException {
        HttpHeader respHeader = new HttpHeader(input, false);
        // An empty header is returned unchanged, and process stops on it.
        if (respHeader.getHeaderSize() == 0) {
            return respHeader;
        }
    
        logger.fine("recv resp " + pi.getHost() + " from:" + respHeader.toString());

        String location = respHeader.getHeader("Location");
        if (location != null) {
            // Change location
            try {
                // Maps the backend URL to a proxy URL; if mapping fails, a 500 text reply is sent
                // instead of the backend response.
                respHeader.setHeader("Location", pi.getNewLocation(location));
            } catch (ProxyException e) {
                logger.log(Level.SEVERE, "Proxy Error", e);
                sendErrorText("Proxy Error", output);
                return null;
            }
        }
        
        //------ Change Cookie
        List<HttpHeader.Entry> cookies = respHeader.getHeaders("Set-Cookie");
        // Walks backward so that removing an entry by index leaves the indices of entries not yet
        // visited unchanged.
        for(int i = cookies.size() - 1; i >= 0; i--) {
            HttpHeader.Entry cookie = cookies.get(i);
            if (cookie.value == null) {
                continue;
            }
            // Lowercased only to find "domain=" in any case; the slicing below uses the original
            // value, which has the same length.
            String cookieValue = cookie.value.toLowerCase();
            // Remove domain=
            
    		int p = cookieValue.indexOf("domain=");
    		if (p != -1) {
    			// Found
    			int p2 = cookieValue.indexOf(";", p);
				if (p2 == -1) {
					p2 = cookieValue.length();
				} else {
				    p2++;
				}
    			if (cookieValue.charAt(p - 1) == ' ') {
    			    p--;
    			}
                
    			String cookieValue2 = cookie.value.substring(0, p) + cookie.value.substring(p2);
    			
    			respHeader.removeHeader(cookie.index);
    			respHeader.addHeader("Set-Cookie", cookieValue2);
    		}
        }
        
        String contentLen = respHeader.getHeader("Content-Length");
        int len = contentLen != null ? Integer.parseInt(contentLen) : -1;

        // Injection goes ahead only for text/html without Content-Encoding. A known length grows
        // by the script size, for example 1000 becomes 1000 plus scriptTag.length.
        if (doModify) {
            String contentType = respHeader.getHeader("Content-Type");
            String contentEncoding = respHeader.getHeader("Content-Encoding");
            if (contentType != null && contentEncoding == null &&
                    contentType.toLowerCase().startsWith("text/html")) {
                String encoding = respHeader.getHeader("Content-Encoding");
                if (encoding != null && !encoding.equals("identity")) {
                    doModify = false;
                } else {
                    if (len > 0) {
                        respHeader.setHeader("Content-Length", String.valueOf(len + scriptTag.length));
                    }
                }
            } else {
                doModify = false;
            }
        }

        // Rebuilt from parsed parts, because getBytes supplies only the header lines that follow
        // it.
        String statusLine = respHeader.getVersion() + " " + respHeader.getStatus() + 
                " " + respHeader.getStatusMsg() + "\r\n";
        
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("***statusLine for " + pi.getHost() + ":" + statusLine + respHeader.toString());
        }
        
        output.write(StringUtil.toAsciiBytes(statusLine)); 
        output.write(respHeader.getBytes());
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("send resp for " + pi.getHost() + ":" + respHeader.toString());
        }
    
        
        String status = String.valueOf(respHeader.getStatus());
        // 204, 304 and replies to HEAD have no body to relay.
        if ("204".equals(status) || "304".equals(status) || headRequest) {
            // These responses, and any reply to HEAD, carry no body
        } else if ("chunked".equals(respHeader.getHeader("Transfer-Encoding"))) {
            // Chunked bodies keep their headers unchanged, because copyChunked rewrites the size
            // of the chunk it extends.
            copyChunked(input, output, doModify ? scriptTag : null);
        } else {
            ProxyResponseHandler.copyBody(input, output, len, doModify ? scriptTag : null);
        }
        
        output.flush();
        
        // Null after a Location rewrite makes process leave its loop.
        return location == null ? respHeader : null;
    }

    
    /**
     * Reads each chunk-size line (at most 48 bytes) and the chunk plus its CRLF, then either
     * rewrites one chunk to hold the script or copies it verbatim. The zero-size chunk, whose read
     * length is just 2, ends the body.
     */
    private static void copyChunked(BufferedInputStream input, 
            BufferedOutputStream output, byte[] injectScript) throws IOException {

        byte[] tempBuf = new byte[48];
        byte[] buf = new byte[4096];
        byte[] scripts = injectScript;
        
        for(;;) {
            int offset = 0;
            int b;
            for(;;){
                b = input.read();
                if (b == -1) {
                    throw new IOException("End of Stream");
                }
                if (offset >= tempBuf.length) {
                    throw new IOException("Chunk size line too long");
                }
                tempBuf[offset++] = (byte)b;
                if (b == '\n') {
                    break;
                }
            }
            if (offset <= 0) {
                throw new IOException("Wrong offset for chunked size");
            }
            
            // offset - 2 drops the CRLF, so "1a3\r\n" becomes "1a3", which parses as 419; with the
            // CRLF added, 421 bytes are read.
            String chunkLenLine = StringUtil.fromAsciiBytes(tempBuf, 0, offset - 2);
    		int p = chunkLenLine.indexOf(';');
    		
    		if (p != -1) {
    			// Remove any options
    			chunkLenLine = chunkLenLine.substring(0, p);
    		}
    		int chunkLen = Integer.parseInt(chunkLenLine, 16);
    		// The bound keeps the +2 for the CRLF from overflowing int.
    		if (chunkLen < 0 || chunkLen > Integer.MAX_VALUE - 2) {
    		    throw new IOException("Invalid chunk size");
    		}
    		chunkLen += 2; // For \r\n
    		// readChunk may return a larger array, so buf must be replaced by its result.
    		buf = readChunk(input, buf, chunkLen);
    		
    		// Over 7 bytes means the payload is at least 6 bytes, enough to hold the shortest tag.
    		if (scripts != null && chunkLen > 7) {
    		    String remainStr = p != -1 ? chunkLenLine.substring(p) : null;

                // The script goes after the first <head>, or else before the first <meta or <link
                // found in the chunk. After one injection scripts is null, and continue skips the
                // verbatim write because injectIntoChunk already wrote the chunk.
                if (injectIntoChunk(buf, chunkLen, headTag, remainStr, scripts, output, true) ||
                    injectIntoChunk(buf, chunkLen, metaTag, remainStr, scripts, output, false) ||
                    injectIntoChunk(buf, chunkLen, linkTag, remainStr, scripts, output, false)) {
                    // Injected
                    scripts = null;
                    continue;
                }
    		}
    		
    		output.write(tempBuf, 0, offset);
    	    output.write(buf, 0, chunkLen);
            output.flush();
    	    if (chunkLen == 2) {
    			break;
    		}
        }
    }
    
    
    /**
     * Reads exactly len bytes, doubling the buffer when full but never beyond len; for len 10000 a
     * 4096-byte buffer grows to 8192 and then 10000.
     */
    private static byte[] readChunk(InputStream input, byte[] buf, int len) throws IOException {
        int pos = 0;
        while (pos < len) {
            if (pos == buf.length) {
                buf = Arrays.copyOf(buf, (int) Math.min((long) len, buf.length * 2L));
            }
            int n = input.read(buf, pos, Math.min(len, buf.length) - pos);
            if (n < 0) {
                throw new IOException("End of Stream");
            }
            pos += n;
        }
        return buf;
    }
    
    
    /**
     * Writes a replacement chunk whose size line counts the script. For example, 419 payload bytes
     * with script length S get size hex(419+S), followed by any chunk extension, then the data
     * split at the tag. attachMode inserts after the tag; otherwise the script goes before it.
     */
    private static boolean injectIntoChunk(byte[] buf, int chunkLen, byte[] tag, String remainChunk, 
                byte[] injectScripts, BufferedOutputStream output, boolean attachMode) throws IOException {    
        int pos = indexOfBytes(buf, tag, chunkLen);
        if (pos == -1) {
            return false;
        }
        
        {
            String body = StringUtil.fromAsciiBytes(buf, 0, chunkLen);
            String headStr = StringUtil.fromAsciiBytes(tag, 0, tag.length);
            if (body.indexOf(headStr) != pos) {
                System.out.println("xxxx");
            }
        }
        
        // To attach to head/meta/link
        StringBuilder sb = new StringBuilder();
        // chunkLen still counts the trailing CRLF, which is removed from the size here but written
        // with the rest of buf.
        sb.append(Integer.toHexString(chunkLen - 2 + injectScripts.length));
        if (remainChunk != null) {
            sb.append(remainChunk);
        }
        sb.append("\r\n");
        output.write(StringUtil.toAsciiBytes(sb.toString()));
        
        if (attachMode) {
            pos += tag.length;
        }
        
        output.write(buf, 0, pos);
        output.write(injectScripts);
        output.write(buf, pos, chunkLen - pos);
        output.flush();
        return true;
    }

    
    
    /**
     * Asset requests from proxied pages lack the /PXY/ prefix, so their Referer, or else their
     * Origin, decides the target. Explicit paths are parsed directly and checked against the
     * server allow-list; other paths go to ProxyResolver. Each failure sends a 500 text reply and
     * returns null.
     */
    private static ProxyInterface resolveTarget(HttpHeader header, OutputStream output) {
        String path = header.getPath();
        if (path == null) {
            return null;
        }
        
        if (!path.startsWith("/PXY/")) {
            String referer = header.getHeader("Referer");
            if (referer != null) {
                path = referer;
            } else {
                path = header.getHeader("Origin");
            }
        }

        if (path == null || path.indexOf("/PXY/") == -1) {
            sendErrorText("Invalid tag in path: " + path, output);
            return null;
        }
        
        boolean proxyPath = ProxyResponseHandler.isProxyPath(path);
        ServerListInterface servers = UserDataManager.getServerList();
        ProxyInterface pi;
        if (proxyPath) {
            pi = Proxy.parse(header);
            
            if (servers != null) {
                if (!servers.isAllowed(pi.getHost())) {
                    sendErrorText("Server is not allowed: " + pi.getHost(), output);
                    pi = null;
                }
            }
        } else {
            pi = ProxyResolver.resolve(header);
        }
        
        return pi;
    }    
    

    /**
     * Applies the same cookie rule as the first check in process; with no user list, or no users
     * in it, every request passes.
     */
    private static boolean isAuthorized(HttpHeader header, String forwardServer) throws IOException {
        UserListInterface users = UserDataManager.getUserList();
        if (users == null || !users.hasUsers()) {
            return true;
        }
        String authToken = header.getCookie("__SV_TOKEN_S");
        int ssep = authToken != null ? authToken.indexOf('-') : -1;
        if (ssep < 0) {
            return false;
        }
        User user = users.getUserByName(HttpTool.decode(authToken.substring(ssep + 1)));
        return user != null && user.getSessionHash().equals(authToken.substring(0, ssep)) && user.hasServer(forwardServer);
    }


    /**
     * Every proxy error reaches the client as a 500 text reply.
     */
    private static void sendErrorText(String message, OutputStream output) {
        HttpOutStream si = new HttpOutStream(output);
        HttpResponse.sendText(si, message, 500);
    }
    
    
    /**
     * Checks for the form /PXY/{http|https}/{host}/{port}/...
     */
    private static boolean isProxyPath(String path) {
        // Cuts a path such as a full Referer URL down to start at the marker.
        // "/PXY/https/host/443/x" gives proto "https" and port "443", so it is valid.
        // "/PXY/https/host" lacks the port segment and is not. The host segment is not examined.
        int pos = path.indexOf("/PXY/");
        if (pos != 0) {
            path = path.substring(pos);
        }
        
        pos = path.indexOf('/', 5);
        int pos2 = pos;
        if (pos == -1) {
            pos2 = path.length();
        }
        
        String proto = path.substring(5, pos2);
        boolean valid = "https".equals(proto) || "http".equals(proto);
        if (valid) {
            if (pos == -1) {
                valid = false;
            } else {
                int pos3 = path.indexOf('/', pos + 1);
                if (pos3 == -1) {
                    valid = false;
                } else {
                    int pos4 = path.indexOf('/', pos3 + 1);
                    if (pos4 == -1) {
                        valid = false;
                    } else {
                        String port = path.substring(pos3 + 1, pos4);
                        try {
                            Integer.parseInt(port);
                        } catch (NumberFormatException e) {
                            valid = false;
                        }
                    }
                }
            }
        }
        return valid;
    }
    
    
    /**
     * Search patterns for placing the script. <head> is matched by itself, while <meta and <link
     * include the following space.
     */
    private static final byte[] headTag = StringUtil.toAsciiBytes("<head>");
    private static final byte[] metaTag = StringUtil.toAsciiBytes("<meta ");
    private static final byte[] linkTag = StringUtil.toAsciiBytes("<link ");

    
    /**
     * Searches only the first len bytes. XOR with 0x20 flips the ASCII case bit, so letters in the
     * pattern match either case, for example "<HEAD>" matches headTag.
     */
    private static int indexOfBytes(byte[] arr, byte[] pat, int len) {
        int index = -1;
        int patLen = pat.length;
        if (len < patLen) {
            return index;
        }
        for(int i = 0; i < len; i++) {
            if ((len - i) < patLen) {
                break;
            }
            
            int j;
            for(j = 0; j < patLen; j++) {
                if (arr[i + j] != pat[j] && arr[i + j] != (pat[j] ^ 0x20)) {
                    break;
                }
            }
            if (j == patLen) {
                index = i;
                break;
            }
        }

        return index;
    }

    
    /**
     * A length of 0 copies nothing, a positive length stops after that many bytes, and -1 copies
     * until end of stream. The script is injected into the first buffer that contains a tag, and
     * later buffers pass through unchanged.
     */
    private static void copyBody(InputStream input, OutputStream output, 
            int len, byte[] injectScripts) throws IOException {
        // Content-Length
        
        if (len == 0) {
            return;
        }
        
        byte[] buf = new byte[8192];
        int readSize = 8192;
        boolean sized = len > 0;
        for(;;) {
            int bytes = input.read(buf, 0, readSize);
            if (bytes < 0) {
                break;
            }
            if (bytes == 0) {
                continue;
            }
            
            if (injectScripts != null) {
                String txt = new String(buf, 0, bytes, "UTF-8");
                System.out.println("--" + txt);
                
                if (injectScript(output, buf, bytes, headTag, true) || 
                    injectScript(output, buf, bytes, metaTag, false) ||
                    injectScript(output, buf, bytes, linkTag, false)) {
                    injectScripts = null;
                } else {
                    output.write(buf, 0, bytes);
                }
            } else {
                output.write(buf, 0, bytes);
            }
            
            output.flush();
            
            
            if (len > 0) {
                // Known content-length
                len -= bytes;
                if (len <= 0) {
                    break;
                }
                // Reads shrink to the remaining length: for 10000 bytes the first read takes 8192,
                // then the read size drops to 1808.
                if (len < readSize) {
                    readSize = len;
                }
            }
        }
        // If no tag was seen in a sized body, the script is appended so the bytes sent match the
        // Content-Length raised in readResponse.
        if (injectScripts != null && sized) {
            // No tag found, append the script to keep the declared length
            output.write(injectScripts);
            output.flush();
        }
    }    
    
    
    /**
     * Writes the whole buffer with scriptTag spliced in at the tag, or after it in attachMode. The
     * injectScripts passed to copyBody only decides whether this runs; flushing is left to the
     * caller.
     */
    private static boolean injectScript(OutputStream output, byte[] buf, int len, 
            byte[] tag, boolean attachMode) throws IOException {
        int pos = indexOfBytes(buf, tag, len);
        if (pos == -1) {
            return false;
        }
        
        String body = StringUtil.fromAsciiBytes(buf, 0, len);
        String headStr = StringUtil.fromAsciiBytes(tag, 0, tag.length);
        if (body.indexOf(headStr) != pos) {
            System.out.println("xxxx");
        }
        

        if (attachMode) {
            pos += tag.length;
        }

        output.write(buf, 0, pos);
        output.write(scriptTag);
        
        output.write(buf, pos, len - pos);
        
        return true;
    }

	/**
	 * Passed on to FileHttpProtocol.sendFile with the root directory.
	 */
	@Override
	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}
}
