/*
 * Answers with a plain-text HTTP reply for the session named in the query. process finds the
 * session handler, waits on the session's copy lock for clipboard data, and writes the status, the
 * headers and either the encoded clipboard or a placeholder. A missing session, or one that is not
 * an AbstractSessionHandler, gets 404 with an empty body.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.http.HttpOutStream;
import com.privitra.http.HttpTool;
import com.privitra.http.RequestHeader;
import com.privitra.http.handler.HttpHandlerInterface;
import com.privitra.http.handler.HttpResponse;
import com.privitra.socket.ProtocolListener;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.HandlerInterface;

import java.io.IOException;

/**
 * Returns the pending clipboard content of a session
 * 
 * 
 */
public class SessionStatusHandler implements HttpHandlerInterface {
	@Override
	public final void process(final String uri, final HttpOutStream outStream) {
		// The id runs from the first '=' to the first '&' or the end; /status?id=ab&x=1 gives ab.
		final int end = uri.indexOf('&');
		final String sessionId = uri.substring(uri.indexOf('=') + 1,
				end < 0 ? uri.length() : end);
		final ClientManager clientManager = ClientManager.getInstance();
		final HandlerInterface handle = clientManager.getHandler(sessionId);
		final int status;
		if (handle == null || !(handle instanceof AbstractSessionHandler)) {
			status = 404;
		} else {
			status = 200;
		}

		try {
			outStream.writeText("HTTP/1.1 ");
			String status2="";
	
			final Config config=Config.getInstance();
			final int copyTimeout=config.getCopyTimeout();

			if (status == 200) { // read status2
				ProtocolSession ps=((AbstractSessionHandler) handle).getProtocolSession();				

				// wait counts nominal 800 ms steps, not elapsed time, so an early notify still
				// adds 800; with copyTimeout 5000 there are at most seven waits.
				int wait=0;
				ClipboardData transformer;
			
				synchronized (ps.copyLock) {
					while(wait<copyTimeout){
						if(ps.clipboard!=null &&
								(transformer=ps.clipboard).data!=null && transformer.data.length()>0){
							status2=ps.clipboard.encode();
							break;
						}
						
						// After three waits wait is 2400, so if no copy is pending by then the
						// placeholder is sent instead of waiting for the timeout.
						if(wait>2000 && !ps.copyPending){//nothing pending after 2s
							status2="text/plain;\u200c"; 
							break;
						}

						try{
							wait+=800;
							ps.copyLock.wait(800);
						}catch(InterruptedException ex){}
					}
				}
				
				// The pending flag is cleared after every 200 reply, whether data arrived or not.
				ps.copyPending=false;
			}

			if (status == 404)
				outStream.writeLine("404 "+StaticResponse.statusTexts.get(404));
			else
				outStream.writeLine("200 "+StaticResponse.statusTexts.get(200));
			outStream.writeLine("Access-Control-Allow-Origin: *");
			outStream.writeLine("Last-Modified: " + HttpTool.formatTime(System.currentTimeMillis()));
			outStream.writeLine("Content-Type: text/plain; charset=UTF-8");
			outStream.writeLine("Cache-Control: no-cache, must-revalidate");

			// Content-Length counts the UTF-8 bytes, not the characters of the text.
			final byte[] content=status2.getBytes("UTF-8");
			outStream.writeLine("Content-Length: " + content.length);
			outStream.writeLine("Connection: close");
			outStream.write(HttpOutStream.CRLF);
			outStream.write(content);
		} catch (IOException ex) {
			HttpResponse.writeError(outStream, ex);
		}
	}

	@Override
	public void setClientIP(String ip) {
		
	}

	@Override
	public void setRequestHeader(RequestHeader requestHeader) {
		
	}

    @Override
    public void setProtocolListener(ProtocolListener listener) {
        
    }

}
