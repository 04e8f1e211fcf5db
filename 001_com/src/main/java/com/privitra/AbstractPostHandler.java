/*
 * Reads a form-encoded POST body and passes it as text to a subclass's handlePost. setHeader must
 * run before process, because process reads Content-Length and Content-Type from the stored
 * header, and setHeader also records the source address for subclasses. process rejects a missing
 * or out-of-range length, reads exactly that many bytes and checks the media type. It then wraps
 * the output stream so that handler and encoding exceptions become error responses.
 */
package com.privitra;

import com.privitra.http.HttpOutStream;
import com.privitra.http.handler.HttpHandlerInterface;
import com.privitra.http.handler.HttpResponse;
import com.privitra.protocol.HttpHeader;
import com.privitra.protocol.ProtocolListener;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractPostHandler implements HttpHandlerInterface {
	protected String sourceIp;
	protected boolean ssl;
	private HttpHeader header;

	@SuppressWarnings("unused")
	private ProtocolListener listener;

	private static Logger logger = Logger.getLogger(AbstractPostHandler.class.getName());

	@Override
	public boolean process(InputStream inputStream, OutputStream outputStream)
			throws IOException {

		String lenStr = header.getHeader("Content-Length");
		if (lenStr == null) {
			throw new IOException("HEADER_CONTENT_LENGTH is 0 for POST");
		}

		int len = NumberUtil.parseInt(lenStr);
		
		// Bodies of 1 to 5020 bytes are accepted, so a length of 0, a negative value or 5021
		// throws before any body byte is read.
		if (len > 5020 || len <= 0) {
			throw new IOException("Unaccepted content length:" + len);
		}
		byte[] content = new byte[len];
		// The body is consumed before the Content-Type check, so a request with the wrong type
		// still has its body read from the stream.
		StreamReader.readFully(inputStream, content, 0, content.length);
		String cType = header.getHeader("Content-Type");
		
		// Only the part before the first ';' is compared, trimmed and lower-cased, so
		// "Application/X-WWW-Form-Urlencoded; charset=UTF-8" passes.
		if (cType == null || !"application/x-www-form-urlencoded".equals(cType.split(";")[0].trim().toLowerCase())) {
			throw new IOException("Not application/x-www-form-urlencoded");
		}
		
		// The String(byte[]) constructor decodes with the platform default charset.
		String str =new String(content);		
		logger.log(Level.FINE, "Post body: "+str);
		HttpOutStream httpOutStream = new HttpOutStream(outputStream);
		try {
			handlePost( str, new HttpResponse(httpOutStream));
		} catch (HttpHandlerException e) {
			HttpResponse.writeError(httpOutStream, e);

		} catch (UnsupportedEncodingException e) {			
			HttpResponse.writeError(httpOutStream, e);
		}
		
		// Returns true even when an error response was written.
		return true;
	}

	@Override
	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	@Override
	public void setHeader(HttpHeader header) {
		this.header = header;
		sourceIp = header.getSourceIp();
	}

	/**
	 * 
	 * @param queryString
	 *            value to be formatted:param1=value1&param2=value2
	 * @throws HttpHandlerException
	 * @throws UnsupportedEncodingException
	 */
	protected abstract void handlePost(String queryString,
			HttpResponse httpResponse) throws HttpHandlerException,
			UnsupportedEncodingException;

	@Override
	public void setProtocolListener(ProtocolListener listener) {
		this.listener = listener;
	}
}
