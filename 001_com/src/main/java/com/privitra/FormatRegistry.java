/*
 * Holds two format lists. formats is what choosePreferred ranks, while registeredFormats is what
 * findFormat and getFormatsFor search. choosePreferred picks by a fixed priority over format ids,
 * and getFormatsFor maps MIME types to registered formats through formatIdForMime.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.List;

public final class FormatRegistry
{

   /**
    * formats
    */
   List<ClipboardFormat> formats = new ArrayList<>();

   /**
    * all supported formats
    */
   public List<ClipboardFormat> registeredFormats = new ArrayList<>();

   /**
    * timestamp
    */
   private long timestamp = 0L;

   /**
    * cursor
    */
   private int cursor = 0;

   /**
    * find format by format name, or by format Id when no name is given
    * 
    * @param formatId
    * @return
    */
   public final ClipboardFormat findFormat (final int formatId, String formatName)
   {
      for (ClipboardFormat item : registeredFormats)
      {
         // A non-empty name switches matching to names only and formatId is ignored; the first
         // match in list order wins.
         if (formatName != null && formatName.length() > 0)
         {
            if (formatName.equals(item.getFormatName()))
               return item;
         }
         else
         {
            if (item.getFormatId() == formatId)
               return item;
         }
      }
      return null;
   }

   /**
    * choice format
    * 
    * @return
    */
   public final ClipboardFormat choosePreferred ()
   {
      ClipboardFormat textFormat = null;
      ClipboardFormat rtf = null;
      ClipboardFormat dib = null;
      ClipboardFormat png = null;
      ClipboardFormat html = null;
      ClipboardFormat fileGroup = null;
      ClipboardFormat fileContents = null;
      ClipboardFormat metafile = null;
      // If several formats share an id, the last one in the list is the one kept.
      for (ClipboardFormat f : formats)
      {
         switch (f.getFormatId())
         {
            case 49630:
               png = f;
               break;
            case 13:
               textFormat = f;
               break;
            case 49276:
               fileContents = f;
               break;
            case 49270:
               fileGroup = f;
               break;
            case 8:
               dib = f;
               break;
            case 3:
               metafile = f;
               break;
            case 49386:
               rtf = f;
               break;
            case 49338:
               html = f;
               break;
            default:
               break;
         }
      }
      // The priority runs: file group, file contents, HTML or RTF when plain text is also present,
      // then 49630, DIB, HTML, RTF, text, id 3, and otherwise the first listed. For example, text
      // plus HTML plus 49630 gives HTML, while 49630 plus HTML gives 49630.
      if (fileGroup != null)
         return fileGroup;
      if (fileContents != null)
         return fileContents;
      if (textFormat != null && html != null)
         return html;
      if (textFormat != null && rtf != null)
         return rtf;
      if (png != null)
         return png;
      if (dib != null)
         return dib;
      if (html != null)
         return html;
      if (rtf != null)
         return rtf;
      if (textFormat != null)
         return textFormat;
      if (metafile != null)
         return metafile;
      if (formats.size() > 0)
         return formats.get(0);
      return null;
   }

   /**
    * get format id for mime type
    * 
    * @param mime
    * @return
    */
   public static int formatIdForMime (String mime)
   {
      if ("text/plain".equals(mime))
         return 13;
      if ("text/html".equals(mime))
         return 49338;
      // image/png maps to 8, the bitmap format, not to 49630.
      if ("image/png".equals(mime))
         return 8;
      if ("text/rtf".equals(mime))
         return 49386;
      return 0;
   }
   /**
    * get formats for mime types
    * @param mime
    * @return
    */
   public final List<ClipboardFormat> getFormatsFor (String mime[])
   {
      final int size = mime.length;
      List<ClipboardFormat> array = new ArrayList<>();
      // Unmatched types are dropped, so the result can be shorter than mime. An unknown type maps
      // to 0 and finds only a format registered with id 0.
      for (int i = 0; i < size; i++)
      {
         if ("image/png".equals(mime[i]))
         {
            ClipboardFormat pngFormat = findFormat(8, null);
            if (pngFormat != null)
               array.add(pngFormat);
            continue;
         }
         ClipboardFormat format = findFormat(formatIdForMime(mime[i]), null);
         if (format != null)
            array.add(format);
      }
      return array;
   }
}
