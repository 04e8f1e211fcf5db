/*
 * Handles a form POST. It reads exactly Content-Length bytes from the request and requires the
 * form-urlencoded content type. It then passes the body as a string to the subclass's doPost,
 * wrapping the output in an HttpOutStream for the response. setHeader or setRequestHeader must run
 * first, because process reads header. HttpHandlerException and UnsupportedEncodingException from
 * doPost become error responses, while the IOExceptions thrown here propagate to the caller.
 */
package com.privitra.http.handler;

import com.privitra.http.HttpOutStream;
import com.privitra.http.RequestHeader;
import com.privitra.protocol.HttpHeader;
import com.privitra.protocol.ProtocolListener;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.StreamReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractPostHandler implements HttpHandlerInterface 
{
	public static final String ACTION = "action";
	public static final String ACTION_DELETE = "delete";
	public static final String ACTION_UPDATE = "update";
	public static final String ACTION_ADD = "add";
	public static final String ACTION_LIST = "list";
	
	protected String clientIp;
	protected ProtocolListener listener;
	protected HttpHeader header;
	protected boolean isSSL;
	
	private static final Logger logger = Logger.getLogger(AbstractPostHandler.class.getName());
	
	public void setSSL(boolean isSSL) {
		this.isSSL = isSSL;
	}

	/**
	 * Deliberately empty; POST handlers here need no root directory.
	 */
	public void setRootDir(Path rootDir) {
		
	}
	
	public boolean process(InputStream inputStream,OutputStream outputStream) throws IOException    
	{     
		String contentLengthString = header.getHeader("Content-Length");   
	
		if(contentLengthString != null)
		{
		
			int contentLength = NumberUtil.parseInt(contentLengthString);
			// Zero and negative lengths are rejected before any read, so readBody always gets a
			// positive count.
			if(contentLength<=0)
			{
				throw new IOException("Unaccepted content length:"+contentLength);
			}
			byte[] bytes = readBody(inputStream, contentLength);
			
			String contentType = header.getHeader("Content-Type");
			
			// Only the media type before ';' is compared, trimmed and lower-cased. For example,
			// "Application/X-WWW-Form-Urlencoded; charset=UTF-8" passes. The body has already been
			// consumed by the time this check runs.
			if(contentType == null || !"application/x-www-form-urlencoded".equals(contentType.split(";")[0].trim().toLowerCase()))
			{
				throw new IOException("Not application/x-www-form-urlencoded");
			}
			
			// Decodes with the platform default charset; no charset parameter from the header is
			// applied.
			String parameters = new String(bytes);
			
			logger.log(Level.FINE,"Post body: "+parameters);        
			
			HttpOutStream outputStreamCopy = new HttpOutStream(outputStream);
			
			try 
			{
				doPost(header, parameters, new HttpResponse(outputStreamCopy));
			} 
			catch (HttpHandlerException e) 
			{				
				HttpResponse.writeError(outputStreamCopy, e);
			} catch (UnsupportedEncodingException e) {				
				HttpResponse.writeError(outputStreamCopy, e);
			}
			
			return true;
		}
		
		// Reached only when the Content-Length header is absent.
		throw new IOException("HEADER_CONTENT_LENGTH is 0 for POST");
	}

	/**
	 * Reads the body in chunks of at most 8192 bytes. For example, a length of 20000 is read as
	 * 8192, 8192 and 3616. The buffer is sized to min(length, 8192), so a 100-byte body allocates
	 * only 100.
	 */
	private static byte[] readBody(InputStream inputStream, int contentLength) throws IOException {
		byte[] chunk = new byte[Math.min(contentLength, 8192)];
		ByteArrayOutputStream body = new ByteArrayOutputStream(chunk.length);
		int remaining = contentLength;
		while (remaining > 0) {
			int count = Math.min(chunk.length, remaining);
			StreamReader.readFully(inputStream, chunk, 0, count);
			body.write(chunk, 0, count);
			remaining -= count;
		}
		return body.toByteArray();
	}

	/**
	 * Also records the client IP. setRequestHeader does not update clientIp, so it keeps any
	 * earlier value.
	 */
	public void setHeader(HttpHeader header) {
		this.header = header;
		this.clientIp = header.getSourceIp();
	}

	protected abstract void doPost(HttpHeader header2, String parameters, HttpResponse response) throws HttpHandlerException, UnsupportedEncodingException;

	public void setRequestHeader(RequestHeader requestHeader) {
		this.header = requestHeader;		
	}

	public void setProtocolListener(ProtocolListener listener) {
		this.listener = listener;		

	}
}
