package com.privitra.recording;

import java.io.File;
import java.util.EventListener;

/**
 * Simple Listener interface to receive events when certain operations occur to a file's folder,
 * such as when a file in a folder has been created, deleted, or modified.
 *
 */
public interface RecordingFileListener extends EventListener {

	  /**
	   * Triggered when a created event occurs in a given folder.
	   * @param file The updated File, cannot be null.
	   */
	  public void onCreated(File file);

	  /**
	   * Triggered when a modified event occurs in a given folder.
	   * @param file The updated File, cannot be null.
	   */
	  public void onModified(File file);
	  
	  /**
	    * Triggered when a deleted event occurs in a given folder.
	    * @param file The updated File, cannot be null.
	    */
	  public void onDeleted(File file);
}
