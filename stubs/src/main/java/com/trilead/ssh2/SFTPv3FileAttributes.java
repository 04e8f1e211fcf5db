/*
 * Stand-in for com.trilead.ssh2.SFTPv3FileAttributes of the vendor's trilead-ssh2 build: the size, modification time and
 * kind of a remote file, taken from the ch.ethz.ssh2.SFTPv3FileAttributes of the served ganymed-ssh2 (null where the server
 * sent none).
 */
package com.trilead.ssh2;

public class SFTPv3FileAttributes {
    public Long size;
    /** Seconds since 1970. */
    public Integer mtime;
    private final ch.ethz.ssh2.SFTPv3FileAttributes attributes;

    SFTPv3FileAttributes(ch.ethz.ssh2.SFTPv3FileAttributes attributes) {
        this.attributes = attributes;
        this.size = attributes.size;
        this.mtime = attributes.mtime;
    }

    public boolean isDirectory() {
        return attributes.isDirectory();
    }
}
