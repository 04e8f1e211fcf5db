/*
 * Polls one listener's file each time execute runs. It calls onModified when the last-modified
 * time differs from the value stored by the constructor or the previous call, or when the file is
 * missing.
 */
package com.privitra.tools.file;

import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Logger;

/**
 * The Class FileMonitorTask.
 *
 */
public class FileMonitorTask implements TaskInterface {

  /** The file listener. */
  private FileChangeListener fileListener;

  /** The last modified. */
  private long lastModified;

  /** This logger instance. */
  private static final Logger logger = Logger.getLogger(FileMonitorTask.class.getName());

  /**
   * Instantiates a new file monitor task.
   *
   * @param fileListener
   *          the file listener
   */
  public FileMonitorTask(FileChangeListener fileListener) {
    this.fileListener = fileListener;
    try {
      lastModified = Files.getLastModifiedTime(fileListener.getFile()).toMillis();
    } catch (IOException e) {
      e.printStackTrace();
    }
    logger.info("Monitoring " + fileListener.getFile().toString());
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.privitra.tools.file.TaskInterface#execute()
   */
  @Override
  public void execute() {
    try {
      boolean fileExists;
      long pointInTime = 0;
      // Reading the time only when the file exists leaves pointInTime at 0 for a missing file.
      if (fileExists = Files.exists(fileListener.getFile())) {
        pointInTime = Files.getLastModifiedTime(fileListener.getFile()).toMillis();
      }
      // A missing file fires on every call for as long as it stays missing, because the existence
      // check does not compare with lastModified.
      if (pointInTime != lastModified || !fileExists) {
        lastModified = pointInTime;
        fileListener.onModified();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
