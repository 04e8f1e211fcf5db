/*
 * Writes a hand-built HTTP/1.1 chunked response directly to the stream. It sends 50 script chunks
 * about 100 ms apart, roughly five seconds in all, and the fortieth chunk clears the page body. A
 * zero-size chunk ends the stream. IOExceptions are only printed, so a dropped client ends the
 * loop without an error response.
 */
package com.privitra.http.handler;

import com.privitra.HttpHandlerException;
import com.privitra.http.HttpOutStream;

import java.io.IOException;

public class ChunkHandler extends AbstractGetHandler {

	@Override
	protected void doGet(HttpRequest request, HttpResponse response) throws HttpHandlerException {

		HttpOutStream outputStream = response.getOuputStream();

		try {
			outputStream.writeln("HTTP/1.1 200 OK");
			outputStream.writeln("Content-Type: text/html; charset=UTF-8");
			outputStream.writeln("Transfer-Encoding: chunked");
			outputStream.writeln("Cache-Control: no-cache");
			outputStream.writeln("Access-Control-Allow-Origin: *");
			outputStream.writeln("Connection: keep-alive");
			outputStream.writeln();
			writeString("<html><body>", outputStream);
			for (int i = 0; i < 50; i++) {
				if (i == 40) {
					writeString("<script>document.body.innerHTML=''</script>", outputStream);
				} else {
					writeString("<script>console.log(" + i + ")</script>", outputStream);
				}

				try {
					// An interrupt is only printed; the loop keeps going and sends every chunk.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			writeString("</body></html>", outputStream);
			writeEnd(outputStream);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The "0" line plus a blank line form the terminating zero-size chunk required by chunked
	 * encoding.
	 */
	private static final void writeEnd(HttpOutStream outputStream) throws IOException {
		outputStream.writeln("0");
		outputStream.writeln();
		outputStream.flush();
	}

	/**
	 * The chunk size is the hex of the char count, for example "<html><body>" becomes "c". This
	 * equals the byte count only for single-byte characters, which holds for every string sent
	 * here. Empty strings throw because a zero-size chunk would end the stream early.
	 */
	private static final void writeString(String string, HttpOutStream outputStream) throws IOException {
		int length = string.length();
		if (length == 0)
			throw new IOException("length:0");
		outputStream.writeln(Integer.toHexString(length));
		outputStream.writeln(string);
		outputStream.flush();
	}
}
