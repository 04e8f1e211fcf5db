/*
 * Writes packet bytes to a numbered series of files beside a base path, named base.N.ext, and
 * moves to the next number once the bytes written reach maxSize. The constructor opens the first
 * file through rotate. On its first run, rotate scans the directory for the highest existing
 * number and continues from there. write is synchronized, so a write and any rotation it triggers
 * finish before the next write starts.
 */
package com.privitra;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class RollingFileStore implements PacketSink {
    private final Path file;
    private long maxSize;
    private long bytesWritten;
    private OutputStream output;
    /**
     * index is the number the next new file will get; it starts at 0, which tells rotate to look
     * for existing files first.
     */
    private long index;
    private static Logger logger = Logger.getLogger(RollingFileStore.class.getName());

    private void rotate() throws IOException {
        String fileName = file.getFileName().toString();
        String extension = ".csv";
        int posi = fileName.lastIndexOf('.');
        // With no dot in the name the extension defaults to ".csv"; "log.txt" splits into "log"
        // and ".txt".
        if (posi != -1) {
            extension = fileName.substring(posi);
            fileName = fileName.substring(0, posi);
        }

        // The counter wraps back to 0 to keep names within int range, and this also makes rotate
        // scan the directory again.
        if (index == Integer.MAX_VALUE) {
            index = 0;
        }

        Path rotated;
        // The count restarts at zero even when an existing file is reused below, so that file's
        // earlier bytes do not count toward maxSize.
        bytesWritten = 0;

        if (index == 0) {
            Path latest = findLatest(file.toAbsolutePath().getParent(), fileName + '.', extension);
            if (latest != null) {
                index = parseIndex(latest);
                // Example: if log.3.txt holds 10 bytes and maxSize is 100, that file is appended
                // to and index becomes 4; if it holds 200 bytes, log.4.txt is used and index ends
                // at 5; if no file matches, log.0.txt is used and index becomes 1.
                if (Files.size(latest) <= maxSize) {
                    rotated = latest;
                    index++;
                } else {
                    rotated = null;
                    index++;
                }
            } else {
                rotated = null;
            }

            if (rotated == null) {
                rotated = file.resolveSibling(fileName + "." + index + extension);
                index++;
            }
        } else {
            rotated = file.resolveSibling(fileName + "." + index + extension);
            index++;
        }

        // The old stream is closed only after the new name is chosen, and the new stream opens in
        // append mode, so an existing file keeps its content.
        if (output != null) {
            output.close();
        }

        if (!Files.exists(rotated)) {
            Files.createFile(rotated);
        }

        output = Files.newOutputStream(rotated, StandardOpenOption.APPEND);
    }

    public RollingFileStore(Path file, long maxSize) throws IOException {
        this.file = file;
        this.maxSize = maxSize;
        this.rotate();
    }

    @Override
    public final synchronized void write(byte[] data, int len) throws IOException {
        output.write(data, 0, len);
        bytesWritten += len;
        // The check comes after the write, so a file can exceed maxSize: with maxSize 100 and
        // writes of 60 bytes, the first file holds 120 bytes before rotating.
        if (bytesWritten >= maxSize) {
            rotate();
        }
    }

    @Override
    public final void close() {
        try {
            output.close();
        } catch (IOException e) {
            logger.log(Level.SEVERE, "FileStore", e);
        }
    }

    // find the file with the highest index
    private static Path findLatest(
            Path path,
            String prefix,
            String append) throws IOException
    {
        try (Stream<Path> files = Files.list(path)) {
            // A file counts only if its name has the prefix and extension with a numeric index
            // part between them.
            Optional<Path> latest = files.filter(value -> {
                        if (Files.isDirectory(value)) {
                            return false;
                        } else {
                            String name = value.getFileName().toString();
                            // The length check requires at least one character between the prefix
                            // and the extension, so "log..txt" does not match.
                            if (!name.startsWith(prefix) || !name.endsWith(append)
                                    || name.length() <= prefix.length() + append.length()) {
                                return false;
                            }
                            String middle = name.substring(prefix.length(),
                                    name.length() - append.length());
                            return middle.chars().allMatch(Character::isDigit);
                        }
                    })
                    .max(Comparator.comparingLong(RollingFileStore::parseIndex));
            if (latest.isPresent()) {
                return latest.get();
            } else {
                return null;
            }
        }
    }

    // parse index from eg `log.123.txt` (123)
    private static long parseIndex(Path path) {
        String name = path.getFileName().toString();
        int dotIdx = name.lastIndexOf('.');
        int prevDotIdx = name.lastIndexOf('.', dotIdx - 1);
        // Takes the text between the last two dots; only names that passed findLatest's filter
        // reach here, so that text is all digits.
        String indexStr = name.substring(prevDotIdx + 1, dotIdx);
        return Long.parseLong(indexStr);
    }


}
