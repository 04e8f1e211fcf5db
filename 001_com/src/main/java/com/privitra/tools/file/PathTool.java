package com.privitra.tools.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The Class PathTool.
 *
 */
public class PathTool {

  /**
   * Gets the next file name.
   *
   * @param path
   *          the file path
   * @return the next file name
   */
  public static Path getNextFileName(Path path) {
    // The absolute path string is resolved against path itself, so resolve returns that absolute
    // path unchanged.
    String fileName = path.toAbsolutePath().toString();
    for (int i = 0; i <= 9999; i++) {
      String fileNameNext = fileName + "." + i;
      // The result is that absolute path with ".N" appended, the first N from 0 to 9999 not
      // present, or null when none is free.
      Path file = path.resolve(fileNameNext);
      if (!Files.exists(file)) {
        return file;
      }
    }
    return null;
  }

  /**
   * Separators as operation system specific Separator.
   *
   * @param path
   *          the path
   * @return the string
   */
  public static String separatorsToSystem(String path) {
    if (path == null) {
      return null;
    }
    // Only the foreign separator is swapped; the native one is left alone.
    if (File.separatorChar == '\\') {
      // From Linux/Unix system to Windows
      return path.replace('/', File.separatorChar);
    } else {
      // From Windows to Linux/Unix
      return path.replace('\\', File.separatorChar);
    }
  }

  /**
   * To relative.
   *
   * @param path
   *          the absolute path
   * @return the string
   */
  public static String toRelative(String path) {
    return toRelative(path, File.separatorChar);
  }

  /**
   * To relative.
   *
   * @param path
   *          the absolute path
   * @param separatorChar
   *          the separator char
   * @return the string
   */
  public static String toRelative(String path, char separatorChar) {
    String out;
    // Normalises separators first, then strips every leading separator; for example "//a/b"
    // becomes "a/b".
    if (separatorChar == '\\') {
      out = path.replace('/', separatorChar);
    } else {
      out = path.replace('\\', separatorChar);
    }
    int length = out.length();
    int i = 0;
    while (i < length) {
      if (out.charAt(i) == separatorChar) {
        i++;
      } else {
        break;
      }
    }
    if (i > 0) {
      // shorten the string
      out = out.substring(i);
    }
    return out;
  }

  /**
   * Check if child path is equal parent path or a subdirectory of parent.
   *
   * @param parent
   *          the parent Path
   * @param child
   *          the child Path
   * @return the true = child is equal parent or a subdirectory of parent
   */
  public static boolean isSubDirectory(Path parent, Path child) {
    // Remove any redundant path elements:
    child = child.normalize();
    parent = parent.normalize();

    // This is a Path element comparison, not a string prefix, so "/a/bc" is not under "/a/b";
    // symlinks are not resolved.
    return child.startsWith(parent);
  }

  /**
   * Delete directory.
   *
   * @param path
   *          the path
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public static void deleteDirectory(Path path) throws IOException {
    try (Stream<Path> pathStream = Files.walk(path)) {
      // Reverse order puts children before their parents, so directories are already empty when
      // they are deleted.
      pathStream.sorted(Comparator.reverseOrder()).forEach(filePath -> {
        try {
          Files.delete(filePath);
        } catch (IOException e) {
          e.printStackTrace();
          // retry once after a short pause.
          try {
            // A failed delete is retried once after 50 ms; a second failure is silently ignored.
            Thread.sleep(50);
          } catch (InterruptedException ex) {
            // nothing to do.
          }
          try {
            Files.delete(filePath);
          } catch (IOException ex) {
            // nothing we can do here.
          }
        }
      });
    }
  }

  /**
   * ConvertString to Unix Path.
   *
   * @param windowsPath
   *          the windows path
   * @return the unix path
   */
  public static String toUnixPath(String windowsPath) {
    if (windowsPath == null) {
      return null;
    } else {
      int length = windowsPath.length();
      StringBuilder result = new StringBuilder(length);
      for (int i = 0; i < length; i++) {
        // Add Unix path separator to the string
        char c;
        if ((c = windowsPath.charAt(i)) == '\\') {
          c = '/';
        }
        result.append(c);
      }
      return result.toString();
    }
  }

  /**
   * Convert String to Windows Path.
   *
   * @param unixPath
   *          the unix path
   * @return the windows path
   */
  public static String toWindowsPath(String unixPath) {
    if (unixPath == null) {
      return null;
    } else {
      int length = unixPath.length();
      StringBuilder result = new StringBuilder(length);
      for (int i = 0; i < length; i++) {
        // Add Windows path separator to the string if needed
        char c;
        if ((c = unixPath.charAt(i)) == '/') {
          c = '\\';
        }
        result.append(c);
      }
      return result.toString();
    }
  }

  /**
   * Checks if is dir empty.
   *
   * @param path
   *          the path
   * @return true, if is dir empty
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public static boolean isDirEmpty(Path path) throws IOException {
    // Throws if the path is not a directory.
    try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(path)) {
      return !dirStream.iterator().hasNext();
    }
  }

  /**
   * Get the last modified file from specific directory.
   *
   * @param dir
   *          the directory path
   * @return the last modifed file
   */
  public static Path getLastModifedFile(Path dir) throws IOException {
    Path result = null;
    // Only direct entries are checked, not subdirectories; returns null when there are no regular
    // files.
    try (Stream<Path> pathStream = Files.list(dir)) {
      Optional<Path> optional =
          pathStream
              .filter(file -> {
                if (!Files.isDirectory(file)) {
                  return true;
                }
                return false;
              }).max(Comparator.comparingLong(s -> {
                // File.lastModified returns 0 on error, so such files rank as oldest.
                return s.toFile().lastModified();
              }));
      if (optional.isPresent()) {
        result = optional.get();
      }
    }
    return result;
  }
}
