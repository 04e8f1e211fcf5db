package com.privitra.gateway.plugin;

import java.io.IOException;

/**
 * The client side of a file transfer: file lists and file data go to the browser through it.
 */
public interface FileReaderInterface {

	void showMessge(int messageId, String data) throws IOException;

	void fileList(String json) throws IOException;

	void openFile(int handleId, String name, long size) throws IOException;

	void reqFile(int handleId, long offset, long length) throws IOException;

	void closeFile(int handleId) throws IOException;

	void readyToDownload(String name, String tarFile) throws IOException;

	void close();
}
