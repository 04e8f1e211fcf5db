/*
 * Answers a GET with a chunked HTML page streamed over about five seconds. doGet writes the status
 * line and headers itself, then sends fifty script chunks 100 ms apart, and writeChunk frames each
 * one with its hex size.
 */
package com.privitra;

import com.privitra.http.HttpOutStream;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;

import java.io.IOException;

/**
 * Streams a chunked HTML page of console.log scripts and clears
 * document.body.innerHTML at the 40th chunk.
 * 
 */
public class ConsoleStreamHandler extends AbstractGetHandler {
    @Override
    protected void doGet(HttpRequest request, HttpResponse response) throws HttpHandlerException {
        final HttpOutStream out = response.getOuputStream();
        try {
            out.writeln("HTTP/1.1 200 OK");
            out.writeln("Content-Type: text/html; charset=UTF-8");
            out.writeln("Transfer-Encoding: chunked");
            out.writeln("Cache-Control: no-cache");
            out.writeln("Access-Control-Allow-Origin: *");
            out.writeln("Connection: keep-alive");

            out.write(HttpOutStream.EOL);
            writeChunk("<html><body>", out);
            
            // Fifty iterations with a 100 ms sleep each take about five seconds; at index 40 the
            // chunk clears the page instead of logging.
            for (int i = 0; i < 50; i++) {

                
                if(i==40){
                    writeChunk("<script>document.body.innerHTML=''</script>", out);

                }else{
                    writeChunk("<script>console.log(" + i + ")</script>", out);
                }
                
                
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            writeChunk("</body></html>", out);

            // A zero-size chunk followed by an empty line ends the chunked body.
            out.writeln("0");
            out.write(HttpOutStream.EOL);
            out.flush();

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private final static void writeChunk(String trunk, HttpOutStream out) throws IOException {
        // The size counts UTF-16 chars, which equals the byte count for the ASCII text sent here;
        // for example, the 12 chars of <html><body> give c.
        int len = trunk.length();
        // A zero size would mark the end of the body, so empty chunks are refused.
        if (len == 0)
            throw new IOException("length:" + len);
        out.writeln(Integer.toHexString(len));
        out.writeln(trunk);
        out.flush();
    }

}
