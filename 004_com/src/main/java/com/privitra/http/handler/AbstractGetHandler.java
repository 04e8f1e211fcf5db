/*
 * Adapts the handler contract to GET-only handlers. The caller first passes in the header,
 * listener and TLS flag through the setters, then calls process. process wraps the output stream
 * once, builds a request from the header path and a response over that stream, and passes both to
 * the subclass's doGet. An HttpException thrown by doGet is written back as an error response
 * instead of being propagated.
 */
package com.privitra.http.handler;

import com.privitra.HttpException;
import com.privitra.http.HttpOutStream;
import com.privitra.http.RequestHeader;
import com.privitra.protocol.HttpHeader;
import com.privitra.protocol.ProtocolListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;

public abstract class AbstractGetHandler implements HttpHandlerInterface {

	public static final String ACTION = "action";
	public static final String ACTION_DELETE = "delete";
	public static final String ACTION_UPDATE = "update";
	public static final String ACTION_ADD = "add";
	public static final String ACTION_LIST = "list";

	protected HttpHeader header;
	protected ProtocolListener listener;
	protected String clientIp;
	protected boolean isSSL;

	@Override
	public void setSSL(boolean isSSL) {
		this.isSSL = isSSL;
	}

	protected void sendText(String txt) {
	}

	@Override
	public void setRootDir(Path rootDir) {
	}

	@Override
	public boolean process(InputStream in, OutputStream out) {
		HttpOutStream hout = new HttpOutStream(out);
		try {
			// setHeader or setRequestHeader must have run first, because header is dereferenced
			// here.
			doGet(new HttpRequest(this.header.getPath()), new HttpResponse(hout));
		} catch (HttpException e) {
			HttpResponse.writeError(hout, e);
		}
		return true;
	}

	protected abstract void doGet(HttpRequest request, HttpResponse response) throws HttpException;

	public void setRequestHeader(RequestHeader header) {
		this.header = header;
	}

	@Override
	public void setHeader(HttpHeader header) {
		this.header = header;
		this.clientIp = header.getSourceIp();
	}

	@Override
	public void setProtocolListener(ProtocolListener listener) {
		this.listener = listener;
	}

	public static boolean isFromLocal(String ip) {
		String tip = ip.trim();
		// The literal checks avoid a lookup for common loopback forms. Any other string goes to
		// InetAddress.getByName, which may resolve host names, and a name that cannot be resolved
		// counts as not local.
		if (tip.startsWith("0:0:0:0:0:0:0") || "127.0.0.1".equals(tip)) {
			return true;
		}
		try {
			return InetAddress.getByName(tip).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}
}
