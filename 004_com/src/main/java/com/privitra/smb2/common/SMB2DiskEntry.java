/*
 * Wraps a file or folder on an SMB2 share and changes or reads its metadata with query-info and
 * set-info requests sent through the share. Each public operation follows one pattern. If fileId
 * is null, it calls the subclass's open with the access it needs and then uses fileId as the
 * handle. It sends a request, reads the response with share.read, and on success closes that
 * temporary handle and resets fileId to null. A handle the caller already holds is used as is and
 * left open.
 */
package com.privitra.smb2.common;

import com.privitra.ProtocolUtil;
import com.privitra.protocol.commons.Endian;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.SMBException;
import com.privitra.protocol.smb2.messages.request.SMB2QueryInfoRequest;
import com.privitra.protocol.smb2.messages.request.SMB2SetInfoRequest;
import com.privitra.protocol.smb2.messages.response.SMB2QueryInfoResponse;
import com.privitra.smb2.file.AccessMask;
import com.privitra.smb2.file.FileAttributes;
import com.privitra.smb2.file.FileInformationClass;
import com.privitra.smb2.file.information.FileBasicInformation;
import com.privitra.smb2.file.information.FileEndOfFileInformation;
import com.privitra.smb2.file.information.FileRenameInformation;
import com.privitra.smb2.file.information.FileStandardInformation;
import com.privitra.smb2.utilities.SMB2FileTime;

import java.io.IOException;
import java.nio.file.AccessMode;
import java.nio.file.attribute.FileTime;
import java.util.EnumSet;

/**
 * Subclasses supply open; the other methods need only share and fileId, and fileId is the one
 * mutable field they all read and reset.
 */
public abstract class SMB2DiskEntry {
	/**
	 * Share that hosts this disk entry
	 */
	protected SMB2Share share;
	/**
	 * Disk entry (File/Folder) name
	 */
	protected String fileName;
	/**
	 * File or Directory id.
	 */
	protected SMB2FileId fileId;
	
	/**
	 * Create a disk entry specified by name with associated share.
	 * 
	 * @param share Share associated with this disk entry
	 * @param name Name of the disk entry
	 */
	public SMB2DiskEntry(SMB2Share share, String name) {
		this.share = share;
		// A null name is stored as the empty string, so getFileName and the error messages never
		// see null.
		this.fileName = name == null ? "" : name;
	}
	
	/**
	 * The method is used by sub-classes to create or open a disk entry according to
	 * a set of security options and attributes specified by 'accessModes' argument.
	 * 
	 * @param accessModes Access modes that define security options and attributes.
	 * @throws IOException
	 * @throws SMBException
	 */
	protected abstract void open(EnumSet<AccessMask> accessModes)
	throws IOException, SMBException;
	
	/**
	 * Get disk entry name
	 * 
	 * @return The disk entry name
	 */
	public String getFileName() {
		return this.fileName;
	}
	
	/**
	 * Get SMB2 file identifier that represents this disk entry
	 * 
	 * @return SMB2 file identifier that represents this disk entry
	 */
	public SMB2FileId getFileId() {
		return this.fileId;
	}
	
	/**
	 * Get an {@link SMB2Share} instance that this disk entry is residing in.
	 * 
	 * @return An {@link SMB2Share} instance associated with this disk entry.
	 */
	public SMB2Share getShare() {
		return this.share;
	}
	
	/**
	 * Rename this disk entry.
	 * 
	 * Note: this method will fail if the target file name exists.
	 * 
	 * @param newName New file name
	 * @throws SMBException
	 * @throws IOException
	 * @see #rename(String, boolean)
	 */
	public void rename(String newName)
	throws SMBException, IOException {
		this.rename(newName, false);
	}
	
