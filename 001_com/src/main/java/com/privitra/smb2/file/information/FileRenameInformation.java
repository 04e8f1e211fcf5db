package com.privitra.smb2.file.information;

import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.commons.buffer.DataView;

/*
 FileRenameInformation for SMB2 (MS-FSCC 2.4.37.2): the new name, relative to the share root.
*/
public class FileRenameInformation {

	private final boolean replaceIfExists;
	private final long rootDirectory;
	private final String fileName;

	public FileRenameInformation(boolean replaceIfExists, long rootDirectory, String fileName) {
		this.replaceIfExists = replaceIfExists;
		this.rootDirectory = rootDirectory;
		this.fileName = fileName;
	}

	public void writeToBuffer(DataView dataView) {
		byte[] name = fileName.getBytes(Charsets.UTF_16LE);
		dataView.writeBoolean(replaceIfExists);
		dataView.writeReserved(7);
		dataView.writeInt64(rootDirectory);
		dataView.writeInt32(name.length);
		dataView.writeRawBytes(name);
	}
}
