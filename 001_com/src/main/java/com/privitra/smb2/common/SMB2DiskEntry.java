/*
 * Base for an entry on an SMB2 share that reads and changes the entry's metadata by sending
 * query-info and set-info requests over the share, each followed by a blocking read of the
 * matching response. Subclasses supply open, which must leave a server handle in fileId, and the
 * request methods here all work through that field. In the methods that test fileId first, a null
 * value makes the method open the entry with the access it needs, do its work, then close that
 * handle and set fileId back to null; a handle the caller already holds is reused and left open.
 * Most error responses are thrown as SMBException or IOException, while isHidden reports false
 * instead.
 */
package com.privitra.smb2.common;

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
import com.privitra.smb2.utilities.EnumUtils;
import com.privitra.smb2.utilities.SMB2FileTime;

import java.io.IOException;
import java.nio.file.AccessMode;
import java.nio.file.attribute.FileTime;
import java.util.EnumSet;

public abstract class SMB2DiskEntry {
    protected SMB2Share share;
    protected String fileName;
    /**
     * Handle of the currently open entry, or null when none is open. Subclass open sets it, and
     * the methods here clear it again only when they opened it themselves.
     */
    protected SMB2FileId fileId;

    public SMB2Share getShare() {
        return share;
    }

    public String getFileName() {
        return fileName;
    }

    public SMB2FileId getFileId() {
        return fileId;
    }

    public SMB2DiskEntry(SMB2Share share, String fileName) {
        this.share = share;
        // A null name is stored as an empty string, so fileName itself is never null.
        this.fileName = (fileName == null) ? "" : fileName;
    }

    /**
     * Must open the entry with the given access and store the resulting handle in fileId. The
     * methods below send requests on that field as soon as this returns without throwing.
     */
    protected abstract void open(EnumSet<AccessMask> accessMasks) throws IOException, SMBException;

    public void rename(String destName) throws SMBException, IOException {
        // Same as rename(destName, false), which asks the server not to replace an existing
        // target.
        rename(destName, false);
    }

    public void rename(String destName, boolean replaceIfExists) throws SMBException, IOException {
        // Records whether this call owns the handle, because only a handle opened here is closed
        // at the end.
        boolean closeFileAfterDone = (fileId == null);
        if (closeFileAfterDone) {
            // The temporary handle is opened with DELETE as well as read and write access, because
            // the rename is carried out through it.
            open(EnumSet.of(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE, AccessMask.DELETE));
        }
        
        FileRenameInformation renameInformation = new FileRenameInformation(replaceIfExists, 0L, destName);

        // The rename information is serialized little-endian into a fresh buffer, and the buffer's
        // available data becomes the set-info payload.
        DataView bodyBuffer = new DataView(Endian.LITTLE);
        renameInformation.writeToBuffer(bodyBuffer);
        
        // The handle in fileId, not a path, identifies which entry is renamed, and no additional
        // information block is passed.
        SMB2SetInfoRequest setInfoRequest = new SMB2SetInfoRequest(share.getDialect(), share.getSessionId(), share.getShareId(), SMB2SetInfoType.SMB2_0_INFO_FILE, fileId, FileInformationClass.FileRenameInformation, null, bodyBuffer.getAvailableData());
        share.send(setInfoRequest);
        SMB2Packet responsePacket = share.read(setInfoRequest);
        if (responsePacket.isError()) {
            throw new SMBException("Failed tp rename file \"" + fileName + "\", returned status \"" + responsePacket.getStatus() + "\".");
        }
        
        // Closing and nulling fileId returns the entry to its unopened state, so the next call
        // opens it afresh.
        if (closeFileAfterDone) {
            share.closeWithFileId(fileId);
            fileId = null;
        }
    }

