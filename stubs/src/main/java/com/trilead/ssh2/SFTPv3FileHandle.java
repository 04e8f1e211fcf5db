/*
 * Stand-in for com.trilead.ssh2.SFTPv3FileHandle of the vendor's trilead-ssh2 build: an open remote file of the stubs/
 * SFTPv3Client, holding the ch.ethz.ssh2.SFTPv3FileHandle of the served ganymed-ssh2 that the client hands on.
 */
package com.trilead.ssh2;

public class SFTPv3FileHandle {
    final ch.ethz.ssh2.SFTPv3FileHandle handle;

    SFTPv3FileHandle(ch.ethz.ssh2.SFTPv3FileHandle handle) {
        this.handle = handle;
    }
}
