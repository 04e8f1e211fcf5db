package com.privitra.smb2.file;

import com.privitra.smb2.utilities.EnumWithLongValue;

/**
 * File system information classes (MS-FSCC 2.5).
 */
public enum FileSystemInformationClass implements EnumWithLongValue<FileSystemInformationClass> {
	FileFsVolumeInformation(0x01),
	FileFsSizeInformation(0x03),
	FileFsDeviceInformation(0x04),
	FileFsAttributeInformation(0x05),
	FileFsFullSizeInformation(0x07);

	private final long value;

	private FileSystemInformationClass(long value) {
		this.value = value;
	}

	@Override
	public long getLongValue() {
		return value;
	}
}
