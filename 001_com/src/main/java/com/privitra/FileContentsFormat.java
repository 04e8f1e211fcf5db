/*
 * Passes received file contents through as raw bytes typed application/octet-stream. Its id is
 * 49276, and a settable current format falls back to that id. No bytes are produced in the reverse
 * direction.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

public final class FileContentsFormat extends ClipboardFormat
{

   /**
    * format id
    */
   private int formatId = 0;

   @Override
   public final int getFormatId ()
   {
      return 49276;
   }

   @Override
   public final int getCurrentFormat ()
   {
      // A stored format of 0 counts as unset, so 49276 is reported instead.
      return formatId == 0 ? 49276 : formatId;
   }

   @Override
   public final void setCurrentFormat (int format)
   {
      formatId = format;
   }

   @Override
   public final String getFormatName ()
   {
      return "FileContents";
   }

   @Override
   public final ClipboardContent parseData (DataView data, int size)
   {
      final ClipboardContent clipboardContent = new ClipboardContent("application/octet-stream", null);
      clipboardContent.data = data.getBytes(size);
      return clipboardContent;
   }

   @Override
   public final byte[] toClipboardBytes (String data) throws IOException
   {
      return null;
   }

}
