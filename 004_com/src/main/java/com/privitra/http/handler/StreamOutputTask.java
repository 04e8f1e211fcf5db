package com.privitra.http.handler;

import com.privitra.dk;
import com.privitra.http.HttpOutStream;
import com.privitra.tools.StringUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;

public class StreamOutputTask extends dk{
  private String id;
  
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public StreamOutputTask(BufferedOutputStream output) {
    super(output);
  }
  
  @Override
  public void writeData(byte[] data) throws IOException{
    int length = data.length;
    if (length > 0) {
      output.write(StringUtil.toAsciiBytes(Integer.toHexString(length)));
      output.write(HttpOutStream.EOL);
      output.write(data);
      output.write(HttpOutStream.EOL);
    }
  }
}