    /**
     * Queries FileBasicInformation and tests the hidden bit in its attribute field. Any error
     * response yields false rather than an exception.
     */
    public boolean isHidden() throws IOException, SMBException {
        boolean ret = false;
        
        boolean closeFileAfterDone = (fileId == null);
        
        if (closeFileAfterDone) {
            // Read access is enough, since this only queries.
            open(EnumSet.of(AccessMask.GENERIC_READ));
        }
        
        SMB2QueryInfoRequest queryInfoRequest = new SMB2QueryInfoRequest(share.getDialect(), share.getSessionId(), share.getShareId(), fileId,
                    SMB2QueryInfoType.SMB2_0_INFO_FILE, FileInformationClass.FileBasicInformation,
                    null, null, null, 0);
        share.send(queryInfoRequest);
        SMB2Packet packet = share.read(queryInfoRequest);
        if (!packet.isError()) {
            SMB2QueryInfoResponse response = (SMB2QueryInfoResponse) packet;
            
            FileBasicInformation basicInformation = FileBasicInformation.parseFileBasicInformation(new DataView(response.getOutputBuffer()));
            ret = EnumUtils.isSet(basicInformation.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_HIDDEN);
            
            if (closeFileAfterDone) {
                share.closeWithFileId(fileId);
                fileId = null;
            }
        }
        
        return ret;
    }
    
    /**
     * Checks each requested mode by opening the entry with the matching generic access and closing
     * it straight away, so a refused open surfaces as the exception from open. Any mode other than
     * READ, WRITE or EXECUTE throws UnsupportedOperationException, and an empty array checks
     * nothing.
     */
    public void checkAccess(AccessMode[] modes) throws IOException, SMBException {
        // Saved so the caller's handle, which may be null, can be put back after each mode's own
        // open has overwritten fileId.
        SMB2FileId callerFileId = fileId;
        
        for (AccessMode aMode : modes) {
            switch(aMode) {
            case READ: {
                open(EnumSet.of(AccessMask.GENERIC_READ));
                share.closeWithFileId(fileId);
                }
                break;
            case WRITE: {
                open(EnumSet.of(AccessMask.GENERIC_WRITE));
                share.closeWithFileId(fileId);
                }
                break;
            case EXECUTE: {
                open(EnumSet.of(AccessMask.GENERIC_EXECUTE));
                share.closeWithFileId(fileId);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unsupported check access mode: \"" + aMode + "\"."); //$NON-NLS-1$
            }
            // Restores the caller's handle in place of the one just opened and closed for this
            // mode.
            fileId = callerFileId;
        }
                
    }
    
