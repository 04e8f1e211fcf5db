package com.privitra.gateway.plugin;

import java.io.IOException;
import java.nio.file.Path;

/**
 * existingFileOption is EXISTING_FILE_RENAME or EXISTING_FILE_REPLACE and decides what createFile
 * does when the target file is already there.
 */
public interface FileWritterInterface {

    int EXISTING_FILE_RENAME = 0;
    int EXISTING_FILE_REPLACE = 1;


    void cancel() throws IOException;

    /**
     * Just handle the existing file case.
     *
     * @param savePath
     * @param existingFileOption
     * @throws IOException
     */
    String createFile(Path savePath, int existingFileOption) throws IOException;

    void close();

    /**
     * offsetOfTheFile is where the data goes in the file, fileSize the total expected size, and
     * frameOffset where the data starts in the array.
     */
    boolean write(long offsetOfTheFile, long fileSize, byte[] data, int frameOffset);

    /**
     * get the offset
     */
    long getOffset();

    long getSize();

    int getId();

    /**
     * return the encoded file name, in other words, the file name is encoded in
     * BASE64
     */
    String getEncodedName();

    /**
     * get the original file name
     */
    String getName();

    String getAbsolutePath();
}
