/*
 * Read-only holder, with no setters, for the metadata that SMB2DiskEntry.readArributes gathers:
 * three timestamps, the entry-type flags, the size and the handle used as key. The accessor names
 * follow java.nio.file.attribute.BasicFileAttributes, though this class does not implement that
 * interface and returns SMB2FileTime values.
 */
package com.privitra.smb2.common;

import com.privitra.smb2.utilities.SMB2FileTime;

public class SMB2FilePathFileAttributes {
    private SMB2FileTime lastModifiedTime;  // file attribute
    private SMB2FileTime lastAccessTime;    // file attribute
    private SMB2FileTime creationTime;  // file attribute
    private boolean isRegularFile;
    private boolean isDirectory;
    private boolean isSymbolicLink;
    private boolean isOther;
    private long size;
    /**
     * Holds the SMB2FileId that readArributes used for its queries, typed as Object.
     */
    private Object fileKey;

    /**
     * Times arrive in creation, last-access, last-modified order, which differs from the field
     * order, and readArributes passes them in this order.
     */
    public SMB2FilePathFileAttributes(SMB2FileTime creationTime, SMB2FileTime lastAccessTime, SMB2FileTime lastModifiedTime, boolean isRegularFile, boolean isDirectory, boolean isSymbolicLink, boolean isOther, long size, Object fileKey) {
        this.creationTime = creationTime;
        this.lastAccessTime = lastAccessTime;
        this.lastModifiedTime = lastModifiedTime;
        this.isRegularFile = isRegularFile;
        this.isDirectory = isDirectory;
        this.isSymbolicLink = isSymbolicLink;
        this.isOther = isOther;
        this.size = size;
        this.fileKey = fileKey;
    }

    public SMB2FileTime lastModifiedTime() {
        return lastModifiedTime;
    }

    public SMB2FileTime lastAccessTime() {
        return lastAccessTime;
    }

    public SMB2FileTime creationTime() {
        return creationTime;
    }

    public boolean isRegularFile() {
        return isRegularFile;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public boolean isSymbolicLink() {
        return isSymbolicLink;
    }

    public boolean isOther() {
        return isOther;
    }

    public long size() {
        return size;
    }

    public Object fileKey() {
        return fileKey;
    }
}