    /**
     * Builds an SMB2FilePathFileAttributes from two queries on the same handle.
     * FileBasicInformation supplies the three times and the attribute bits, then
     * FileStandardInformation supplies the size.
     */
    public SMB2FilePathFileAttributes readArributes() throws IOException, SMBException {
        SMB2FilePathFileAttributes rv = null;
        
        boolean closeFileAfterDone = (fileId == null);
        
        if (closeFileAfterDone) {
            open(EnumSet.of(AccessMask.GENERIC_READ));
        }
        
        SMB2QueryInfoRequest basicInfoRequest = new SMB2QueryInfoRequest(share.getDialect(), share.getSessionId(), share.getShareId(), fileId,
                SMB2QueryInfoType.SMB2_0_INFO_FILE, FileInformationClass.FileBasicInformation,
                null, null, null, 0);
        share.send(basicInfoRequest);
        SMB2Packet packet = share.read(basicInfoRequest);
        if (packet.isError()) {
            throw new IOException("Failed to get the basic information for the file: " + this.getFileName());
        }
        SMB2QueryInfoResponse response = (SMB2QueryInfoResponse) packet;
        
        FileBasicInformation basicInformation = FileBasicInformation.parseFileBasicInformation(new DataView(response.getOutputBuffer()));
        SMB2FileTime creationTime = basicInformation.getCreationTime();
        SMB2FileTime lastAccessTime = basicInformation.getLastAccessTime();
        SMB2FileTime lastWriteTime = basicInformation.getLastWriteTime();
        long fileAttrs = basicInformation.getFileAttributes();
        
        // The directory and reparse-point bits classify the entry, and an entry with neither bit
        // counts as a regular file. For example, attributes with only FILE_ATTRIBUTE_DIRECTORY set
        // give isDirectory true and isRegularFile false.
        boolean isDirectory = EnumUtils.isSet(fileAttrs, FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
        boolean isSymbolicLink = EnumUtils.isSet(fileAttrs, FileAttributes.FILE_ATTRIBUTE_REPARSE_POINT);
        boolean isRegularFile = !isDirectory && !isSymbolicLink;
        boolean isOther = !isRegularFile && !isDirectory && !isSymbolicLink;
        
        SMB2QueryInfoRequest standardInfoRequest = new SMB2QueryInfoRequest(share.getDialect(), share.getSessionId(), share.getShareId(), fileId,
                SMB2QueryInfoType.SMB2_0_INFO_FILE, FileInformationClass.FileStandardInformation,
                null, null, null, 0);
        share.send(standardInfoRequest);
        SMB2Packet standardInfoPacket = share.read(standardInfoRequest);
        if (standardInfoPacket.isError()) {
            throw new IOException("Failed to get the standard information for the file: " + this.getFileName());
        }
        SMB2QueryInfoResponse standardInfoResponse = (SMB2QueryInfoResponse) standardInfoPacket;
        FileStandardInformation standardInformation = FileStandardInformation.parseFileStandardInformation(new DataView(standardInfoResponse.getOutputBuffer()));
        // The end-of-file value from FileStandardInformation serves as the size.
        long fileSize = standardInformation.getEndOfFile();
        
        // The handle object is passed as the file key before fileId may be cleared below, so the
        // returned attributes still hold it.
        rv = new SMB2FilePathFileAttributes(creationTime, lastAccessTime, lastWriteTime, isRegularFile, isDirectory, isSymbolicLink, isOther, fileSize, fileId);
        
        if (closeFileAfterDone) {
            share.closeWithFileId(fileId);
            fileId = null;
        }
        
        return rv;
    }
    
    /**
     * Read-modify-write of FileBasicInformation. The current record is fetched, its three times
     * are replaced with the arguments as given, and the whole record is sent back, so the
     * attribute bits return exactly as parsed.
     */
    public void setTimes(SMB2FileTime lastModifiedTime, SMB2FileTime lastAccessTime, SMB2FileTime creationTime) throws IOException, SMBException {
        boolean closeFileAfterDone = (fileId == null);
        if (closeFileAfterDone) {
            open(EnumSet.of(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE));
        }
        
        SMB2QueryInfoRequest queryInfoRequest = new SMB2QueryInfoRequest(share.getDialect(), share.getSessionId(), share.getShareId(), fileId,
                SMB2QueryInfoType.SMB2_0_INFO_FILE, FileInformationClass.FileBasicInformation,
                null, null, null, 0);
        share.send(queryInfoRequest);
        SMB2Packet packet = share.read(queryInfoRequest);
        if (packet.isError()) {
            throw new IOException("Failed to get the basic information for the file: " + this.getFileName());
        }
        SMB2QueryInfoResponse response = (SMB2QueryInfoResponse) packet;
        
        DataView dataView = new DataView(response.getOutputBuffer());
        FileBasicInformation basicInformation = FileBasicInformation.parseFileBasicInformation(dataView);
        basicInformation.setLastWriteTime(lastModifiedTime);
        basicInformation.setLastAccessTime(lastAccessTime);
        basicInformation.setCreationTime(creationTime);
        
        // The buffer that held the response is cleared and reused for the outgoing record.
        dataView.clear();
        
        basicInformation.serializeToBuffer(dataView);
        
        SMB2SetInfoRequest setInfoRequest = new SMB2SetInfoRequest(share.getDialect(), share.getSessionId(), share.getShareId(), SMB2SetInfoType.SMB2_0_INFO_FILE, fileId, FileInformationClass.FileBasicInformation, null, dataView.getAvailableData());
        share.send(setInfoRequest);
        SMB2Packet responsePacket = share.read(setInfoRequest);
        if (responsePacket.isError()) {
            throw new SMBException("Failed set time to the file \"" + fileName + "\", returned status \"" + responsePacket.getStatus() + "\".");
        }
        if (closeFileAfterDone) {
            share.closeWithFileId(fileId);
            fileId = null;
        }
    }
    
    /**
     * validateAttributes checks the name and strips any view prefix before a handle is opened, so
     * an unknown name fails early. The value's type must match the attribute: Long for size,
     * FileTime for the three times, and Boolean for hidden and readonly. Any other type fails its
     * cast with ClassCastException.
     */
    public void setAttribute(String attrib, Object value) throws IOException, SMBException {
        
        String attr = validateAttributes(attrib);

        boolean closeFileAfterDone = (fileId == null);
        
        // size goes out as its own FileEndOfFileInformation request. Every other name uses the
        // read-modify-write of FileBasicInformation in the else branch.
        if ("size".equalsIgnoreCase(attr)) { //$NON-NLS-1$
            // Unboxing happens before any handle is opened, so a null or non-Long value fails
            // before any request is sent.
            long size = ((Long)value).longValue();
            if (closeFileAfterDone) {
                open(EnumSet.of(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE));
            }
            
            DataView dataView = new DataView(Endian.LITTLE);
            FileEndOfFileInformation endOfFileInformation = new FileEndOfFileInformation(size);
            endOfFileInformation.serializeToBuffer(dataView);
            
            SMB2SetInfoRequest setInfoRequest = new SMB2SetInfoRequest(share.getDialect(), share.getSessionId(), share.getShareId(), SMB2SetInfoType.SMB2_0_INFO_FILE, fileId, FileInformationClass.FileEndOfFileInformation, null, dataView.getAvailableData());
            share.send(setInfoRequest);
            SMB2Packet responsePacket = share.read(setInfoRequest);
            if (responsePacket.isError()) {
                throw new SMBException("Failed set size attribute to the file \"" + fileName + "\", returned status \"" + responsePacket.getStatus() + "\".");
            }

            if (closeFileAfterDone) {
                share.closeWithFileId(fileId);
                fileId = null;
            }
        } else {
            if (closeFileAfterDone) {
                open(EnumSet.of(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE));
            }
            
            SMB2QueryInfoRequest queryInfoRequest = new SMB2QueryInfoRequest(share.getDialect(), share.getSessionId(), share.getShareId(), fileId,
                    SMB2QueryInfoType.SMB2_0_INFO_FILE, FileInformationClass.FileBasicInformation,
                    null, null, null, 0);
            share.send(queryInfoRequest);
            SMB2Packet packet = share.read(queryInfoRequest);
            if (packet.isError()) {
                throw new IOException("Failed to get the basic information for the file: " + this.getFileName());
            }
            SMB2QueryInfoResponse response = (SMB2QueryInfoResponse) packet;
            
            DataView dataView = new DataView(response.getOutputBuffer());
            FileBasicInformation basicInformation = FileBasicInformation.parseFileBasicInformation(dataView);
            
            if ("lastModifiedTime".equalsIgnoreCase(attr)) { //$NON-NLS-1$
                // The FileTime is converted through epoch milliseconds, so any precision below a
                // millisecond is dropped.
                basicInformation.setLastWriteTime(SMB2FileTime.ofEpochMillis(((FileTime)value).toMillis()));
            } else if ("lastAccessTime".equalsIgnoreCase(attr)) { //$NON-NLS-1$
                basicInformation.setLastAccessTime(SMB2FileTime.ofEpochMillis(((FileTime)value).toMillis()));
            } else if ("creationTime".equalsIgnoreCase(attr)) { //$NON-NLS-1$
                basicInformation.setCreationTime(SMB2FileTime.ofEpochMillis(((FileTime)value).toMillis()));
            } else if ("hidden".equalsIgnoreCase(attr)) { //$NON-NLS-1$
                // The attribute bits are expanded to a set, the one flag is added or removed, and
                // the set is packed back into the long, leaving the other flags in the set
                // untouched.
                EnumSet<FileAttributes> fileAttributes = EnumUtils.toEnumSet(basicInformation.getFileAttributes(), FileAttributes.class);
                if ((Boolean)value) {
                    fileAttributes.add(FileAttributes.FILE_ATTRIBUTE_HIDDEN);
                } else {
                    fileAttributes.remove(FileAttributes.FILE_ATTRIBUTE_HIDDEN);
                }
                basicInformation.setFileAttributes(EnumUtils.toLong(fileAttributes));
            } else if ("readonly".equalsIgnoreCase(attr)) { //$NON-NLS-1$
                EnumSet<FileAttributes> fileAttributes = EnumUtils.toEnumSet(basicInformation.getFileAttributes(), FileAttributes.class);
                if ((Boolean)value) {
                    fileAttributes.add(FileAttributes.FILE_ATTRIBUTE_READONLY);
                } else {
                    fileAttributes.remove(FileAttributes.FILE_ATTRIBUTE_READONLY);
                }
                basicInformation.setFileAttributes(EnumUtils.toLong(fileAttributes));
            }
            
            dataView.clear();
            
            basicInformation.serializeToBuffer(dataView);
            
            SMB2SetInfoRequest setInfoRequest = new SMB2SetInfoRequest(share.getDialect(), share.getSessionId(), share.getShareId(), SMB2SetInfoType.SMB2_0_INFO_FILE, fileId, FileInformationClass.FileBasicInformation, null, dataView.getAvailableData());
            share.send(setInfoRequest);
            SMB2Packet responsePacket = share.read(setInfoRequest);
            if (responsePacket.isError()) {
                throw new SMBException("Failed set attribute to the file \"" + fileName + "\", returned status \"" + responsePacket.getStatus() + "\".");
            }
            if (closeFileAfterDone) {
                share.closeWithFileId(fileId);
                fileId = null;
            }
        }
    }
    
    /**
     * Accepts a name with an optional view prefix before the first colon, where only basic and dos
     * are allowed in any case, and returns the part after the colon. For example, dos:hidden
     * returns hidden, and acl:owner throws. A colon at position 0 is not taken as a prefix, so the
     * whole string, colon included, reaches the name check and is rejected.
     */
    protected String validateAttributes(String attrib) throws SMBException {
        if (attrib == null) {
            throw new SMBException("Null attribute is not allowed.");
        }
        
        String attr = attrib;
        int pos = attrib.indexOf(":");
        if (pos > 0) {
            String viewName = attrib.substring(0, pos);
            attr = attrib.substring(pos + 1);
            if (!"basic".equalsIgnoreCase(viewName) && !"dos".equalsIgnoreCase(viewName)) {
                throw new UnsupportedOperationException("Unsupported view name: \"" + viewName + "\".");
            }
        }
        
        // Matching ignores case, and the returned string keeps the caller's casing, which is why
        // setAttribute also compares with equalsIgnoreCase.
        if (!attr.equalsIgnoreCase("lastModifiedTime") &&
                !attr.equalsIgnoreCase("lastAccessTime") &&
                !attr.equalsIgnoreCase("creationTime") &&
                !attr.equalsIgnoreCase("hidden") &&
                !attr.equalsIgnoreCase("readonly") &&
                !attr.equalsIgnoreCase("size")) {
            throw new UnsupportedOperationException("Setting attribute: \"" + attr + "\" is not allowed.");
        }
        
        return attr;
    }
}
