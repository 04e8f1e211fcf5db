/*
 * Opens a regular file on an SMB2 share with a create request and moves its bytes with read and
 * write requests of at most 64 KiB each, looping until the requested length is done. The public
 * open variants differ only in the access they request and the create disposition, which decides
 * whether a missing file is created or reported. All of them end in the private open, which stores
 * fileId and fileSize. A file must be opened before read or write, since both send requests on
 * fileId, and close releases that handle.
 */
package com.privitra.smb2.common;

import com.privitra.protocol.commons.NtStatus;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.commons.buffer.SourceDataView;
import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.SMBException;
import com.privitra.protocol.smb2.messages.request.SMB2QueryInfoRequest;
import com.privitra.protocol.smb2.messages.request.SMB2ReadRequest;
import com.privitra.protocol.smb2.messages.request.SMB2WriteRequest;
import com.privitra.protocol.smb2.messages.response.SMB2CreateResponse;
import com.privitra.protocol.smb2.messages.response.SMB2QueryInfoResponse;
import com.privitra.protocol.smb2.messages.response.SMB2ReadResponse;
import com.privitra.protocol.smb2.messages.response.SMB2WriteResponse;
import com.privitra.smb2.file.AccessMask;
import com.privitra.smb2.file.FileAttributes;
import com.privitra.smb2.file.FileInformationClass;
import com.privitra.smb2.file.information.FileAccessInformation;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.EnumSet;

public class SMB2File extends SMB2DiskEntry {
    /**
     * Size the server reported in the last successful create response. Reads and writes do not
     * update it.
     */
    private long fileSize;
    
    public SMB2File(SMB2Share share, String fileName) {
        super(share, fileName);
    }

    public long getFileSize() {
        return fileSize;
    }

    public void openForReadAndWrite(boolean newFile) throws java.nio.file.NoSuchFileException, IOException, SMBException {
        // A new file must be created with FILE_CREATE. Otherwise FILE_OPEN opens an existing file,
        // so a missing file raises NoSuchFileException.
        SMB2CreateDisposition disposition = newFile ? SMB2CreateDisposition.FILE_CREATE : SMB2CreateDisposition.FILE_OPEN;

        open(EnumSet.of(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE), disposition);
    }

    public void openForRead() throws java.nio.file.NoSuchFileException, IOException, SMBException {
        open(false, SMB2CreateDisposition.FILE_OPEN);
    }

    public void openForWrite(boolean newFile) throws java.nio.file.NoSuchFileException, IOException, SMBException {
        // Unlike openForReadAndWrite, the non-new case uses FILE_OPEN_IF, which opens the file or
        // creates it when absent.
        SMB2CreateDisposition disposition = newFile ? SMB2CreateDisposition.FILE_CREATE : SMB2CreateDisposition.FILE_OPEN_IF;

        open(true, disposition);
    }

    public void open(boolean forWrite, SMB2CreateDisposition disposition) throws java.nio.file.NoSuchFileException, IOException, SMBException {
        if (forWrite) {
            open(EnumSet.of(AccessMask.GENERIC_WRITE), disposition);
        } else {
            open(EnumSet.of(AccessMask.GENERIC_READ), disposition);
        }
    }

    @Override
    protected void open(EnumSet<AccessMask> accessMasks) throws IOException, SMBException {
        open(accessMasks, SMB2CreateDisposition.FILE_OPEN_IF);
    }

