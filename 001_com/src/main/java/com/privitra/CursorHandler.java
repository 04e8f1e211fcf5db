/*
 * Serves cursor image bytes from CursorCache by a numeric key in the query. The cache is polled up
 * to ten times 100 ms apart, about one second in all, because the entry may not be stored yet when
 * the request arrives.
 */
package com.privitra;

import com.privitra.http.Response;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.tools.NumberUtil;

import java.io.IOException;
import java.util.logging.Logger;

public class CursorHandler extends AbstractGetHandler {

	private static Logger logger = Logger.getLogger(CursorHandler.class.getName());

	@Override
	public void doGet(HttpRequest request,HttpResponse httpResponse) throws HttpHandlerException {
		String path = request.getPath();
		// The key is the raw text between '?' and the next '&' or the end, e.g. "/cursor?123&t=1"
		// gives 123. Without a '?', parsing starts at index 0.
		int idx0 = path.indexOf('?')+1;

		int idx1 = path.indexOf('&', idx0);
		if(idx1<0) {
			idx1 = path.length();
		}
		byte[] bytes = null;
		int keyId = 0;
		try {
			keyId = NumberUtil.parseInt(path.substring(idx0,idx1));
			for (int i = 0;i < 10; i++) {
				bytes = CursorCache.get(keyId);
				if (bytes != null) {
					break;
				} 
				try {

					Thread.sleep(100);
				} catch (InterruptedException ex) {
				}
			}
		}catch(NumberFormatException e){
		}
		if(bytes==null) {
			logger.warning("cursor not found:"+keyId);
		}
		try {
			Response.toStream(bytes, httpResponse.getOuputStream(), false, header,false);
		} catch (IOException e) {
			throw new HttpHandlerException(e.getMessage());
		}
	
	}
}
