/*
 * Handles one request–response exchange of a reverse proxy between a client connection (in/out)
 * and an upstream connection (in_up/out_up). forward checks access and rewrites the path. It then
 * either sends a form POST built from configured arguments or forwards the client's header and
 * body. forwardResponse relays the reply, retries once with Basic or NTLM credentials after a 401,
 * and strips absolute links to the upstream host. EnvArg entries from the proxy drive the form
 * fields, extra headers and credentials, with values expanded through variables. The boolean
 * result tells the caller whether the connection may carry another request.
 */
package com.privitra.proxy;

import com.privitra.DataLimitException;
import com.privitra.StreamPipe;
import com.privitra.BytePattern;
import com.privitra.http.HttpTool;
import com.privitra.protocol.HttpHeader;
import com.privitra.tools.Base64;
import com.privitra.tools.StringUtil;
import com.privitra.tools.Variable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxyForward {
	private static final Logger logger = Logger.getLogger(ProxyForward.class.getName());
	private BufferedInputStream in;
	private BufferedOutputStream out;
	private BufferedInputStream in_up;
	private BufferedOutputStream out_up;
	private ProxyInterface proxy;
	private List<ProxyInterface> refs;  //from js or css
	private Variable variables;

	public ProxyForward(BufferedInputStream in, BufferedOutputStream out, BufferedInputStream in_up, BufferedOutputStream out_up, ProxyInterface proxy, List<ProxyInterface> refs, Variable variables) {
		this.in = in;
		this.out = out;
		this.in_up = in_up;
		this.out_up = out_up;
		this.proxy = proxy;
		this.refs = refs;
		this.variables = variables;
	}

	public boolean forward(HttpHeader req) throws IOException, DataLimitException {
		if ("chunked".equalsIgnoreCase(req.getHeader("Transfer-Encoding"))) {
			throw new IOException("Chunked transfer encoding not supported in request");
		}

		String path = req.getPath();
		// The bare root is answered with a redirect to the configured path and is not forwarded;
		// true keeps the client connection open.
		if ( ("/".equals(path)) && (proxy.getPath() != null) ) {
			sendRedirect(proxy.getPath(), out);
			return true;
		}
		
		if (!proxy.isPathAllowed(path, refs)) {
			String errMsg = "Path access denied: " + path;
			logger.severe(errMsg);
			throw new IOException(errMsg);
		}
		
		path = updateDownstream(req, path);

		// sendPostRequest returns false when any of its conditions fails, and then the client's
		// own request is forwarded instead.
		if (!sendPostRequest(path, req)) {
			forwardReqHeader(req, path);
			forwardReqBody(req);
		}

		return forwardResponse(req);
	}

	/**
	 * Only when ProxyInterface.linkInPath is positive is the path rewritten, first by the proxy,
	 * then by each ref in list order, each receiving the previous result.
	 */
	private String updateDownstream(HttpHeader req, String path) {
		proxy.updateDownstrem(req);
		if (ProxyInterface.linkInPath(path) > 0) {
			path = proxy.toUpStreamPath(path);
			if (refs != null) {
				for (ProxyInterface ref : refs) {
					path = ref.toUpStreamPath(path);
				}
			}
		}

		return path;
	}

	private void updateUpstream(HttpHeader resp) {
		proxy.updateUpstream(resp);

		if (refs == null)
			return;

		String loc = resp.getHeader("Location");
		if (loc == null)
			return;

		String newLoc;
		// Each ref is given the original Location, so when several return a value, the last one is
		// the one kept.
		for (ProxyInterface ref : refs) {
			if ((newLoc = ref.toDownSteramLocation(loc)) != null) {
				resp.setHeader("Location", newLoc);
			}
		}
	}

	private final boolean forwardResponse(HttpHeader req) throws IOException, DataLimitException { 
		HttpHeader resp = new HttpHeader(in_up, false);

		if (resp.getStatus() == 401) {
			// A true result means a new request was written upstream, so the header of its
			// response replaces the 401; only one retry is made.
			if (sendAuthRequest(resp, req)) {
				resp = new HttpHeader(in_up, false);
			}
		}

		updateUpstream(resp);
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("--- response header received:\r\n" + resp.toString());
		}

		int status = resp.getStatus();
		// A size of 0 for 204, 304 and HEAD makes pipeResp return without reading any body.
		boolean noBody = status == 204 || status == 304 || "HEAD".equalsIgnoreCase(req.getMethod());
		// The status code becomes 302, but the upstream status message is kept in the line.
		if (status == 301)   //Moved Permanently
			status = 302;    //Found
		String statusLine = "HTTP/1.1 " + status + " " + resp.getStatusMsg() + "\r\n";
		out.write(StringUtil.toAsciiBytes(statusLine));
		out.write(resp.getBytes());
		out.flush();

		String encoding = resp.getHeader("Transfer-Encoding");
		BytePattern pattern = null;
		if (proxy.repalceAbsoluteLink()) {
			String host = proxy.getHost();
			if (host.startsWith("www.")) {
				host = host.substring(4);
			}
			byte[] hostBinary = StringUtil.toAsciiBytes(host);
			pattern= new BytePattern(hostBinary);
		}
		
		
		if ("chunked".equals(encoding) && !noBody) {
			ProxyBody.pipeChunkedResp(in_up, out, pattern);
		} else {
			String len = resp.getHeader("Content-Length");
			int size = noBody ? 0 : -1;
			if (len != null && !noBody) {
				size = Integer.parseInt(len);
			}
			ProxyBody.pipeResp(in_up, out, size, pattern);
		}
		out.flush();

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("--- response finished");
		}

		// The connection is reported as reusable unless the response had no headers or asked to
		// close.
		if ((resp.getHeaderSize() == 0) || "Close".equalsIgnoreCase(resp.getHeader("Connection"))) {
			return false;
		}
		return true;
	}  //end forwardResponse

	/**
	 * Referer is built from the origin and the request's current path. The auth retries pass 0
	 * because no body is resent.
	 */
	private final void modifyReqHeaderForAuth(HttpHeader req, int len) {
		String origin = proxy.getOrigin();
		req.setHeader("Referer", origin + req.getPath());
		req.setHeader("Origin", origin);
		req.setHeader("Content-Length", Integer.toString(len));
	}

	private final boolean sendAuthRequest(HttpHeader resp, HttpHeader req) throws IOException, DataLimitException {
		if (resp.getStatus() != 401) {
			return false;
		}

		// Building AuthArgs also copies non-credential HEADER arguments onto req, so the retried
		// request carries them.
		AuthArgs authArgs = new AuthArgs(req);
		if (authArgs.type == AuthType.NONE)
			return false;
		else if (authArgs.type == AuthType.BASIC) {
			modifyReqHeaderForAuth(req, 0);

			// The 401 body is drained before the retry so the next header read lines up with the
			// new response.
			ProxyBody.skipRespBody(in_up, resp);
			sendBasicAuthRequest(authArgs.user, authArgs.password, req);
		} else if (authArgs.type == AuthType.NTLM) {
			modifyReqHeaderForAuth(req, 0);

			ProxyBody.skipRespBody(in_up, resp);
			try {
				HttpNTLM ntlm = new HttpNTLM(authArgs.user, authArgs.password, in_up, out_up);
				ntlm.login(req);

				if (logger.isLoggable(Level.FINE)) {
					logger.fine("NTLM authentication finished");
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to send NTLM auth header", e);
				throw new IOException("Failed to send NTLM auth header", e);
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Collects credentials from HEADER-located arguments. The type comes from the last entry with
	 * a known scheme, and user and password come from the last matching entries.
	 */
	class AuthArgs {
		public AuthType type = AuthType.NONE;
		public String user;
		public String password;

		AuthArgs(HttpHeader req) {
			EnvArg[] args = proxy.getProxyArgs();
			if (args == null)
				return;
			for (EnvArg arg : args) {
				if (arg.location == EnvArg.Location.HEADER) {
					parseArg(arg, req);
				}
			}
		}

		private void parseArg(EnvArg arg, HttpHeader req) {
			if (arg.name.startsWith(EnvArg.AUTH_PREFIX)) {  //"Authorization.Basic.xxx"
				// 14 is the length of "Authorization."; "Authorization.NTLM.user" leaves
				// "NTLM.user", giving scheme "NTLM" and param "user".
				String temp = arg.name.substring(14);
				int i = temp.indexOf('.');
				if (i == -1) {
					return;
				}

				String scheme = temp.substring(0, i);
				if ("Basic".equalsIgnoreCase(scheme)) {
					type = AuthType.BASIC;
				} else if ("NTLM".equalsIgnoreCase(scheme)) {
					type = AuthType.NTLM;
				} else {
					logger.warning("Unknown auth type: " + scheme);
					return;
				}

				String param = temp.substring(i + 1);
				if ("user".equalsIgnoreCase(param)) {
					user = variables.replace(arg.value);
				} else if ("password".equalsIgnoreCase(param)) {
					password = variables.replace(arg.value);
				}

				return;
			}

			// Arguments without the authorization prefix become plain request headers with their
			// variables expanded.
			String newValue = variables.replace(arg.value);

			req.setHeader(arg.name, newValue);
		}
	}

	enum AuthType {
		NONE, BASIC, NTLM;
	}

	private void sendBasicAuthRequest(String user, String password, HttpHeader req) {
		req.setHeader("Authorization", generateBasicAuth(user, password));

		String reqLine = req.getMethod() + " " + req.getPath() + " HTTP/1.1" + "\r\n";

		try {
			out_up.write(StringUtil.toAsciiBytes(reqLine));
			out_up.write(req.getBytes());
			out_up.flush();
		} catch (IOException e) {
			// A write failure is only logged, so forwardResponse still goes on to read a response
			// header.
			logger.log(Level.SEVERE, "Failed to send basic auth header", e);
		}
	}

	private static final String generateBasicAuth(String user, String password) {
		// User and password are joined with ':' as UTF-8 bytes and Base64-encoded.
		return "Basic " + Base64.encode((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	private void forwardReqHeader(HttpHeader req, String newPath) throws IOException {
		// The rewritten path is used here, not req.getPath().
		String reqLine = req.getMethod() + " " + newPath + " HTTP/1.1" + "\r\n";

		out_up.write(StringUtil.toAsciiBytes(reqLine));
		out_up.write(req.getBytes());
		out_up.flush();

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("--- request header forwarded, reqLine: " + reqLine + ", headers: " + req.toString());
		}
	}

	private void forwardReqBody(HttpHeader req) throws IOException {
		String contentLen = req.getHeader("Content-Length");
		int len = -1;
		if (contentLen != null) {
			len = Integer.parseInt(contentLen);
		}

		// Exactly Content-Length bytes are copied. For a WebSocket upgrade with no body, a
		// background thread keeps piping client bytes upstream while this thread relays responses;
		// the thread is not joined.
		if (len > 0) {   //request body
			StreamPipe.copy(in, out_up, len);
		} else if (req.isWebSocketUpgrade()) {
			StreamPipe pipe = new StreamPipe(in, out_up);
			new Thread(pipe, "ProxyRequest").start();
		}
	}

	/**
	 * Turns a non-POST request to the root path into a form POST when the proxy has POST arguments
	 * and variables are set; a client's own POST is forwarded unchanged.
	 */
	private final boolean sendPostRequest(String path, HttpHeader req) throws IOException {
		String method = req.getMethod().toUpperCase();
		if ("POST".equals(method))
			return false;

		if (variables == null)
			return false;

		EnvArg[] envArgs = proxy.getProxyArgs();
		if (envArgs == null)
			return false;

		if (!proxy.isRootPath(path))
			return false;

		if (proxy.hasPostArgs() == false)
			return false;

		req.setHeader("Content-Type", "application/x-www-form-urlencoded");
		// The body is built before modifyReqHeaderForAuth so Content-Length can be set from its
		// final byte length. That call also overrides any HEADER argument of the same name set
		// here.
		String data = buildPostBody(envArgs, req);
		// The client's body is discarded from the client stream because the synthesized body
		// replaces it.
		ProxyBody.skipRequestBody(in, req);

		byte[] binaryData = StringUtil.toAsciiBytes(data);

		modifyReqHeaderForAuth(req, binaryData.length);

		String reqLine = "POST " + variables.replace(path) + " HTTP/1.1" + "\r\n";

		out_up.write(StringUtil.toAsciiBytes(reqLine));
		out_up.write(req.getBytes());
		out_up.write(binaryData);
		out_up.flush();

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("--- POST request forwarded, reqLine: " + reqLine + ", headers: " + req.toString() + ", body length: " + binaryData.length);
		}

		return true;
	}

	/**
	 * With POST arguments user=a and pass=b, the result is "user=a&pass=b", each name and value
	 * encoded by HttpTool.encode. HEADER arguments are set on req as a side effect.
	 */
	private final String buildPostBody(EnvArg[] envArgs, HttpHeader req) {
		StringBuilder builder = new StringBuilder();
		for (EnvArg envArg : envArgs) {
			if (envArg.location == EnvArg.Location.POST) {
				if (builder.length() > 0) {
					builder.append("&");
				}

				builder.append(HttpTool.encode(envArg.name));
				builder.append("=");
				builder.append(HttpTool.encode(variables.replace(envArg.value)));
			} else if (envArg.location == EnvArg.Location.HEADER) {
				req.setHeader(envArg.name, variables.replace(envArg.value));
			}
		}
		return builder.toString();
	}

	/**
	 * Writes a 302 with an empty body; url goes into Location as given, with no encoding.
	 */
	public static void sendRedirect(String url, OutputStream out) throws IOException {
		
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Send redirect to: " + url);
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("HTTP/1.1 302 Found\r\n");
		builder.append("Location: ");
		builder.append(url);
		builder.append("\r\n");
		builder.append("Content-Length: 0\r\n\r\n");
		out.write(StringUtil.toAsciiBytes(builder.toString()));
		out.flush();
	}

}  //end class ProxyForward