	/**
	 * Rename this disk entry with the new name specified by method argument
	 * 'newName'. If the argument replaceIfExists is true, the target file
	 * is overwritten if it is exist; otherwise, the method fails if the new
	 * file name has been existed.
	 * 
	 * @param newName New file name
	 * @param replaceIfExists Overwrite if the new file name exists. 
	 * @throws SMBException
	 * @throws IOException
	 */
	public void rename(String newName, boolean replaceIfExists)
	throws SMBException, IOException {
		
		// Records whether this call owns the handle; only a handle opened here is closed at the
		// end. DELETE is requested with read and write because this handle is used for a rename.
		boolean closeFileAfterOp = (this.fileId == null);
		if(closeFileAfterOp) {
			this.open(EnumSet.of(AccessMask.GENERIC_READ,
				AccessMask.GENERIC_WRITE, AccessMask.DELETE));
		}
		
		// replaceIfExists travels inside the rename structure, so the server decides whether an
		// existing target blocks the rename.
		FileRenameInformation renameInfo =
		 	new FileRenameInformation(replaceIfExists, 0L, newName);
		// The payload is encoded little-endian, SMB2's byte order, and getAvailableData passes on
		// the bytes written by writeToBuffer.
		DataView dv = new DataView(Endian.LITTLE);
		renameInfo.writeToBuffer(dv);
		
		SMB2SetInfoRequest req = new SMB2SetInfoRequest(
			this.share.getDialect(), this.share.getSessionId(),
			this.share.getShareId(), SMB2SetInfoType.SMB2_0_INFO_FILE,
			this.fileId, FileInformationClass.FileRenameInformation,
			null, dv.getAvailableData());
		
		// read is given the request just sent and returns its reply as a generic packet, which is
		// checked with isError before anything else.
		this.share.send(req);
		SMB2Packet respPeek = this.share.read(req);
		// On an error status the method throws at once; the close step below runs only on success.
		if(respPeek.isError()) {
			throw new SMBException("Failed tp rename file \""
				+ this.fileName + "\", returned status \""
				+ respPeek.getStatus() + "\".");
		}
		
		// Resetting fileId to null makes the next operation see no handle and open its own.
		if(closeFileAfterOp) {
			this.share.closeWithFileId(this.fileId);
			this.fileId = null;
		}
	}
	
	/**
	 * Check if this disk entry is hidden
	 * 
	 * @return true if it is hidden; otherwise, false.
	 * @throws IOException
	 * @throws SMBException
	 */
	public boolean isHidden()
	throws IOException, SMBException {
		
		// Only read access is asked for, since the attributes are only queried here.
		boolean closeFileAfterOp = (this.fileId == null);
		if(closeFileAfterOp) {
			this.open(EnumSet.of(AccessMask.GENERIC_READ));
		}
		
		// FileBasicInformation is queried because its attribute mask carries the hidden bit.
		SMB2QueryInfoRequest request = new SMB2QueryInfoRequest(share.getDialect(),
			share.getSessionId(), share.getShareId(), this.fileId,
			SMB2QueryInfoType.SMB2_0_INFO_FILE,
			FileInformationClass.FileBasicInformation, null, null, null, 0);
		
		share.send(request);
		SMB2Packet respPeek = this.share.read(request);
		// Stays false when the server returns an error; unlike the other queries in this class, no
		// exception is thrown for that case.
		boolean isHidden = false;
		
		if(!respPeek.isError()) {
			SMB2QueryInfoResponse queryInfoResp = (SMB2QueryInfoResponse) respPeek;
			DataView dv = new DataView(queryInfoResp.getOutputBuffer());
			FileBasicInformation fileBasicInfo = FileBasicInformation.parseFileBasicInformation(dv);
			// Only the FILE_ATTRIBUTE_HIDDEN bit is tested; other bits in the mask do not affect
			// the result.
			isHidden = ProtocolUtil.isBitSet(fileBasicInfo.getFileAttributes(),
				FileAttributes.FILE_ATTRIBUTE_HIDDEN);
			// The temporary handle is closed only inside the success branch.
			if(closeFileAfterOp) {
				this.share.closeWithFileId(this.fileId);
				this.fileId = null;
			}
		}
		return isHidden;
	}
	
