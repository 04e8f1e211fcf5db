package com.privitra;

import com.privitra.gateway.Config;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Logger;

import net.renvatec.utils.DataView;

/**
 * Base for one clipboard format, which converts between its wire bytes and ClipboardContent. The
 * static settings are shared by every format.
 */
public abstract class ClipboardFormat
{
   /**
    * logger
    */
   protected static Logger logger = Logger.getLogger(ClipboardFormat.class.getName());

   /**
    * cache dir
    */
   protected static Path cacheDir;

   /**
    * base url
    */
   protected static String baseUrl = "";

   /**
    * copy size
    */
   public static int copySize = Config.getInstance().getCopySize();

   /**
    * get format id
    * 
    * @return
    */
   public abstract int getFormatId ();

   /**
    * get current preferred format
    * 
    * @return
    */
   public abstract int getCurrentFormat ();

   /**
    * set current preferred format
    * 
    * @param format
    */
   public abstract void setCurrentFormat (int format);

   /**
    * get format name (may empty)
    * 
    * @return
    */
   public abstract String getFormatName ();

   /**
    * parse data
    * 
    * @param data
    * @param size
    * @return
    */
   public abstract ClipboardContent parseData (DataView data, int size);

   /**
    * to clipboard data
    * 
    * @return
    */
   public abstract byte[] toClipboardBytes (String data) throws IOException;

   /**
    * get the mime type by the format
    * 
    * @param format
    * @return
    */
   public static String mimeTypeOf (final int format)
   {
      // Several ids share a type: 49630 and 8 both give image/png, and 1, 7 and 13 give
      // text/plain. Any other id gives "Unknown".
      switch (format)
      {
         case 49630:
            return "image/png";
         case 1:
         case 7:
         case 13:
            return "text/plain";
         case 49270:
            return "application/x-filegroup";
         case 8:
            return "image/png";
         case 49338:
            return "text/html";
         case 49386:
            return "text/rtf";
      }
      return "Unknown";
   }

   /**
    * static configurations
    * 
    * @param burl
    * @param cache
    */
   public static void configure (final String burl, final Path cache)
   {
      // Affects every format at once. cacheDir stays null until this is called.
      baseUrl = burl;
      cacheDir = cache;
   }

}
