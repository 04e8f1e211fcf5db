/*
 * Parses a file group descriptor list into FileDescriptor entries kept in its EntryWriter and
 * returns a listing of path and size as application/x-filegroup content. Each parse resets the
 * writer first. Item ids keep rising across parses, so an id from an earlier list never matches an
 * entry in the current one.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

public final class FileGroupFormat extends ClipboardFormat
{
   /**
    * entry writer
    */
   public EntryWriter descriptors = new EntryWriter();

   /**
    * format id
    */
   private int formatId = 0;

   /**
    * next item Id
    */
   private int nextIndex = 1;

   @Override
   public final int getFormatId ()
   {
      return 49270;
   }

   @Override
   public final int getCurrentFormat ()
   {
      return formatId;
   }

   @Override
   public final void setCurrentFormat (int format)
   {
      formatId = format;
   }

   @Override
   public final String getFormatName ()
   {
      return "FileGroupDescriptorW";
   }

   @Override
   public final ClipboardContent parseData (DataView data, int size)
   {
      final int count = (int) data.getLittleEndian32();
      FileDescriptor fd;
      final StringBuilder sb = new StringBuilder();
      descriptors.reset();

      for (int i = 0; i < count; i++)
      {
         fd = new FileDescriptor();
         fd.attributes = (int) data.getLittleEndian32();
         // Each descriptor is read at fixed offsets, skipping fields between attributes, flags,
         // write time and size.
         data.skipPosition(32);
         fd.flags = (int) data.getLittleEndian32();
         data.skipPosition(16);
         fd.lastWriteTime = data.getLittleEndian64();
         data.skipPosition(4);
         fd.size = (int) data.getLittleEndian32();
         // The path comes from a fixed 520-byte field, so the cursor moves the same distance for
         // every descriptor.
         fd.path = data.getUnicodeString(520, true);
         if (i > 0)
            sb.append("\r\n");
         // Builds lines like a.txt, tab, 12, joined by CRLF with no trailing separator.
         sb.append(fd.path);
         sb.append("\t");
         sb.append(fd.size);
         fd.itemId = nextIndex++;
         descriptors.addEntry(fd, false);
      }
      if (count > 0)
      {
         final ClipboardContent clipboardContent = new ClipboardContent();
         clipboardContent.mimeType = mimeTypeOf(49270);
         clipboardContent.text = sb.toString();
         return clipboardContent;
      }
      // A count of zero gives null rather than empty content.
      return null;
   }

   @Override
   public final byte[] toClipboardBytes (String data) throws IOException
   {
      return null;
   }

}
