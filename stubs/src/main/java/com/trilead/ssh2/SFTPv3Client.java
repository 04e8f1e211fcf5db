/*
 * Stand-in for com.trilead.ssh2.SFTPv3Client of the vendor's trilead-ssh2 build: an SFTP (v3) client on a connection (list,
 * stat, open/create/append, read, write, mkdir, remove, rename), handing on to ch.ethz.ssh2.SFTPv3Client of the served
 * ganymed-ssh2. Handles, attributes and directory entries are this package's stand-ins around ganymed's.
 */
package com.trilead.ssh2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SFTPv3Client {
    private final ch.ethz.ssh2.SFTPv3Client client;

    public SFTPv3Client(Connection connection) throws IOException {
        client = new ch.ethz.ssh2.SFTPv3Client(connection.connection);
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public List<SFTPv3DirectoryEntry> ls(String dirName) throws IOException {
        List<SFTPv3DirectoryEntry> entries = new ArrayList<>();
        for (ch.ethz.ssh2.SFTPv3DirectoryEntry e : client.ls(dirName)) {
            entries.add(new SFTPv3DirectoryEntry(e.filename, new SFTPv3FileAttributes(e.attributes)));
        }
        return entries;
    }

    public SFTPv3FileAttributes stat(String path) throws IOException {
        return new SFTPv3FileAttributes(client.stat(path));
    }

    public SFTPv3FileAttributes lstat(String path) throws IOException {
        return new SFTPv3FileAttributes(client.lstat(path));
    }

    public void mkdir(String dirName, int posixPermissions) throws IOException {
        client.mkdir(dirName, posixPermissions);
    }

    public void rm(String fileName) throws IOException {
        client.rm(fileName);
    }

    public void rmdir(String dirName) throws IOException {
        client.rmdir(dirName);
    }

    public void mv(String oldPath, String newPath) throws IOException {
        client.mv(oldPath, newPath);
    }

    public SFTPv3FileHandle openFileRO(String fileName) throws IOException {
        return new SFTPv3FileHandle(client.openFileRO(fileName));
    }

    public SFTPv3FileHandle createFile(String fileName) throws IOException {
        return new SFTPv3FileHandle(client.createFile(fileName));
    }

    /** Opens an existing file for reading and writing, writes going to its end. */
    public SFTPv3FileHandle openFileRWAppend(String fileName) throws IOException {
        return new SFTPv3FileHandle(client.openFileRWAppend(fileName));
    }

    /** Reads up to len bytes at fileOffset; -1 at the end of the file. */
    public int read(SFTPv3FileHandle handle, long fileOffset, byte[] dst, int dstOffset, int len) throws IOException {
        return client.read(handle.handle, fileOffset, dst, dstOffset, len);
    }

    public void write(SFTPv3FileHandle handle, long fileOffset, byte[] src, int srcOffset, int len) throws IOException {
        client.write(handle.handle, fileOffset, src, srcOffset, len);
    }

    public void closeFile(SFTPv3FileHandle handle) throws IOException {
        client.closeFile(handle.handle);
    }

    public void close() {
        client.close();
    }
}
