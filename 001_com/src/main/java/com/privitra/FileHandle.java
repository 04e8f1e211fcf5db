/*
 * Holds the state of one redirected file or directory: the path and flags it was created with, a
 * byte channel opened on demand, and an optional directory listing stream. open() creates the
 * channel on its first successful call and reuses it afterwards. close() releases the directory
 * stream and the channel, then removes the path when the delete-on-close option bit or the
 * deleteOnClose field is set.
 */
package com.privitra;

import com.privitra.tools.file.PathTool;

import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileHandle {
	public int fileType;
	public int status;
	private int accessFlags;
	private int shareFlags;
	private int createFlags;
	public int attributes;
	public int options;
	public Path path;
	public SeekableByteChannel  channel = null;
	public boolean deleteOnClose = false;
	private Hashtable<String, FileLock> locks = null;
	public String label = null;
	/**
	 * Directory listing state; close() drops the iterator before closing the stream and resets
	 * both to null.
	 */
	DirectoryStream<Path> dirStream = null;
	Iterator<Path> dirIterator = null;
	DeviceManager host;

	public FileHandle(int fileType, int accessFlags, int shareFlags,
			int createFlags, int attributes, int options, Path path) {
		this.fileType = fileType;
		this.accessFlags = accessFlags;
		this.shareFlags = shareFlags;
		this.createFlags = createFlags;
		this.attributes = attributes;
		this.options = options;
		this.path = path;
	}

	/**
	 * Returns true when a channel already exists or opening succeeds; on failure the exception is
	 * logged, false is returned and channel stays null. Neither open mode includes CREATE, so the
	 * path must already exist.
	 */
	public final boolean open() {	
		if (channel != null)
			return true;
		try {
			// opened read-write when either write access bit is set
			boolean writing = (((this.accessFlags & 0x10000000) != 0) || 
					((this.accessFlags & 0x40000000) != 0));
			if(writing)
				this.channel = Files.newByteChannel(path, StandardOpenOption.READ, StandardOpenOption.WRITE);
			else
				this.channel = Files.newByteChannel(path, StandardOpenOption.READ);
			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return false;
	}
	
	public final void close() {
		if(this.dirStream != null) {
			this.dirIterator = null;
			try {
				this.dirStream.close();
			} catch (IOException e) {
			}
			this.dirStream = null;
		}

		// channel is reset to null only after a successful close, so a failed close leaves it set
		// and a later open() returns true without reopening.
		if(this.channel != null) {
			try {
				this.channel.close();
				this.channel = null;
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		// 0x1000: delete-on-close create option
		boolean del = ((this.options & 0x1000) != 0);
		// Deletion runs only after the channel is closed; a directory is handed to
		// PathTool.deleteDirectory, and any failure in either branch is only logged.
		if (del || this.deleteOnClose) {
			if (!Files.isDirectory(path)) {
				try {
					Files.delete(path);
					logger.info("Deleted file:" + path.toString());
				} catch (IOException e) {
					logger.info("Failed to delete file:" + path.toString());
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			} else {
				try {
					PathTool.deleteDirectory(path);
					logger.info("Deleted dir:" + path.toString());
				} catch (Throwable e) {
					logger.severe("Failed to delete dir:" + path.toString());
				}
			}
		}
	}

	private static final Logger logger = Logger.getLogger(FileHandle.class.getName());
}