	/**
	 * Tests each mode by opening with the matching generic right and closing that handle at once;
	 * any exception from open propagates, so a normal return means every listed mode could be
	 * opened. An empty array returns without contacting the server.
	 */
	public void checkAccess(AccessMode[] modes)
	throws IOException, SMBException {
		// Saved because each probe open puts its own handle into fileId.
		SMB2FileId callerFileId = this.fileId;
		
		for (AccessMode accMode : modes) {
			switch(accMode) {
			case READ:
				this.open(EnumSet.of(AccessMask.GENERIC_READ));
				// This closes the handle of this check; the caller's handle is put back below.
				this.share.closeWithFileId(this.fileId);
				break;
			case WRITE:
				this.open(EnumSet.of(AccessMask.GENERIC_WRITE));
				this.share.closeWithFileId(this.fileId);
				break;
			case EXECUTE:
				this.open(EnumSet.of(AccessMask.GENERIC_EXECUTE));
				this.share.closeWithFileId(this.fileId);
				break;
			// java.nio.file.AccessMode defines only READ, WRITE and EXECUTE, so this branch
			// handles anything outside those three.
			default:
				throw new UnsupportedOperationException("Unsupported check access "
					+ "mode: \"" + accMode + "\".");
			}
			// Restoring after every mode leaves fileId at the caller's value, null or a live
			// handle, once the loop ends.
			this.fileId = callerFileId;
		}
	}
	
