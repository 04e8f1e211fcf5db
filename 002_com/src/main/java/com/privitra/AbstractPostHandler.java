/*
 * Base for handlers that take a form-encoded POST body. The header, set through setHeader before
 * process runs, supplies Content-Length and Content-Type. process reads that many body bytes,
 * checks the media type and hands the body text to the subclass's handlePostBody, along with a
 * response bound to the output stream. Exceptions from the subclass become error responses instead
 * of propagating.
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
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("unused")
public abstract class AbstractPostHandler implements HttpHandlerInterface {

    private static Logger logger = Logger.getLogger(AbstractPostHandler.class.getName());
    /**
     * Must be set through setHeader before process is called, because process reads both request
     * headers from it.
     */
    private HttpHeader header;
    private ProtocolListener listener;
    protected boolean ssl;
    /**
     * Copied from the header in setHeader so subclasses can read the client address directly.
     */
    protected String sourceIp;
	@Override
	public void setSSL(boolean ssl) {
		this.ssl=ssl;
	}

	@Override
	public void setRootDir(Path rootDir) {
	}
	
    @Override
    public boolean process(InputStream is, OutputStream os) throws IOException {
        String str;
        if ((str = header.getHeader("Content-Length")) == null) {
            throw new IOException("HEADER_CONTENT_LENGTH is 0 for POST");
        }
        int contentLength;
        // Accepts only 1 to 5020 bytes, so a value of "6000" or "0" throws before any body byte is
        // read.
        if ((contentLength = NumberUtil.parseInt(str)) > 5020 || contentLength <= 0) {
            throw new IOException("Unaccepted content length:" + contentLength);
        }
        byte[] msgbytes = new byte[contentLength];
        StreamReader.readFully(is, msgbytes, 0, contentLength);
        String contentType = header.getHeader("Content-Type");
        if (contentType == null
                || !"application/x-www-form-urlencoded".equals(contentType.split(";", 2)[0].trim().toLowerCase())) {
            throw new IOException("Not application/x-www-form-urlencoded");
        }
        // Decodes the bytes with the platform default charset.
        String s = new String(msgbytes);
        // the body may carry credentials, so only its size is logged
        logger.log(Level.FINE, "Post body length: " + s.length());
        HttpOutStream httpOut = new HttpOutStream(os);
        try {
            handlePostBody(s, new HttpResponse(httpOut));
        } catch (HttpHandlerException ex) {
            HttpResponse.writeError(httpOut, ex);
        } catch (UnsupportedEncodingException ex) {
            HttpResponse.writeError(httpOut, ex);
        }
        // Returns true whether the subclass succeeded or an error response was written in its
        // place.
        return true;
    }

    @Override
    public void setHeader(HttpHeader header) {
        this.header = header;
        this.sourceIp=header.getSourceIp();
    }

    protected abstract void handlePostBody(String body, HttpResponse resp)
            throws HttpHandlerException, UnsupportedEncodingException;

    @Override
    public void setProtocolListener(ProtocolListener l) {
        this.listener = l;
    }


}
