/*
 * Writes event-stream headers by hand, then 2048 filler bytes, then ten numbered data events half
 * a second apart. That is about five seconds in all before the method returns.
 */
package com.privitra.http.handler;

import com.privitra.HttpHandlerException;
import com.privitra.http.HttpOutStream;

import java.io.IOException;
import java.util.Arrays;

/**
 * Event stream HTTP function
 * 
 *
 */
public class EventHandler extends AbstractGetHandler {

	@Override
	protected void doGet(HttpRequest request, HttpResponse response)
			throws HttpHandlerException {
		
		HttpOutStream out = response.getOuputStream();
	
		try {
			out.writeln("HTTP/1.1 200 OK");
			out.writeln("Content-Type: text/event-stream");
			out.writeln("Cache-Control: no-cache");
			out.writeln("Access-Control-Allow-Origin: *");
			out.writeln("Connection: keep-alive");
			out.writeln();
			byte[] bytes = new byte[2048];
			Arrays.fill(bytes, (byte)0x32);//'2'
			out.write(bytes);
			for (int index = 0; index < 10; index++) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The extra newline after each data line yields the blank line that ends one
				// event-stream event.
				out.writeln("data: " + index +"from spark" + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

}
