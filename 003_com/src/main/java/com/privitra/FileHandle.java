/*
 * Keeps the state of one redirected file or directory handle: the parameters given to the
 * constructor, a path with backslashes turned into forward slashes, a RandomAccessFile that open()
 * creates lazily, a string-keyed table of file locks, and a cursor over a directory listing set by
 * setFiles. open() asks needsWriteAccess() for the mode, which picks read-write when either of two
 * flag bits is set and read-only otherwise.
 */
package com.privitra;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileHandle {
	 public int kind;
	  private int flags;
	  public int access;
	  public int shareMode;
	  public int id;
	  public String path;
	  public RandomAccessFile file = null;
	  public boolean closed = false;
	  public Hashtable<String, FileLock> locks = null;
	  
	  public String label = null;
	  
	  // For directory listing
	  File[] files = null;  
	  public int fileIndex = 0;
	  
	  private static final Logger logger = Logger.getLogger(FileHandle.class.getName());
	  
	  public FileHandle(int kind, int flags, int access, int shareMode, String path)
	  {
	    this.kind = kind;
	    this.flags = flags;
	    this.access = access;
	    this.shareMode = shareMode;
	    this.path = normalizePath(path);
	  }
	  
	  /**
	   * Only backslashes change, so "a\b\c" becomes "a/b/c"; every other character is kept and
	   * null stays null.
	   */
	  public static String normalizePath(String path) { 
	    if (path == null) return null; 
	    int length = path.length(); 
	    StringBuilder sb = new StringBuilder(length);
	    for (int i = 0; i < length; i++) {
	      char c = path.charAt(i);
	      if (c == '\\')
	        c = '/';
	      sb.append(c);
	    }
	    return sb.toString();
	  }
	  public final void setFiles(File[] files)
	  {
	    this.files = files;
	    // Puts the cursor before the first entry, unlike the field's initial value of 0.
	    this.fileIndex = -1;
	  }
	  public final boolean needsWriteAccess() {
	    return ((this.flags & 0x10000000) != 0) || ((this.flags & 0x40000000) != 0);
	  }
	  public final boolean open() {
	    // An open file is reused, so the mode chosen on the first successful call stays in effect.
	    if (this.file != null) {
	      return true;
	    }
	    String mode;
	    if (needsWriteAccess()) 
	    {
	      mode = "rw";
	    }
	    else
	    {
	      mode = "r";
	    }
	    try
	    {
	      this.file = new RandomAccessFile(new File(this.path), mode);
	      return true;
	    }
	    catch (FileNotFoundException e) {
	      // A failed open leaves file null, so a later call tries again.
	      logger.log(Level.SEVERE, e.getMessage(), e);
	    }
	    return false;
	  }

}
