package com.privitra.smb2.file.information;

import com.privitra.protocol.commons.buffer.DataView;

/*
 This information class is used to delete or set the deletion pending state of a file.
*/


public class FileDispositionInformation {

	private boolean deletePending;

	/**
	 * With no argument the file is marked for deletion.
	 */
	public FileDispositionInformation() {
		this.deletePending = true;
	}

	public FileDispositionInformation(boolean deletePending) {
		this.deletePending = deletePending;
	}

	// ==================== SerializeMethodBegin ====================
	public void writeToBuffer(DataView dataView) throws IllegalArgumentException {
		// Only the single flag is written, in DataView's boolean form.
		dataView.writeBoolean(deletePending);
	}
	// ==================== SerializeMethodEnd ====================

	public boolean isDeletePending() {
		return this.deletePending;
	}
}
