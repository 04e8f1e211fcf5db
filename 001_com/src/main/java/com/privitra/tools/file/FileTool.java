package com.privitra.tools.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;

/**
 * The Class FileTool.
 *
 */
public class FileTool {

  /**
   * Gets the next file name.
   *
   * @param fileName
   *          the file name
   * @return the next file name
   */
  public static File getNextFileName(String fileName) {
    // Tries suffixes .0 through .9999 and returns the first unused one, or null when all are
    // taken.
    for (int i = 0; i <= 9999; i++) {
      String fileNameNext = fileName + "." + i;
      File f = new File(fileNameNext);
      if (!f.exists()) {
        return f;
      }
    }
    return null;
  }

  /**
   * Copy file.
   *
   * @param sourceFile
   *          the source file
   * @param destFile
   *          the dest file
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public static void copyFile(File sourceFile, File destFile) throws IOException {
    if (!destFile.exists()) {
      // The FileOutputStream below creates or truncates the file anyway.
      destFile.createNewFile();
    }

    FileChannel source = null;
    FileChannel destination = null;
    try {
      source = new FileInputStream(sourceFile).getChannel();
      destination = new FileOutputStream(destFile).getChannel();
      // Copies the whole source size starting at the destination's beginning.
      destination.transferFrom(source, 0, source.size());
    } finally {
      // Each channel is closed on its own; if the source close throws, the destination stays open.
      if (source != null) {
        source.close();
      }
      if (destination != null) {
        destination.close();
      }
    }
  }

  /**
   * Checks if is a sub directory.
   *
   * @param parent
   *          the parent
   * @param child
   *          the child
   * @return true, if is sub directory
   */
  public static boolean isSubDirectory(File parent, File child) {
    try {
      // Only the child is made canonical; parent is compared as given, so it must already be
      // canonical to match.
      child = child.getCanonicalFile();
    } catch (IOException ex) {
      return false;
    }

    File parentFile = child;
    // Walks up through every ancestor, so child equal to parent also returns true.
    while (parentFile != null) {
      if (parent.equals(parentFile)) {
        return true;
      }
      parentFile = parentFile.getParentFile();
    }
    return false;
  }

  /**
   * Gets the file content as String.
   *
   * @param file
   *          the file
   * @param encoding
   *          the encoding
   * @return file content as String
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public static String toString(File file, String encoding) throws IOException {
    Scanner scanner = new Scanner(file, encoding);
    return scannerToString(scanner);
  }

  /**
   * To string.
   *
   * @param stream
   *          the stream
   * @param encoding
   *          the encoding
   * @return the string
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public static String toString(InputStream stream, String encoding) throws IOException {
    Scanner scanner = new Scanner(stream, encoding);
    return scannerToString(scanner);
  }

  /**
   * Scanner to string.
   *
   * @param scanner
   *          the scanner
   * @return the string
   */
  public static String scannerToString(Scanner scanner) {
    StringBuilder sb = new StringBuilder();
    // Each line gets the platform separator appended, including the last one.
    String lineSeparator = System.getProperty("line.separator");
    try {
      while (scanner.hasNextLine()) {
        sb.append(scanner.nextLine()).append(lineSeparator);
      }
      return sb.toString();
    } finally {
      scanner.close();
    }
  }

  /**
   * Save file.
   *
   * @param file
   *          the file
   * @param text
   *          the text
   * @param encoding
   *          the encoding
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public static void save(Path file, String text, String encoding) throws IOException {
    // Files.newOutputStream creates or truncates the file.
    OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(file), encoding);
    try {
      writer.write(text);
    } finally {
      writer.close();
    }
  }

  /**
   * Delete directory.
   *
   * @param path
   *          the path
   * @return true, if successful
   */
  public static boolean deleteDirectory(File path) {
    if (path.exists()) {
      File[] files = path.listFiles();
      // listFiles returns null for a non-directory or on I/O error; the loop is then skipped.
      for (int i = 0; files != null && i < files.length; i++) {
        if (files[i].isDirectory() && !Files.isSymbolicLink(files[i].toPath())) {
          // The result of a child delete is ignored; only the final delete of path is reported.
          deleteDirectory(files[i]);
        } else {
          files[i].delete();
        }
      }
    }
    return (path.delete());
  }

  /**
   * Checks if is symlink.
   *
   * @param file
   *          the file
   * @return true, if is symlink
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public static boolean isSymlink(File file) throws IOException {
    File fileInCanonicalDir = null;
    // A name with no parent is checked as it stands.
    if (file.getParent() == null) {
      fileInCanonicalDir = file;
    } else {
      // Canonicalising the parent first means only a link in the last name element makes the two
      // paths differ.
      File canonicalDir = file.getParentFile().getCanonicalFile();
      fileInCanonicalDir = new File(canonicalDir, file.getName());
    }

    return !fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile());
  }
}
