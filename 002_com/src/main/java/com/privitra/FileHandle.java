/*
 * Tracks one open file or directory on a redirected device: the access, share and create flags it
 * was opened with, its path, and a byte channel or directory stream created when needed.
 * openChannel opens the channel on first use, in read-write mode only when a write bit is set in
 * the access mask. closeFile releases the stream and channel, then deletes the path if the create
 * options or deleteOnClose ask for it.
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
	public int deviceId;
	
    private int desiredAccess;
	private int fileAttributes;
	private int shareMode;
	public int sharedAccess;
	public int createOptions;

	public Path path;
	public SeekableByteChannel channel = null;
	public boolean deleteOnClose = false;
    private Hashtable<String, FileLock> fileLocks = null;
    
    public String name=null;
    public int fileType;
    
    
    public DirectoryStream<Path> directoryStream = null;
    public Iterator<Path> directoryIterator = null;
	public DeviceRegistry owner;
    
	private static final Logger logger =
        Logger.getLogger(FileHandle.class.getName());
	
	public FileHandle(
			int deviceId,
			int desiredAccess,
		    int fileAttributes,
		    int shareMode,
		    int sharedAccess, 
			int createOptions, 
			Path path){
		this.deviceId = deviceId;
		this.desiredAccess = desiredAccess;
		this.fileAttributes = fileAttributes;
		this.shareMode = shareMode;
		this.sharedAccess = sharedAccess;
		this.createOptions = createOptions;
				
		this.path = path;
	}
	
	/**
	 * Returns true at once if a channel already exists, so the first call fixes the access mode.
	 * On failure the exception is logged, channel stays null and false is returned.
	 */
	public final boolean openChannel(){
		if(channel != null)
			return true;
		try{
			// any write-type access right requested
			if((desiredAccess & 0x50000116)!=0){
				channel = Files.newByteChannel(path, StandardOpenOption.READ, StandardOpenOption.WRITE);
			}
			else
				channel = Files.newByteChannel(path, StandardOpenOption.READ);
			return true;
		}catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
		return false;
	}
	
	public final void closeFile(){
		if(directoryStream != null){
			// The iterator is dropped first because it cannot be used once its stream is closed.
			directoryIterator = null;
			try {
				directoryStream.close();
			} catch (IOException e) {
			}
			directoryStream = null;
		}
		if(channel != null){
			try {
				channel.close();
				// Cleared only when close succeeds; if close throws, the field keeps the old
				// channel and a later openChannel returns true without reopening.
				channel = null;
			} catch (IOException e) {
				 logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
    	// Deletion runs after the channel is closed, so the file is no longer held open by this
    	// handle; failures are only logged.
    	if((createOptions & 0x1000)!= 0 || deleteOnClose){
			if(!Files.isDirectory(path)){
				try {
					Files.delete(path);
					logger.info("Deleted file:"+path.toString());
				} catch (IOException e) {
					logger.info("Failed to delete file:"+path.toString());
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
			else
				try{
					PathTool.deleteDirectory(path);
					logger.info("Deleted dir:"+path.toString());
				}catch(Throwable e){
					logger.severe("Failed to delete dir:"+path.toString());
				}
		}
	}
}
