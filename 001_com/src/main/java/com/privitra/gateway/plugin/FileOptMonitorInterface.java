/*
 * Receiver for file activity: recordFileOperation takes a file string and one of the FILE_OPT
 * codes 0 to 5, while renames arrive as two paths.
 */
package com.privitra.gateway.plugin;

import java.nio.file.Path;

public interface FileOptMonitorInterface {

    int FILE_OPT_CREATE = 0;
    int FILE_OPT_REMOVE = 1;
    int FILE_OPT_RENAME = 2;
    int FILE_OPT_DOWNLOAD = 3;
    int FILE_OPT_OPEN = 4;
    int FILE_OPT_CLOSE = 5;

    void recordFileOperation(String file, int optCode);

    void recordFileRename(Path fromPath, Path toPath);
}
