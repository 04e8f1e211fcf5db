/*
 * Exposes a remote file on an SMB2 share as a SeekableByteChannel, translating NIO open options
 * into the SMB2File open call chosen in the constructor. The channel keeps its own position and a
 * cached size; read and write move the position by the count the file reports, and writes past the
 * end grow the cached size. truncate(long) pushes a new size to the server at once, and when
 * TRUNCATE_EXISTING was given, close() sends the cached size again before releasing the handle.
 * read, write, close and truncate rethrow SMBException as IOException.
 */
package com.privitra.smb2.common.stream;

import com.privitra.protocol.smb2.SMBException;
import com.privitra.smb2.common.SMB2File;
import com.privitra.smb2.common.SMB2Share;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.util.Set;

public class SMB2ByteChannel implements SeekableByteChannel {

	private SMB2Share share;
	private SMB2File file;
	private final String path;
	private Set<OpenOption> opts;

	// opts
	private boolean read;
	private boolean write;
	private boolean deleteOnClose;
	private boolean append;
	private boolean truncate;
	private boolean create;
	private boolean createNew;

	// pointer
	private long position = 0;

	// state
	private long size;
	private boolean open = false;

	public SMB2ByteChannel(SMB2Share share, String path, Set<OpenOption> opts) throws NoSuchFileException, IOException, SMBException {
		this.share = share;
		this.path = path;
		this.opts = opts;
		parseOptions();

		file = new SMB2File(share, path);

		// READ picks read-only or read-write, and without READ the file is opened for write only,
		// so an empty option set also opens for write. CREATE or CREATE_NEW both pass true as the
		// create flag.
		if (read) {
			if (write)
				file.openForReadAndWrite((create || createNew));
			else
				file.openForRead();
		} else
			file.openForWrite((create || createNew));

		open = true;
		// size() reports this cached value from here on, changed only by this channel's own write
		// and truncate calls.
		size = file.getFileSize();

		if (append)
			position = file.getFileSize();

		// TRUNCATE_EXISTING is checked after APPEND, so with both the position ends at 0. The zero
		// size is only cached here and reaches the server in close() through setAttribute.
		if (truncate) {
			position = 0;
			if (write)
				size = 0;
		}
	}

	private void parseOptions() {
		read = opts.contains(StandardOpenOption.READ);
		write = opts.contains(StandardOpenOption.WRITE);
		deleteOnClose = opts.contains(StandardOpenOption.DELETE_ON_CLOSE);
		append = opts.contains(StandardOpenOption.APPEND);
		truncate = opts.contains(StandardOpenOption.TRUNCATE_EXISTING);
		create = opts.contains(StandardOpenOption.CREATE);
		createNew = opts.contains(StandardOpenOption.CREATE_NEW);
		create = opts.contains(StandardOpenOption.CREATE);
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void close() throws IOException {
		// Closing a closed channel has no effect (Channel.close).
		if (!open)
			return;
		// If any step fails, the IOException is thrown before open is cleared, so isOpen() still
		// returns true afterwards.
		try {
			// apply truncate changes
			if (truncate)
				file.setAttribute("size", size);

			file.close();

			// delete on close
			if (deleteOnClose)
				share.deleteFile(path);
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
		open = false;
	}

	@Override
	public int read(final ByteBuffer buffer) throws IOException {
		try {
			long available;
			// Returns -1 once the position reaches the cached size. Otherwise the request is
			// capped at the smaller of the buffer's free space and the bytes left; e.g. size 100,
			// position 90 and 64 bytes free gives a 10-byte request.
			if ((available = (size - position)) < 1)
				return -1;

			byte[] bytes = new byte[(int) Math.min(buffer.remaining(), available)];

			int count = file.read(bytes, position);

			position += count;
			buffer.put(bytes);

			return count;
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public int write(final ByteBuffer buffer) throws IOException {
		try {
			// With APPEND every write starts at the cached size, whatever the current position is.
			if (append)
				position = size;

			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);

			int written = file.write(bytes, position);

			position += written;

			// Writing beyond the end grows the cached size; e.g. size 10, position 8 and 5 bytes
			// written give position 13 and size 13.
			if (position > size)
				size = position;

			return written;
		} catch (SMBException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public long position() throws IOException {
		return position;
	}

	@Override
	public SeekableByteChannel position(long position) throws IOException {
		// Seeking is refused under APPEND because write() would move the position back to the end
		// anyway.
		if (append)
			throw new UnsupportedOperationException("Unsupported truncate against file with APPEND option.");
		this.position = position;
		return this;
	}

	@Override
	public long size() throws IOException {
		return size;
	}

	@Override
	public SeekableByteChannel truncate(long size) throws IOException {
		if (append)
			throw new UnsupportedOperationException("Unsupported truncate against file with APPEND option.");
		// The cached size and position are lowered before the remote call, so they already hold
		// the new values if setAttribute fails; e.g. position 50 with truncate(20) becomes 20.
		this.size = size;
		if (position > size)
			position = size;

		try {
			file.setAttribute("size", size);
		} catch (SMBException e) {
			throw new IOException(e);
		}
		return this;
	}
}
