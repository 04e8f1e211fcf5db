/*
 * Base for GET handlers. The caller first stores the request header through setHeader, which also
 * takes the client address from it. Then process wraps the raw output, builds an HttpRequest from
 * the header's path and an HttpResponse over the same stream, and hands both to the subclass's
 * doGet. An HttpHandlerException from doGet is answered with a 500 plain-text reply through
 * HttpResponse.writeError.
 */
package com.privitra.http.handler;

import com.privitra.HttpHandlerException;
import com.privitra.http.HttpOutStream;
import com.privitra.http.RequestHeader;
import com.privitra.protocol.HttpHeader;
import com.privitra.protocol.ProtocolListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 *  GET Handler
 * 
 */
public abstract class AbstractGetHandler implements HttpHandlerInterface {
	public static final String ACTION="action";
	public static final String ACTION_DELETE = "delete";
	public static final String ACTION_UPDATE = "update";
	public static final String ACTION_ADD = "add";
	public static final String ACTION_LIST = "list";
	protected HttpHeader header;
	protected String clientIp;
	
	protected ProtocolListener listener;
	protected boolean isSSL;

	@Override
	public void setSSL(boolean isSSL) {
		this.isSSL = isSSL;
	}

	@Override
	public boolean process(InputStream in, OutputStream out) {
		HttpOutStream output=new HttpOutStream(out);
		try{	
			doGet(new HttpRequest(header.getPath()), new HttpResponse(output));
		}catch(HttpHandlerException e){
			HttpResponse.writeError(output, e);
		}
		// Returns true whenever doGet returns or throws HttpHandlerException, so the caller goes
		// on to the next request.
		return true;
	}
	@Override
	public void setHeader(HttpHeader head) {
		this.header = head;
		this.clientIp=head.getSourceIp();
	}
	
	protected void sendText(String text){
		
	}

	protected abstract void doGet(HttpRequest req, HttpResponse resp) throws HttpHandlerException;
	public void setRequestHeader(RequestHeader header) {
		// Unlike setHeader, this leaves clientIp as it is.
		this.header=header;
		
	}

	@Override
	public void setClientIP(String ip) {
		this.clientIp = ip;
	}
	
	@Override
	public void setProtocolListener(ProtocolListener listener){
		this.listener=listener;
	}

	public static boolean isFromLocal(String ip){
		ip=ip.trim();
		// The literal checks answer two common loopback forms without a lookup. Anything else,
		// such as "::1" or a host name, goes through InetAddress, and a name that cannot be
		// resolved counts as not local.
		if (ip.startsWith("0:0:0:0:0:0:0") || "127.0.0.1".equals(ip)){
			return true;
		}
		
		try {
	      return InetAddress.getByName(ip).isLoopbackAddress();
      } catch (UnknownHostException e) {
      	return false;
      }
	}
}
