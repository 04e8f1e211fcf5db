package com.privitra.smb2.file;

import com.privitra.smb2.utilities.EnumWithLongValue;

/**
 * File information classes (MS-FSCC 2.4).
 */
public enum FileInformationClass implements EnumWithLongValue<FileInformationClass> {
	FileDirectoryInformation(0x01),
	FileFullDirectoryInformation(0x02),
	FileBothDirectoryInformation(0x03),
	FileBasicInformation(0x04),
	FileStandardInformation(0x05),
	FileInternalInformation(0x06),
	FileEaInformation(0x07),
	FileAccessInformation(0x08),
	FileNameInformation(0x09),
	FileRenameInformation(0x0A),
	FileNamesInformation(0x0C),
	FileDispositionInformation(0x0D),
	FilePositionInformation(0x0E),
	FileFullEaInformation(0x0F),
	FileModeInformation(0x10),
	FileAlignmentInformation(0x11),
	FileAllInformation(0x12),
	FileAllocationInformation(0x13),
	FileEndOfFileInformation(0x14),
	FileAlternateNameInformation(0x15),
	FileStreamInformation(0x16),
	FileIdBothDirectoryInformation(0x25),
	FileIdFullDirectoryInformation(0x26);

	private final long value;

	private FileInformationClass(long value) {
		this.value = value;
	}

	@Override
	public long getLongValue() {
		return value;
	}
}
