package com.privitra.http.handler;

import com.privitra.HttpHandlerException;
import com.privitra.http.HttpOutStream;
import com.privitra.http.Response;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StreamHandler extends AbstractGetHandler {
  private StreamOutputTask output;
  
  @Override
  protected void doGet(HttpRequest request, HttpResponse response) throws HttpHandlerException {
    HttpOutStream stream = response.getOuputStream();
  
    // send the response header with the requested stream mime type, then stream chunked data
    final String TYPE = request.getParameter("type");
    final String ID  = request.getParameter("session");
    if (TYPE == null || !isHeaderValue(TYPE)) {
      response.sendText("Invalid type", 400);
      return;
    }
    
    try {
      stream.write(Response.HTTP_OK_LN);
      stream.write(Response.CONTENT_TYPE);
      // write the content type
      stream.write(TYPE);
      stream.writeln();
      
      stream.write(Response.TRANSFER_ENCODING_CHUNKED);
      stream.write(Response.CACHE_CONTROL_LN);
      stream.write(Response.ACCESS_ORIGINON_LN);
      stream.write(Response.CONNECTION_COLSE_LN);
      stream.write(Response.ACCEPT_RANGE_LN);
      stream.writeln();
      
      //Hand off the stream to real stream 
      OutputStream out = stream.getOutput();
      BufferedOutputStream ebout;
      if (out instanceof BufferedOutputStream){
        ebout = (BufferedOutputStream)out;
      } else {
        ebout = new BufferedOutputStream(out);
      }
      output = new StreamOutputTask(ebout);
      output.setId(ID);
      output.run();
      
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  private static boolean isHeaderValue(String value) {
    for (int i = 0, length = value.length(); i < length; i++) {
      char c = value.charAt(i);
      if ((c < 0x20 && c != '\t') || c == 0x7f) {
        return false;
      }
    }
    return true;
  }
  
  private static final void writeEnd(HttpOutStream stream)
      throws IOException {
    stream.writeln("0");
    stream.writeln();
    stream.flush();
  }
  
  private static final void writeString(String text, HttpOutStream hstream)
      throws IOException {
    int length = text.length();
    if (length == 0) {
      throw new IOException("length:0");
    }
    hstream.writeln(Integer.toHexString(length));
    hstream.writeln(text);
    hstream.flush();
  }

}
