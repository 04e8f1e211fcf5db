package com.privitra.http.handler;

public class StreamType {
  private long length;
  private String fileName;
  private String[] files;
  private long totalLength;
  
  public long getLength() {
    return length;
  }
  
  public long getTotalLength() {
    return totalLength;
  }
  
  public String getFileName() {
    return fileName;
  }
  
  public String[] getInnerFileNames() {
    return files;
  }
 
  public StreamType(String fileName, long length) {
    this(fileName, length, null, 0L);
  }
  
  public StreamType(String fileName, long length, String[] files, long totalLength) {
    this.fileName = fileName;
    this.length = length;
    this.files = files;
    this.totalLength = totalLength;
  }
  
}
