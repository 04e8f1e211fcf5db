package com.privitra;

import java.io.OutputStream;
import java.nio.file.Path;

/**
 * A print job being written: its file, the open stream and whether data has arrived.
 */
public final class FileTransfer {
	public final Path path;
	public final OutputStream stream;
	public boolean started;

	public FileTransfer(Path path, OutputStream stream) {
		this.path = path;
		this.stream = stream;
	}
}
