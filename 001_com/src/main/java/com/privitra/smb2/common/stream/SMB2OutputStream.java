/*
 * Writes a remote SMB2 file through an OutputStream, opening it for write in the constructor and
 * keeping the next write offset itself. Each write goes to SMB2File at that offset and advances it
 * by the count written, and flush asks the share to flush the open file id. On close the handle is
 * released first, then the file size is set to the final offset, then the path is deleted if
 * DELETE_ON_CLOSE was given.
 */
package com.privitra.smb2.common.stream;

import com.privitra.protocol.smb2.SMBException;
import com.privitra.smb2.common.SMB2File;
import com.privitra.smb2.common.SMB2Share;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.util.Set;

public class SMB2OutputStream extends OutputStream {

	// metadata
	private SMB2Share share;
	private SMB2File file;
	private final String path;
	private Set<OpenOption> opts;

	// opts
	private boolean deleteOnClose;
	private boolean append;
	private boolean truncate;
	private boolean create;
	private boolean createNew;

	// state
	private long fileOffset = 0;

	public SMB2OutputStream(SMB2Share share, String path, Set<OpenOption> opts)
			throws NoSuchFileException, IOException, SMBException {
		this.share = share;
		this.path = path;
		this.opts = opts;
		parseOptions();

		file = new SMB2File(share, path);
		// Only CREATE_NEW decides the create flag passed to openForWrite.
		file.openForWrite(createNew);

		// APPEND starts after the current content; TRUNCATE_EXISTING is checked last and resets
		// the offset to 0, so it wins when both are given.
		if (append)
			fileOffset = file.getFileSize();

		if (truncate)
			fileOffset = 0;
	}

	private void parseOptions() {
		deleteOnClose = opts.contains(StandardOpenOption.DELETE_ON_CLOSE);
		append = opts.contains(StandardOpenOption.APPEND);
		truncate = opts.contains(StandardOpenOption.TRUNCATE_EXISTING);
		create = opts.contains(StandardOpenOption.CREATE);
		createNew = opts.contains(StandardOpenOption.CREATE_NEW);
		create = opts.contains(StandardOpenOption.CREATE);
	}

	@Override
	public void write(int b) throws IOException {
		try {
			file.write((byte) b, fileOffset);
			fileOffset++;
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public void write(byte[] bs) throws IOException {
		try {
			int written = file.write(bs, fileOffset);
			fileOffset += written;
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public void write(byte[] bs, int off, int len) throws IOException {
		try {
			int written = file.write(bs, fileOffset, off, len);
			fileOffset += written;
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public void flush() throws IOException {
		try {
			share.flush(file.getFileId());
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public void close() throws IOException {
		try {
			// The size is set by path after the handle is closed, so anything past the last
			// written offset is cut off; e.g. writing 10 bytes at offset 0 into a 100-byte file
			// leaves a 10-byte file.
			file.close();

			// truncate to the written end
			share.setAttribute(path, "size", fileOffset);

			// delete on close
			if (deleteOnClose)
				share.deleteFile(path);
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
