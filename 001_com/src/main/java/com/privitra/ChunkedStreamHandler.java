/*
 * Writes a chunked HTTP/1.1 response by hand straight to the output stream, streaming HTML script
 * chunks over roughly five seconds. The headers come first, then an opening chunk and 50 script
 * chunks 100 ms apart, with the body cleared at iteration 40. A closing chunk and the zero-length
 * terminator end the response. writeChunk flushes after each chunk so the client receives it as
 * soon as it is sent.
 */
package com.privitra;

import com.privitra.http.HttpOutStream;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;

import java.io.IOException;

public class ChunkedStreamHandler extends AbstractGetHandler {

	@Override
	public void doGet(HttpRequest request, HttpResponse response) throws HttpHandlerException {
		
		HttpOutStream outStream = response.getOuputStream();
		
		try {
			outStream.writeln("HTTP/1.1 200 OK");
			outStream.writeln("Content-Type: text/html; charset=UTF-8");
			outStream.writeln("Transfer-Encoding: chunked");
			outStream.writeln("Cache-Control: no-cache");
			outStream.writeln("Access-Control-Allow-Origin: *");
			outStream.writeln("Connection: keep-alive");
			outStream.writeln(); // End of headers

			// Send initial chunked content (<html><body>)
			String initialHtml = "<html><body>";
			writeChunk(initialHtml, outStream);
			
			// Iterations 0–39 and 41–49 log their index; iteration 40 sends a script that empties
			// the body instead.
			for (int i = 0; i < 50; i++) {
				if (i == 40) {
					// On the 40th iteration, clear the body
					String clearBodyScript = "<script>document.body.innerHTML=''</script>";
					writeChunk(clearBodyScript, outStream);
				} else {
					// Send JavaScript logging each iteration
					String jsLog = "<script>console.log(" + i + ")</script>";
					writeChunk(jsLog, outStream);
				}

				try {
					Thread.sleep(100); // Wait for 100 milliseconds
				} catch (InterruptedException ex) {
					// An interruption is only printed, and the loop carries on with the next
					// chunk.
					ex.printStackTrace();
				}
			}
			// Send closing body and html chunks
			writeChunk("</body></html>", outStream);

			// Finish the connection with a zero-length chunk
			outStream.writeln("0");
			outStream.writeln();
			outStream.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	private static final void  writeChunk(String data, HttpOutStream outStream) throws IOException {
		// The size counts characters and is written in hex, e.g. "<html><body>" has 12 characters
		// and is announced as "c".
		int length = data.length();
		// A zero-size chunk would be read as the terminating chunk, so empty data is refused.
		if (length == 0) {
			throw new IOException("length:0");
		}
		outStream.writeln(Integer.toHexString(length));
		outStream.writeln(data);
		outStream.flush();

	}

}
