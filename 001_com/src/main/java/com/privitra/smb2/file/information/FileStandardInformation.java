package com.privitra.smb2.file.information;

import com.privitra.protocol.commons.buffer.DataView;

/*
 FileStandardInformation (MS-FSCC 2.4.41): sizes, link count and whether the entry is a directory.
*/
public class FileStandardInformation {

	private final long allocationSize;
	private final long endOfFile;
	private final long numberOfLinks;
	private final boolean deletePending;
	private final boolean directory;

	public FileStandardInformation(long allocationSize, long endOfFile, long numberOfLinks, boolean deletePending,
			boolean directory) {
		this.allocationSize = allocationSize;
		this.endOfFile = endOfFile;
		this.numberOfLinks = numberOfLinks;
		this.deletePending = deletePending;
		this.directory = directory;
	}

	public static FileStandardInformation parseFileStandardInformation(DataView dataView) {
		long allocationSize = dataView.readInt64();
		long endOfFile = dataView.readInt64();
		long numberOfLinks = dataView.readInt32();
		boolean deletePending = dataView.readBoolean();
		boolean directory = dataView.readBoolean();
		return new FileStandardInformation(allocationSize, endOfFile, numberOfLinks, deletePending, directory);
	}

	public long getAllocationSize() {
		return allocationSize;
	}

	public long getEndOfFile() {
		return endOfFile;
	}

	public boolean isDirectory() {
		return directory;
	}
}
