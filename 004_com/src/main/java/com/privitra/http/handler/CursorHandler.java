/*
 * Serves a cached cursor image. Its numeric id is the first query item of the request path, and
 * the handler waits briefly for the image to appear in Cache.
 */
package com.privitra.http.handler;

import com.privitra.HttpHandlerException;
import com.privitra.http.Response;
import com.privitra.tools.NumberUtil;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Cursor Handler
 *
 *
 */
public class CursorHandler extends AbstractGetHandler {

	private static Logger logger = Logger
			.getLogger(CursorHandler.class.getName());

	/**
	 * Return cursor images which were saved in cache
	 */
	@Override
	protected void doGet(HttpRequest request, HttpResponse response)
			throws HttpHandlerException {
		String path = request.getPath();
		int id = 0;
		byte[] data = null;
		// For /cursor?12&x=1, index points just past ? and next at &, so "12" is parsed. With no &
		// the id runs to the end of the path.
		int index = path.indexOf('?') + 1;
		int next = path.indexOf('&', index);
		if (next < 0) {
			next = path.length();
		}
		try {
			id = NumberUtil.parseInt(path.substring(index, next));
			// Makes up to 10 lookups 100 ms apart, about one second in all; an interrupt only cuts
			// one wait short.
			int retries = 10;
			for (int i = 0; i < retries; i++) {
				data = Cache.getCursor(id);
				if (data != null) {
					break;
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
		} catch (NumberFormatException e) {
		}
		// A bad id or a cache miss is only logged; data stays null and is still handed to
		// Response.toStream.
		if (data == null) {
			logger.warning("cursor not found:" + id);
		}
		try {
			Response.toStream(data, response.getOuputStream(), false, header,
					false);
		} catch (IOException e) {
			throw new HttpHandlerException(e.getMessage());
		}
	}

}
