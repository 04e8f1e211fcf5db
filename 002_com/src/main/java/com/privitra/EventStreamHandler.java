/*
 * Sends a test server-sent event stream by writing the raw HTTP status line and headers straight
 * to the output stream. It then writes 2048 bytes of padding followed by ten numbered data lines,
 * half a second apart, which takes about five seconds in all.
 */
package com.privitra;

import com.privitra.http.HttpOutStream;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;

import java.io.IOException;
import java.util.Arrays;

/**
 * Test handler that sends a short server-sent event stream.
 *
 */
public class EventStreamHandler extends AbstractGetHandler {

	@Override
	public void doGet(HttpRequest httpReq, HttpResponse httpResp) throws HttpHandlerException {
		HttpOutStream hos = httpResp.getOuputStream();
		
		try {
			// The response object's send helpers are skipped. The status line and headers are
			// written by hand, so nothing else may write headers for this response.
			hos.writeln("HTTP/1.1 200 OK");
			hos.writeln("Content-Type: text/event-stream");
			hos.writeln("Cache-Control: no-cache");
			hos.writeln("Access-Control-Allow-Origin: *");
			hos.writeln("Connection: keep-alive");
			hos.writeln();
			
			// padding written before the events
			byte[] padding = new byte[2048];
			Arrays.fill(padding, (byte)'2');
			hos.write(padding);
			
			// An interrupt only prints a stack trace, and the loop still sends all ten events.
			// With i = 3, the line is "data: 3from spark".
			for (int i = 0; i < 10; i ++) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				hos.writeln("data: " + i + "from spark\n");
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
