package com.privitra;

import com.privitra.http.HttpTool;
import com.privitra.tools.DataUtil;

public final class FileDescriptor
{

   /**
    * index
    */
   public int index;

   /**
    * file path
    */
   public String path;

   /**
    * raw name
    */
   public String rawName;

   /**
    * file size
    */
   public int size;

   /**
    * attributes
    */
   public int attributes;

   /**
    * flag
    */
   public int flags;

   /**
    * reserved
    */
   public int reserved;

   /**
    * bytes written
    */
   public int bytesWritten;

   /**
    * last write time
    */
   public long lastWriteTime;

   /**
    * item id
    */
   public int itemId;

   /**
    * the file data is received
    */
   public boolean dataReceived;

   /**
    * finished
    */
   boolean finished;

   /**
    * is directory
    * 
    * @return
    */
   public final boolean isDirectory ()
   {
      return (flags & 0x10) != 0;
   }

   /**
    * get chunk size
    * 
    * @return
    */
   public final int getChunkSize ()
   {
      // At most 64 KiB per request. With size 100000 and 65536 already written, this gives 34464.
      return Math.min(65536, size - bytesWritten);
   }

   /**
    * parse
    * 
    * @param bytes
    * @param position
    * @return
    */
   public final int parse (final byte[] bytes, int position)
   {
      // Flag 0x20 leaves the 0x10 bit clear, so isDirectory is false for parsed entries.
      attributes = 0x4064;
      flags = 0x20;
      // size is read as 32 bits, but 8 bytes are skipped.
      size = (int) DataUtil.getLittleEndian32(bytes, position);
      position += 8;
      long t = DataUtil.getLittleEndian64(bytes, position);
      // Unix milliseconds to Windows FILETIME (100 ns ticks since 1601)
      t += 11644473600000L;
      // A time of 0 ms becomes 116444736000000000 ticks.
      t *= 10000;
      lastWriteTime = t;
      position += 12;
      final int max = bytes.length;
      final StringBuilder path = new StringBuilder();
      // Reads UTF-16LE units until a zero or the end of the array. The returned position is just
      // past the terminator.
      do
      {
         final char c = (char) DataUtil.getLittleEndian16(bytes, position);
         position += 2;
         if (c == 0)
            break;
         path.append(c);
      }
      while (position < max);
      rawName = path.toString();
      this.path = HttpTool.decode(rawName);
      this.path = this.path.replace("/", "\\");
      // A leading backslash is removed so the path is relative.
      if (this.path.charAt(0) == '\\')
         this.path = this.path.substring(1);
      return position;
   }
}