	/**
	 * Builds the result from two queries on one handle: FileBasicInformation supplies the three
	 * timestamps and the attribute mask, and FileStandardInformation supplies the size. If either
	 * query fails, it throws IOException.
	 */
	public SMB2FilePathFileAttributes readArributes()
	throws IOException, SMBException {
		
		boolean closeFileAfterOp = (this.fileId == null);
		if(closeFileAfterOp) {
			this.open(EnumSet.of(AccessMask.GENERIC_READ));
		}
		
		SMB2QueryInfoRequest request = new SMB2QueryInfoRequest(share.getDialect(),
			share.getSessionId(), share.getShareId(), this.fileId,
			SMB2QueryInfoType.SMB2_0_INFO_FILE,
			FileInformationClass.FileBasicInformation, null, null, null, 0);
		share.send(request);
		SMB2Packet respPeek = this.share.read(request);
		
		if(respPeek.isError()) {
			throw new IOException("Failed to get the basic information for the file: "
				+ this.getFileName());
		}
		else {
			SMB2QueryInfoResponse queryInfoResp = (SMB2QueryInfoResponse) respPeek;
			DataView dv = new DataView(queryInfoResp.getOutputBuffer());
			FileBasicInformation fileBasicInfo = FileBasicInformation.parseFileBasicInformation(dv);
			
			SMB2FileTime creationTime = fileBasicInfo.getCreationTime();
			SMB2FileTime lastAccessTime = fileBasicInfo.getLastAccessTime();
			SMB2FileTime lastWriteTime = fileBasicInfo.getLastWriteTime();
			long fileAttributes = fileBasicInfo.getFileAttributes();
			// Example: a mask with only the directory bit gives isDirectory true and isRegularFile
			// false, and a mask with neither the directory nor the reparse-point bit gives
			// isRegularFile true.
			boolean isDirectory = ProtocolUtil.isBitSet(fileAttributes,
				FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
			boolean isReparsePoint = ProtocolUtil.isBitSet(fileAttributes,
				FileAttributes.FILE_ATTRIBUTE_REPARSE_POINT);
			boolean isRegularFile = !isDirectory && !isReparsePoint;
			// Other only when the entry is none of file, directory and reparse point.
			boolean isSymbolicLink = !isRegularFile && !isDirectory && !isReparsePoint;
			
			// Reuses the same handle; the basic values were copied into locals above because
			// respPeek, dv and queryInfoResp are overwritten by this second query.
			SMB2QueryInfoRequest request2 = new SMB2QueryInfoRequest(share.getDialect(),
				share.getSessionId(), share.getShareId(), this.fileId,
				SMB2QueryInfoType.SMB2_0_INFO_FILE,
				FileInformationClass.FileStandardInformation, null, null, null, 0);
			share.send(request2);
			respPeek = this.share.read(request2);
			
			if(respPeek.isError()) {
				throw new IOException("Failed to get the standard information for the file: "
					+ this.getFileName());
			}
			else {
				queryInfoResp = (SMB2QueryInfoResponse) respPeek;
				dv = new DataView(queryInfoResp.getOutputBuffer());
				FileStandardInformation fileStandardInfo =
					FileStandardInformation.parseFileStandardInformation(dv);
				
				// The size reported is the end-of-file value from the standard information, not an
				// allocation figure.
				long size = fileStandardInfo.getEndOfFile();
				SMB2FilePathFileAttributes fileAttrs = new SMB2FilePathFileAttributes(
					creationTime, lastAccessTime, lastWriteTime, isRegularFile, isDirectory,
					isReparsePoint, isSymbolicLink, size, this.getFileId());
				if(closeFileAfterOp) {
					this.share.closeWithFileId(this.fileId);
					this.fileId = null;
				}
				return fileAttrs;
			}
		}
	}
	
	/**
	 * Reads the current FileBasicInformation, replaces all three timestamps with the arguments and
	 * writes the whole structure back, so the attribute mask is sent unchanged.
	 */
	public void setTimes(SMB2FileTime lastModifiedTime,
	SMB2FileTime lastAccessTime, SMB2FileTime creationTime)
	throws IOException, SMBException {
		
		// Opens and closes at the end only when the entry was not open before.
		boolean closeFileAfterOp = (this.fileId == null);
		if(closeFileAfterOp) {
			this.open(EnumSet.of(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE));
		}
		
		SMB2QueryInfoRequest request = new SMB2QueryInfoRequest(share.getDialect(),
			share.getSessionId(), share.getShareId(), this.fileId,
			SMB2QueryInfoType.SMB2_0_INFO_FILE,
			FileInformationClass.FileBasicInformation, null, null, null, 0);
		
		share.send(request);
		SMB2Packet respPeek = this.share.read(request);
		
		if(respPeek.isError()) {
			throw new IOException("Failed to get the basic information for the file: "
				+ this.getFileName());
		}
		else {
			SMB2QueryInfoResponse queryInfoResp = (SMB2QueryInfoResponse) respPeek;
			DataView dv = new DataView(queryInfoResp.getOutputBuffer());
			FileBasicInformation fileBasicInfo = FileBasicInformation.parseFileBasicInformation(dv);
			fileBasicInfo.setLastWriteTime(lastModifiedTime);
			fileBasicInfo.setLastAccessTime(lastAccessTime);
			fileBasicInfo.setCreationTime(creationTime);
			
			// The view is cleared before reuse, so the set-info payload holds only the
			// re-serialized structure and not the bytes just parsed.
			dv.clear();
			fileBasicInfo.serializeToBuffer(dv);
			SMB2SetInfoRequest req = new SMB2SetInfoRequest(
				this.share.getDialect(), this.share.getSessionId(),
				this.share.getShareId(), SMB2SetInfoType.SMB2_0_INFO_FILE,
				this.fileId, FileInformationClass.FileBasicInformation, null,
				dv.getAvailableData());
			
			this.share.send(req);
			respPeek = this.share.read(req);
			if(respPeek.isError()) {
				throw new SMBException("Failed set time to the file \""
					+ this.fileName + "\", returned status \""
					+ respPeek.getStatus() + "\".");
			}
			if(closeFileAfterOp) {
				this.share.closeWithFileId(this.fileId);
				this.fileId = null;
			}
		}
	}
	
	/**
	 * Strips an optional view prefix before the first colon, which must be basic or dos in any
	 * case, and returns the bare name in the caller's spelling. Example: "dos:hidden" returns
	 * "hidden", "posix:owner" throws for the view, and ":size" keeps its colon because index 0 is
	 * not a prefix, so it fails the name check. Null throws SMBException, while a bad view or name
	 * throws UnsupportedOperationException.
	 */
	protected String validateAttributes(String attribute)
	throws SMBException {
		
		if(attribute == null) {
			throw new SMBException("Null attribute is not allowed.");
		}
		
		int colon = attribute.indexOf(":");
		if(colon > 0) {
			String view = attribute.substring(0, colon);
			attribute = attribute.substring(colon + 1);
			
			if(!"basic".equalsIgnoreCase(view) && !"dos".equalsIgnoreCase(view)) {
				throw new UnsupportedOperationException("Unsupported view name: \"" + view + "\".");
			}
		}
		
		if(!(attribute.equalsIgnoreCase("lastModifiedTime")
		|| attribute.equalsIgnoreCase("lastAccessTime")
		|| attribute.equalsIgnoreCase("creationTime")
		|| attribute.equalsIgnoreCase("hidden")
		|| attribute.equalsIgnoreCase("readonly") 
		|| attribute.equalsIgnoreCase("size"))) {
			throw new UnsupportedOperationException(
				"Setting attribute: \"" + attribute + "\" is not allowed.");
		}
		
		return attribute;
	}
	
	/**
	 * value must match the name: Long for size, FileTime for the three times, Boolean for hidden
	 * and readonly. A wrong type fails with ClassCastException, and null fails on unboxing or on
	 * toMillis. size is set with its own end-of-file request; the other names go through a
	 * read-modify-write of FileBasicInformation.
	 */
	public void setAttribute(String attribute, Object value)
	throws IOException, SMBException {
		
		attribute = this.validateAttributes(attribute);
		
		// Computed once for both branches; the size branch closes its own handle and returns
		// early.
		boolean closeFileAfterOp = (this.fileId == null);
		if("size".equalsIgnoreCase(attribute)) {
			// The cast and unboxing run before any handle is opened.
			long size = (Long) value;
			if(closeFileAfterOp) {
				this.open(EnumSet.of(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE));
			}
			DataView dv = new DataView(Endian.LITTLE);
			// Example: a size of 0 sets the end of file to zero and empties the file, while a
			// value past the current length extends it.
			FileEndOfFileInformation eofInfo = new FileEndOfFileInformation(size);
			eofInfo.serializeToBuffer(dv);
			
			SMB2SetInfoRequest req = new SMB2SetInfoRequest(
				this.share.getDialect(), this.share.getSessionId(),
				this.share.getShareId(), SMB2SetInfoType.SMB2_0_INFO_FILE,
				this.fileId, FileInformationClass.FileEndOfFileInformation,
				null, dv.getAvailableData());
			
			this.share.send(req);
			SMB2Packet respPeek = this.share.read(req);
			if(respPeek.isError()) {
				throw new SMBException("Failed set size attribute to the file \""
					+ this.fileName + "\", returned status \""
					+ respPeek.getStatus() + "\".");
			}
			if(closeFileAfterOp) {
				this.share.closeWithFileId(this.fileId);
				this.fileId = null;
			}
			return;
		}
		
		if(closeFileAfterOp) {
			this.open(EnumSet.of(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE));
		}
		
		SMB2QueryInfoRequest request = new SMB2QueryInfoRequest(share.getDialect(),
			share.getSessionId(), share.getShareId(), this.fileId,
			SMB2QueryInfoType.SMB2_0_INFO_FILE,
			FileInformationClass.FileBasicInformation, null, null, null, 0);
		
		share.send(request);
		SMB2Packet respPeek = this.share.read(request);
		
		if(respPeek.isError()) {
			throw new IOException("Failed to get the basic information for the file: "
				+ this.getFileName());
		}
		else {
			SMB2QueryInfoResponse queryInfoResp = (SMB2QueryInfoResponse) respPeek;
			DataView dv = new DataView(queryInfoResp.getOutputBuffer());
			FileBasicInformation fileBasicInfo = FileBasicInformation.parseFileBasicInformation(dv);
			
			// toMillis truncates to whole milliseconds, so precision finer than that in value is
			// lost before conversion.
			if("lastModifiedTime".equalsIgnoreCase(attribute)) {
				FileTime lmTime = (FileTime) value;
				fileBasicInfo.setLastWriteTime(SMB2FileTime.ofEpochMillis(lmTime.toMillis()));
			}
			else if("lastAccessTime".equalsIgnoreCase(attribute)) {
				FileTime lmTime = (FileTime) value;
				fileBasicInfo.setLastAccessTime(SMB2FileTime.ofEpochMillis(lmTime.toMillis()));
			}
			else if("creationTime".equalsIgnoreCase(attribute)) {
				FileTime lmTime = (FileTime) value;
				fileBasicInfo.setCreationTime(SMB2FileTime.ofEpochMillis(lmTime.toMillis()));
			}
			else if("hidden".equalsIgnoreCase(attribute)) {
				boolean isHidden = (Boolean) value;
				// The mask becomes an EnumSet, one flag is added or removed, and it is turned back
				// into a mask, so other flags present are kept. Adding a flag already set, or
				// removing one that is absent, leaves the mask as it was.
				EnumSet<FileAttributes> fileAttrs =
				 ProtocolUtil.enumSetFromLong(fileBasicInfo.getFileAttributes(), FileAttributes.class);
				if(isHidden) {
					fileAttrs.add(FileAttributes.FILE_ATTRIBUTE_HIDDEN);
				}
				else {
					fileAttrs.remove(FileAttributes.FILE_ATTRIBUTE_HIDDEN);
				}
				fileBasicInfo.setFileAttributes(ProtocolUtil.toLongMask(fileAttrs));
			}
			else if("readonly".equalsIgnoreCase(attribute)) {
				boolean isReadOnly = (Boolean) value;
				EnumSet<FileAttributes> fileAttrs =
				 ProtocolUtil.enumSetFromLong(fileBasicInfo.getFileAttributes(), FileAttributes.class);
				if(isReadOnly) {
					fileAttrs.add(FileAttributes.FILE_ATTRIBUTE_READONLY);
				}
				else {
					fileAttrs.remove(FileAttributes.FILE_ATTRIBUTE_READONLY);
				}
				fileBasicInfo.setFileAttributes(ProtocolUtil.toLongMask(fileAttrs));
			}
			
			// Every name validateAttributes allows, other than size, has a branch above, so the
			// structure written back always carries exactly one changed field.
			dv.clear();
			fileBasicInfo.serializeToBuffer(dv);
			SMB2SetInfoRequest req = new SMB2SetInfoRequest(
				this.share.getDialect(), this.share.getSessionId(),
				this.share.getShareId(), SMB2SetInfoType.SMB2_0_INFO_FILE,
				this.fileId, FileInformationClass.FileBasicInformation, null,
				dv.getAvailableData());
			
			this.share.send(req);
			respPeek = this.share.read(req);
			if(respPeek.isError()) {
				throw new SMBException("Failed set attribute to the file \""
					+ this.fileName + "\", returned status \""
					+ respPeek.getStatus() + "\".");
			}
			if(closeFileAfterOp) {
				this.share.closeWithFileId(this.fileId);
				this.fileId = null;
			}
		}
	}
}
