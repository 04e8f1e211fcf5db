/*
 * Collects file descriptors for a clipboard file transfer and streams their received bytes, either
 * straight to one stream for a single non-directory entry or into a zip archive otherwise. Entries
 * must be added before open, which picks the mode from the list. writeData then receives chunks by
 * item id, and finishing the last entry closes the zip or flushes the raw stream. currentIndex
 * tracks progress through the list, and reset clears it all.
 */
package com.privitra;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.renvatec.utils.DataView;

public final class EntryWriter
{
   /**
    * entry file descriptor array
    */
   public List<FileDescriptor> entries = new ArrayList<FileDescriptor>();

   /**
    * zip writer
    */
   private ZipOutputStream zipStream;

   /**
    * output stream for single file entry
    */
   private OutputStream rawStream;

   /**
    * the index of the entry we are proccessing
    */
   private int currentIndex = 0;

   /**
    * size
    * 
    * @return
    */
   public final int size ()
   {
      return entries.size();
   }

   /**
    * get entry by position
    * 
    * @param index
    * @return
    */
   public final FileDescriptor getEntry (final int index)
   {
      return entries.get(index);
   }

   public final FileDescriptor findById (final int id)
   {
      for (FileDescriptor entry : entries)
      {
         // Linear search that returns the first entry with a matching itemId, or null when none
         // matches.
         if (id == entry.itemId)
            return entry;
      }
      return null;
   }

   private void ensureDirectory (final String path)
   {
      // Only entries flagged 0x0010, the flag FileDescriptor.isDirectory tests, are compared, so a
      // file sharing the path does not stop the directory being added.
      final int size = entries.size();
      for (int i = 0; i < size; i++)
      {
         if (entries.get(i).flags == 0x0010)
         {
            if (path.equals(entries.get(i).path))
               return;
         }
      }
      final FileDescriptor fd = new FileDescriptor();
      // The new directory is added with ensureDir false, so only the immediate parent is created.
      // For example, a\b\c.txt adds a\b but not a.
      fd.attributes = 0x4044;
      fd.flags = 0x0010;
      fd.size = 0;
      fd.path = path;
      addEntry(fd, false);
   }

   /**
    * add an entry
    * 
    * @param fd
    */
   public final void addEntry (FileDescriptor fd, boolean ensureDir)
   {
      if (ensureDir)
      {
         // A position greater than 0 means a path with no backslash, or one only at the start,
         // adds no parent.
         final int pos = fd.path.lastIndexOf('\\');
         if (pos > 0)
         {
            ensureDirectory(fd.path.substring(0, pos));
         }
      }
      // index records the list position at add time.
      fd.index = entries.size();
      entries.add(fd);
   }

   /**
    * close zip
    */
   private void closeZip ()
   {
      if (zipStream != null)
      {
         try
         {
            // zipStream is cleared only when close succeeds.
            zipStream.close();
            zipStream = null;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
   }

   public final void reset ()
   {
      // currentIndex is reset only when there were entries; an empty list leaves it as it was.
      if (entries.size() > 0)
      {
         entries.clear();
         currentIndex = 0;
      }
      closeZip();
   }

   /**
    * get next entries need to be reteieved
    * 
    * @return
    */
   public final FileDescriptor nextPending ()
   {
      while (currentIndex < entries.size())
      {
         final FileDescriptor fd = entries.get(currentIndex);
         // Returns the first unfinished entry, or a null entry as-is, and skips finished ones for
         // good; it gives null at the end of the list.
         if (fd == null || !fd.finished)
            return fd;
         currentIndex++;
      }
      return null;
   }

   /**
    * is signle file
    * 
    * @return
    */
   private boolean isSingleFile ()
   {
      // Single-file mode needs exactly one entry whose directory flag is clear.
      return (entries.size() == 1 && (entries.get(0).flags & 0x10) == 0);
   }

   /**
    * start
    * 
    * @param stream
    * @throws IOException
    */
   public final void open (OutputStream stream) throws IOException
   {
      // Any earlier zip is closed first; in single-file mode the stream is written raw.
      closeZip();
      if (isSingleFile())
      {
         rawStream = stream;
      }
      else
      {
         zipStream = new ZipOutputStream(stream);
      }
   }

   /**
    * get file name
    * 
    * @return
    */
   public final String getName ()
   {
      if (entries.size() == 0)
         return null;
      final boolean single = isSingleFile();
      // The name comes from the first entry; multi-entry transfers get .zip appended, for example
      // docs becomes docs.zip.
      String n = entries.get(0).path;
      if (single)
         return n;
      return n + ".zip";
   }

   /**
    * start directory
    * 
    * @param desc
    */
   public final void startDirectory (FileDescriptor desc) throws IOException
   {
      // Zip directory entries get a trailing slash. In raw mode a directory is neither marked nor
      // counted.
      if (zipStream != null)
      {
         desc.finished = true;
         zipStream.putNextEntry(new ZipEntry(desc.path + "/"));
         currentIndex++;
      }
   }

   /**
    * finish
    * 
    * Return true if all finished
    * 
    * @param fd
    * @throws IOException
    */
   private final boolean finishEntry (FileDescriptor fd) throws IOException
   {
      // Completion is judged by currentIndex reaching the entry count, so entries are expected to
      // finish in list order. It returns true only for the last one.
      if (zipStream != null)
         zipStream.closeEntry();
      fd.finished = true;
      currentIndex++;
      final boolean e = currentIndex == entries.size();
      if (e)
      {
         if (zipStream != null)
            zipStream.close();
         else
            rawStream.flush();
         return true;
      }
      return false;
   }

   /**
    * write data
    * 
    * @param msg
    * @param bytes
    * @param id
    * @throws IOException
    */
   public final boolean writeData (DataView msg, int bytes, int id) throws IOException
   {
      final FileDescriptor fd = findById(id);
      if (fd == null)
         return false;
      final byte[] data = msg.getData();
      int position = msg.getPosition();
      // an 8-byte message before any content is taken as the size reply, not as file data
      final boolean isEmpty =  (bytes == 8 && fd.bytesWritten == 0) && (!fd.dataReceived || (int) msg.touchLittleEndian32() == fd.size);
      // isEmpty needs an 8-byte message before any data, on the first such message or when its
      // leading 32-bit value equals fd.size. A size-0 file then finishes at once without writing
      // bytes.
      if (zipStream != null)
      {
         if (isEmpty)
         {
            // write empty entry
            fd.dataReceived = true;
            // In zip mode the entry is opened on this size reply; later chunks write into it.
            if (fd.bytesWritten == 0)
               zipStream.putNextEntry(new ZipEntry(fd.path));
            if (fd.size == 0)
            {
               return finishEntry(fd);
            }
         }
         else
         {
            zipStream.write(data, position, bytes);
            fd.bytesWritten += bytes;
            // Using >= lets a chunk that overshoots the declared size still finish the entry.
            if (fd.bytesWritten >= fd.size)
               return finishEntry(fd);
         }
      }
      else
      {
         if (isEmpty)
         {
            // write empty entry
            fd.dataReceived = true;
            if (fd.size == 0)
            {
               return finishEntry(fd);
            }
         }
         else
         {
            rawStream.write(data, position, bytes);
            fd.bytesWritten += bytes;
            if (fd.bytesWritten >= fd.size)
               return finishEntry(fd);
         }
      }
      return false;
   }
}
