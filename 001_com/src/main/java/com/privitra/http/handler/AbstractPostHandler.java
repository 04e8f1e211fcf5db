/*
 * Reads a form-encoded POST body and passes it as a string to the subclass's doPost. Any handler
 * or encoding error from doPost is written as an error response. The header must be set through
 * setHeader or setRequestHeader before process runs, because process reads Content-Length and
 * Content-Type from it. setHeader also records the client IP for subclasses, and the SSL flag and
 * protocol listener are kept in protected fields for them.
 */
package com.privitra.http.handler;

import com.privitra.http.HttpOutStream;
import com.privitra.http.RequestHeader;
import com.privitra.protocol.HttpHeader;
import com.privitra.protocol.ProtocolListener;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractPostHandler implements HttpHandlerInterface {

	/**
	 * Upper bound on Content-Length: 5 × 1024 × 1024 = 5,242,880 bytes. A larger or non-positive
	 * length is rejected before any buffer is allocated.
	 */
	private static final int MAX_POST_SIZE = 5 * 1024 * 1024;
	public static final String ACTION = "action";
	public static final String ACTION_DELETE = "delete";
	public static final String ACTION_UPDATE = "update";
	public static final String ACTION_ADD = "add";
	public static final String ACTION_LIST = "list";

	protected String clientIp;

	protected HttpHeader header;
	
	protected ProtocolListener listener;

	private static Logger logger = Logger.getLogger(AbstractPostHandler.class.getName());
	protected boolean isSSL;

	@Override
	public void setSSL(boolean ssl) {
		this.isSSL = ssl;
	}

	@Override
	public void setRootDir(Path webRootDir) {

	}

	@Override
	public boolean process(InputStream inputStream, OutputStream outputStream) throws IOException {
		String len = header.getHeader("Content-Length");
		if (len == null) {
			throw new IOException("HEADER_CONTENT_LENGTH is 0 for POST");
		}
		int size = NumberUtil.parseInt(len);
		if (size <= 0 || size > MAX_POST_SIZE) {
			throw new IOException("Unaccepted content length:" + size);
		}
		byte[] buf = new byte[size];
		// The declared number of bytes is read before Content-Type is checked.
		StreamReader.readFully(inputStream, buf, 0, buf.length);
		String ct = header.getHeader("Content-Type");
		// Only the media type before any ';' is compared, trimmed and lowercased, so
		// "Application/X-WWW-Form-Urlencoded; charset=UTF-8" is accepted.
		if (ct == null || !"application/x-www-form-urlencoded".equals(ct.split(";")[0].trim().toLowerCase())) {
			throw new IOException("Not application/x-www-form-urlencoded");
		}
		// Decoded with the platform default charset; doPost receives the text still URL-encoded.
		String body = new String(buf);
		logger.log(Level.FINE, "Post body: " + body);

		HttpOutStream os = new HttpOutStream(outputStream);
		try {
			this.doPost(this.header, body, new HttpResponse(os));
		} catch (HttpHandlerException e) {
			HttpResponse.writeError(os, e);
		} catch (UnsupportedEncodingException e) {
			HttpResponse.writeError(os, e);
		}

		// Returns true whether doPost succeeded or an error response was written.
		return true;
	}

	@Override
	public void setHeader(HttpHeader header) {
		this.header = header;
		this.clientIp = header.getSourceIp();
	}

	protected abstract void doPost(HttpHeader header, String body, HttpResponse res)
			throws HttpHandlerException, UnsupportedEncodingException;

	/**
	 * Unlike setHeader, this leaves clientIp unchanged.
	 */
	public void setRequestHeader(RequestHeader header) {
		this.header = header;
	}
	
	@Override
	public void setProtocolListener(ProtocolListener l) {
		this.listener = l;
	}
}
