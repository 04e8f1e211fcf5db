/*
 * Streams a test HTML page with chunked transfer encoding. It writes the status line and headers
 * itself, then sends 50 script chunks 100 ms apart, about five seconds in all. The chunk at i ==
 * 40 clears the page body, and the stream ends with the zero-size chunk.
 */
package com.privitra;

import com.privitra.http.HttpOutStream;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;

import java.io.IOException;

public class ConsoleLogStreamHandler extends AbstractGetHandler {

	@Override
	public void doGet(HttpRequest req, HttpResponse resp)
			throws HttpHandlerException {
		HttpOutStream out = resp.getOuputStream();
		try {
			out.writeln("HTTP/1.1 200 OK");
			out.writeln("Content-Type: text/html; charset=UTF-8");
			out.writeln("Transfer-Encoding: chunked");
			out.writeln("Cache-Control: no-cache");
			out.writeln("Access-Control-Allow-Origin: *");
			out.writeln("Connection: keep-alive");
			out.writeln();
			writeChunk("<html><body>", out);
			
			for(int i=0; i<50; i++){
				if(i==40){
					writeChunk("<script>document.body.innerHTML=''</script>", out);
				}else{
					writeChunk("<script>console.log("+i+")</script>", out);
				}

				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			writeChunk("</body></html>", out);
			// The zero-size chunk and the blank line after it end the chunked body.
			out.writeln("0");
			out.writeln();
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
	}
	
	/**
	 * Writes one chunk as a hex size line followed by a data line, so "<html><body>" (12 chars)
	 * gets the size "c". An empty string throws, because a zero size would end the stream.
	 */
	private static final void writeChunk(String s, HttpOutStream out) throws IOException{
		int len=s.length();
		if(len==0){
			throw new IOException("length:0");
		}
		out.writeln(Integer.toHexString(len));
		out.writeln(s);
		out.flush();
	}
}