    private void open(EnumSet<AccessMask> accessMasks, SMB2CreateDisposition disposition) throws IOException, SMBException {
        // The create asks for a non-directory file with normal attributes. The header status is
        // kept for the error mapping below.
        SMB2Packet responsePacket = share.createFileAndReceiveResponse(fileName, accessMasks,
          EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE),
          EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), disposition);

        long status = responsePacket.getHeader().getStatus();
        if (responsePacket.isError() == false) {
            fileId = ((SMB2CreateResponse)responsePacket).getFileId();
            this.fileSize = ((SMB2CreateResponse)responsePacket).getFileSize();
        } else {
            // Known statuses become Java exceptions: a directory gives SMBException, and a missing
            // name or missing parent gives NoSuchFileException. Any other status gives
            // SMBException carrying the raw value.
            if (NtStatus.STATUS_FILE_IS_A_DIRECTORY.getLongValue() == status) {
                throw new SMBException(this.fileName + " is a directory.");
            } else if (NtStatus.STATUS_OBJECT_NAME_NOT_FOUND.getLongValue() == status) {
                throw new java.nio.file.NoSuchFileException(this.fileName);
            } else if (NtStatus.STATUS_OBJECT_PATH_NOT_FOUND.getLongValue() == status) {
                throw new java.nio.file.NoSuchFileException("The parent path does not exist.");
            } else {
                throw new SMBException("Open file " + this.fileName + " failed with retured status " + status);
            }
        }
    }

    public void close() throws IllegalArgumentException, IOException, SMBException {
        share.closeWithFileId(this.fileId);
    }

    public int write(byte value, long fileOffset) throws IllegalArgumentException, SMBException, IOException {
        byte[] buf = new byte[1];
        buf[0] = value;

        return write(buf, fileOffset);
    }

    public int write(byte[] data, long fileOffset) throws IllegalArgumentException, SMBException, IOException {
        return write(data, fileOffset, 0, data.length);
    }

    public int write(byte[] data, long fileOffset, int seek) throws IllegalArgumentException, SMBException, IOException {
        // Writes from seek to the end of data. A seek past the end makes the length negative, so
        // nothing is sent and 0 is returned.
        return write(data, fileOffset, seek, data.length - seek);
    }

    /**
     * Sends data from seek for length bytes to fileOffset in chunks, advancing the array position
     * and the file offset by the count the server reports, which may be less than requested. For
     * example, length 150000 gives requests of 65536, 65536 and 18928 bytes when each is written
     * in full. Returns the total written, and length 0 sends nothing.
     */
    public int write(byte[] data, long fileOffset, int seek, int length) throws SMBException, IllegalArgumentException, IOException {

        SMB2Dialect dialect = share.getDialect();
        // The buffer wraps the whole array. Its reading position selects where the next chunk
        // starts, and its destination offset is the file position for the next request.
        SourceDataView writeBuffer = new SourceDataView(data, fileOffset);
        writeBuffer.setReadingPosition(seek);
        int count = 0;

        long mySessionId = share.getSessionId();
        long myTreeId = share.getShareId();
        while (length > 0) {
            // at most 64 KiB per request
            SMB2WriteRequest writeRequest = new SMB2WriteRequest(dialect, fileId, mySessionId, myTreeId, writeBuffer, Math.min(length, 65536));

            share.send(writeRequest);

            SMB2Packet responsePacket = share.read(writeRequest);
            if (responsePacket.isError()) {
                throw new SMBException("Failed to write to file, status = " + responsePacket.getStatus());
            }
            SMB2WriteResponse writeResponse = (SMB2WriteResponse)responsePacket;

            int written = writeResponse.getCount();

            count += written;

            length = length - written;
            seek += written;
            writeBuffer.setReadingPosition(seek);

            // The file offset moves only when another request follows.
            if (length > 0) {
                fileOffset += written;
                writeBuffer.setDestinationOffset(fileOffset);
            }
        }

        return count;
    }


    /**
     * Reads one byte at fileOffset. At end of file nothing is copied, so the zero-filled buffer
     * yields 0. The byte is widened with its sign, so 0xFF comes back as -1.
     */
    public int read(long fileOffset) throws IllegalArgumentException, IOException, SMBException {
        byte[] buf = new byte[1];
        read(buf, fileOffset);
        return buf[0];
    }

    public int read(byte[] data, long fileOffset) throws IllegalArgumentException, IOException, SMBException {
        return read(data, fileOffset, 0, data.length);
    }

    public int read(byte[] data, long fileOffset, int seek) throws IllegalArgumentException, IOException, SMBException {
        return read(data, fileOffset, seek, data.length - seek);
    }


    /**
     * Requests up to 64 KiB at a time and copies each response into data at seek, advancing by the
     * data length the response reports. STATUS_END_OF_FILE ends the loop and returns the bytes
     * read so far, so a read starting at or past the end returns 0. For example, asking 100000
     * bytes of a 70000-byte file copies 65536 and then 4464 bytes, and the third request hits end
     * of file, returning 70000, assuming the server sends all available data each time.
     */
    public int read(byte[] data, long fileOffset, int seek, int length) throws IllegalArgumentException, IOException, SMBException {
        int count = 0;

        SMB2Dialect dialect = share.getDialect();

        long mySessionId = share.getSessionId();
        long myTreeId = share.getShareId();

        while (length > 0) {
            // at most 64 KiB per request
            SMB2ReadRequest readRequest = new SMB2ReadRequest(dialect, fileId, mySessionId, myTreeId, fileOffset, Math.min(length, 65536), 0);
            share.send(readRequest);

            SMB2Packet responsePacket = share.read(readRequest);
            if (responsePacket.isError()) {
                if (NtStatus.STATUS_END_OF_FILE.getLongValue() == responsePacket.getStatus()) {
                    break;
                }

                throw new SMBException("Failed to read from file, status = " + responsePacket.getStatus());
            }

            SMB2ReadResponse readResponse = (SMB2ReadResponse)responsePacket;
            int read = readResponse.getDataLength();
            count += read;
            length -= read;

            // The copy uses the reported length, so data needs room from seek for every byte the
            // server returns.
            System.arraycopy(readResponse.getData(), 0, data, seek, read);

            seek += read;

            if (length > 0) {
                fileOffset += read;
            }
        }

        return count;
    }
    
    private FileAccessInformation getAccessInfo() throws IOException, SMBException {
        openForRead();
        SMB2QueryInfoRequest queryInfoRequest = new SMB2QueryInfoRequest(share.getDialect(), share.getSessionId(), share.getShareId(), fileId,
                SMB2QueryInfoType.SMB2_0_INFO_FILE, FileInformationClass.FileAccessInformation,
                null, null, null, 0);
        share.send(queryInfoRequest);
        SMB2Packet packet = share.read(queryInfoRequest);
        if (!packet.isError()) {
            SMB2QueryInfoResponse response = (SMB2QueryInfoResponse) packet;
            
            FileAccessInformation ret = FileAccessInformation.parseFileAccessInformation(new DataView(response.getOutputBuffer()));
            
            share.closeWithFileId(fileId);
            
            return ret;
        }
        
        throw new IOException("Failed to get access information for \"" + this.getFileName() + "\".");
    }
}
