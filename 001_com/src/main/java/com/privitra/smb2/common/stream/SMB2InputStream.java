/*
 * Reads a remote SMB2 file sequentially as an InputStream, opening it read-only in the constructor
 * and tracking its own offset into the file. Each read compares that offset with the file's
 * reported size to signal end of stream, reads at the offset through SMB2File and advances by the
 * count returned. close() releases the handle and, if requested, then deletes the path on the
 * share.
 */
package com.privitra.smb2.common.stream;

import com.privitra.protocol.smb2.SMBException;
import com.privitra.smb2.common.SMB2File;
import com.privitra.smb2.common.SMB2Share;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;

public class SMB2InputStream extends InputStream {

	// metadata
	private SMB2Share share;
	private SMB2File file;
	private final String path;

	// opts
	private final boolean deleteOnClose;

	// state
	private long fileOffset = 0;

	public SMB2InputStream(SMB2Share share, String path, boolean deleteOnClose) throws NoSuchFileException,
			IOException, SMBException {

		this.share = share;
		this.path = path;
		this.deleteOnClose = deleteOnClose;

		file = new SMB2File(share, path);
		file.openForRead();
	}

	@Override
	public int read() throws IOException {
		// End of stream is decided from getFileSize(), not from what the remote read returns.
		if (fileOffset >= file.getFileSize())
			return -1;

		try {
			int read = file.read(fileOffset);
			fileOffset++;
			return read;
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public int read(byte[] bs) throws IOException {
		if (fileOffset >= file.getFileSize())
			return -1;

		try {
			int read = file.read(bs, fileOffset);
			fileOffset += read;
			return read;
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public int read(byte[] bs, int off, int len) throws IOException {
		if (fileOffset >= file.getFileSize())
			return -1;

		try {
			int read = file.read(bs, fileOffset, off, len);
			fileOffset += read;
			return read;
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public long skip(long n) throws IOException {
		long remaining;
		// Skipping at or past the end lands exactly on the end and returns only the bytes that
		// were left; e.g. size 100, offset 90 and skip(25) returns 10.
		if ((remaining = (file.getFileSize() - fileOffset)) <= n) {
			fileOffset = file.getFileSize();
			return remaining;
		}

		fileOffset += n;
		return n;
	}

	@Override
	public int available() throws IOException {
		long remaining;
		// An offset past the reported size gives a negative remainder, which is reported as 0.
		if ((remaining = (file.getFileSize() - fileOffset)) < 0)
			return 0;

		return (int) remaining;
	}

	@Override
	public void close() throws IOException {
		try {
			file.close();

			// delete on close
			if (deleteOnClose)
				share.deleteFile(path);
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
