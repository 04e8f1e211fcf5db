/*
 * Answers a GET by writing its own HTTP/1.1 200 status line and event-stream headers, then a
 * 2048-byte block filled with the character '2', then ten numbered data lines about half a second
 * apart.
 */
package com.privitra;

import com.privitra.http.HttpOutStream;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;

import java.io.IOException;
import java.util.Arrays;

/**
 * Pushes a short series of test server-sent events to the browser.
 */
public class EventStreamHandler extends AbstractGetHandler {

	@Override
	public void doGet(HttpRequest request, HttpResponse response) throws HttpHandlerException {
		// test
		HttpOutStream os = response.getOuputStream();
		try {
			os.writeln("HTTP/1.1 200 OK");
			os.writeln("Content-Type: text/event-stream");
			os.writeln("Cache-Control: no-cache");
			os.writeln("Access-Control-Allow-Origin: *");
			os.writeln("Connection: keep-alive");
			// The empty line ends the header block, so everything after it is body.
			os.writeln();
			
			byte[] data = new byte[2048];
			Arrays.fill(data, (byte)'2');
			os.write(data);
			for (int i = 0; i < 10; i++) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// An interrupt is only printed and the loop goes on, so all ten lines are
					// still written.
					e.printStackTrace();
				}
				os.writeln("data: " + i + "from spark" + "\n");
			}
		} catch (IOException e1) {
			// A write failure is only printed, so doGet returns normally and raises no
			// HttpHandlerException.
			e1.printStackTrace();
		}
	}
}
