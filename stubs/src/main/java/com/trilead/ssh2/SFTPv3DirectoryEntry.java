/*
 * Stand-in for com.trilead.ssh2.SFTPv3DirectoryEntry of the vendor's trilead-ssh2 build: one name of a folder listing of the
 * stubs/ SFTPv3Client, with its attributes (made from ganymed-ssh2's ch.ethz.ssh2.SFTPv3DirectoryEntry).
 */
package com.trilead.ssh2;

public class SFTPv3DirectoryEntry {
    public String filename;
    public SFTPv3FileAttributes attributes;

    SFTPv3DirectoryEntry(String filename, SFTPv3FileAttributes attributes) {
        this.filename = filename;
        this.attributes = attributes;
    }
}
