package com.privitra.http.handler;

import com.privitra.HttpHandlerException;
import com.privitra.http.HttpOutStream;

import java.io.IOException;

public class ChunkHandler extends AbstractGetHandler {

	@Override
	protected void doGet(HttpRequest request, HttpResponse response) throws HttpHandlerException {

		HttpOutStream ouputStream = response.getOuputStream();

		try {
			ouputStream.writeln("HTTP/1.1 200 OK");
			ouputStream.writeln("Content-Type: text/html; charset=UTF-8");
			ouputStream.writeln("Transfer-Encoding: chunked");
			ouputStream.writeln("Cache-Control: no-cache");
			ouputStream.writeln("Access-Control-Allow-Origin: *");
			ouputStream.writeln("Connection: keep-alive");
			ouputStream.writeln();
			writeString("<html><body>", ouputStream);
			for (int i = 0; i < 50; i++) {
				if (i == 40) {
					writeString("<script>document.body.innerHTML=''</script>", ouputStream);
				} else {
					writeString("<script>console.log(" + i + ")</script>", ouputStream);
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			writeString("</body></html>", ouputStream);
			writeEnd(ouputStream);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private static final void writeEnd(HttpOutStream ouputStream) throws IOException {
		ouputStream.writeln("0");
		ouputStream.writeln();
		ouputStream.flush();
	}

	private static final void writeString(String string, HttpOutStream ouputStream) throws IOException {
		int length = string.length();
		if (length == 0)
			throw new IOException("length:0");
		ouputStream.writeln(Integer.toHexString(length));
		ouputStream.writeln(string);
		ouputStream.flush();
	}
}
