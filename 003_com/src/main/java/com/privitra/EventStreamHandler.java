/*
 * Writes a server-sent event stream by hand. It sends the status line and headers, then a block of
 * filler bytes, then ten data lines at half-second intervals. The request thread is held for about
 * five seconds.
 */
package com.privitra;

import com.privitra.http.HttpOutStream;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;

import java.io.IOException;
import java.util.Arrays;

public class EventStreamHandler extends AbstractGetHandler {

  @Override
  protected void doGet(HttpRequest request, HttpResponse response)
      throws HttpHandlerException {
    HttpOutStream out = response.getOuputStream();
    try {
      out.writeLine("HTTP/1.1 200 OK");
      out.writeLine("Content-Type: text/event-stream");
      out.writeLine("Cache-Control: no-cache");
      out.writeLine("Access-Control-Allow-Origin: *");
      out.writeLine("Connection: keep-alive");
      out.write(HttpOutStream.CRLF);

      // This is 2048 bytes of the character '2', written straight after the blank line that ends
      // the headers.
      byte[] buffer = new byte[2048];
      Arrays.fill(buffer, (byte)'2');
      out.write(buffer);
      
      for(int i = 0; i < 10; i++) {
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          // An interrupt is only printed, so the loop goes on to the next event.
          e.printStackTrace();
        }
        // No space separates the counter from the text, so the fourth event reads "data: 3from
        // spark".
        out.writeLine("data: " + i + "from spark\n");
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
