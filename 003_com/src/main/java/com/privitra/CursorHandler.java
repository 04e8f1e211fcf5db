/*
 * Serves image bytes from the shared cursor cache, keyed by the number after the '?' in the
 * request path, retrying briefly before answering.
 */
package com.privitra;

import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

public class CursorHandler extends AbstractGetHandler{
	private static Logger logger=Logger.getLogger(CursorHandler.class.getName());

	@Override
	protected void doGet(HttpRequest request, HttpResponse response) throws HttpHandlerException {

		byte[] imageData=null;
		final String uri=request.path;
		int i;
		int serialNumber=0;
		i=uri.indexOf('?');
		// Without a '?' indexOf gives -1 and the whole path is parsed, so parsing fails and
		// serialNumber stays 0; for /c?17 the key is 17.
		String number=uri.substring(i+1);
		
		try{
			serialNumber=Integer.parseInt(number);

			final Map<Integer, byte[]> cursors=CursorImageCache.cache;
			
			//try few times
			for(int j=0;j<5;j++){
				// Up to five lookups with 20 ms sleeps give another thread about 100 ms to store
				// the image.
				if((imageData=cursors.get(serialNumber))!=null)
					break;
				
				try{
					Thread.sleep(20);
				}catch(InterruptedException ex){
				}
			}
			
		}catch(NumberFormatException ex){
		}			
		
		if(imageData==null){
			logger.warning("cursor not found:"+serialNumber);
		}
		
		try {
			StaticResponse.writeBytesResponse(imageData, response.getOuputStream(), header);
		} catch (IOException ex) {
			throw new HttpHandlerException(ex.getMessage());
		}
	}
}
