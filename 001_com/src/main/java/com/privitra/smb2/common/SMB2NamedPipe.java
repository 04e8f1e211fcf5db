/*
 * Wraps one named pipe on a share: open() sends a create request through the share and keeps the
 * returned file id, which the read, write, query, flush and close calls then pass along. Every
 * operation fetches the dialect, session id and tree id from the share at call time, builds one
 * request, sends it with share.send and takes the answer with share.read, throwing SMBException on
 * an error status. open() has to succeed before the handle-based calls, since fileId stays null
 * until then. ioCtl and waitUntilPipeReady can run without an open handle by sending a zero file
 * id.
 */
package com.privitra.smb2.common;

import com.privitra.protocol.commons.Endian;
import com.privitra.protocol.commons.NtStatus;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.commons.buffer.SourceDataView;
import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.SMBException;
import com.privitra.protocol.smb2.messages.request.FsctlPipeWaitRequest;
import com.privitra.protocol.smb2.messages.request.SMB2IoctlRequest;
import com.privitra.protocol.smb2.messages.request.SMB2QueryInfoRequest;
import com.privitra.protocol.smb2.messages.request.SMB2ReadRequest;
import com.privitra.protocol.smb2.messages.request.SMB2WriteRequest;
import com.privitra.protocol.smb2.messages.response.SMB2CreateResponse;
import com.privitra.protocol.smb2.messages.response.SMB2IoctlResponse;
import com.privitra.protocol.smb2.messages.response.SMB2QueryInfoResponse;
import com.privitra.protocol.smb2.messages.response.SMB2ReadResponse;
import com.privitra.protocol.smb2.messages.response.SMB2WriteResponse;
import com.privitra.smb2.file.AccessMask;
import com.privitra.smb2.file.FileAttributes;
import com.privitra.smb2.file.FileInformationClass;
import com.privitra.smb2.file.information.FileStandardInformation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumSet;

public class SMB2NamedPipe {
    
    /**
     * Share whose session and connection carry every request of this pipe; it can be replaced
     * through setShare.
     */
    private SMB2Share share;
    /**
     * Handle of the open pipe; null until open() succeeds or setFileId is called.
     */
    private SMB2FileId fileId;
    
    public SMB2NamedPipe(SMB2Share share) {
        this.share = share;
    }

    public SMB2Share getShare() {
        return share;
    }

    public void setShare(SMB2Share share) {
        this.share = share;
    }
    
    public SMB2FileId getFileId() {
        return fileId;
    }

    public void setFileId(SMB2FileId fileId) {
        this.fileId = fileId;
    }

    public void open(String pipeName) throws IOException, SMBException {
        // Read and write access with FILE_OPEN means the pipe must already exist; this create
        // never makes one.
        EnumSet<AccessMask> accessMask = EnumSet.of(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE);
        SMB2CreateDisposition disposition = SMB2CreateDisposition.FILE_OPEN;
        EnumSet<SMB2CreateOptions> createOptions = EnumSet.of(
                SMB2CreateOptions.FILE_NON_DIRECTORY_FILE,
                SMB2CreateOptions.FILE_OPEN_NO_RECALL);
        EnumSet<FileAttributes> fileAttributes = EnumSet.of(FileAttributes.FILE_ATTRIBUTE_MUST_NOT_CHANGE);
        SMB2Packet response = share.createFileAndReceiveResponse(pipeName, accessMask, createOptions, fileAttributes, disposition);
        // The status is taken before the error check so that both failure messages can report it.
        long status = response.getHeader().getStatus();
        if (!response.isError()) {
            this.fileId = ((SMB2CreateResponse) response).getFileId();
        } else {
            // A missing pipe name gets its own message; any other error status is reported as its
            // number.
            if (NtStatus.STATUS_OBJECT_NAME_NOT_FOUND.getLongValue() == status) {
                throw new SMBException("Failed to open named pipe \""
                        + pipeName + "\": no such pipe.");
            } else {
                throw new SMBException("Failed to open named pipe \""
                        + pipeName
                        + "\" with retured status "
                        + status);
            }
        }
    }

    /**
     * fileId is kept after the close, so getFileId still returns the closed handle.
     */
    public void close() throws IllegalArgumentException, IOException, SMBException {
        share.closeWithFileId(fileId);
    }
    
    /**
     * Sends an IOCTL request on this pipe; a zero file id is used when no pipe is open.
     * @param ctrlCode
     * @param isFsctl
     * @param srcView - input payload
     * @param maxInputResponse - max output size in response, 0 or less means the share's maximum
     */
    public byte[] ioCtl(SMB2IoCtrlCode ctrlCode, boolean isFsctl,
            SourceDataView srcView, int maxInputResponse)
            throws SMBException, IllegalArgumentException, IOException {
        SMB2Dialect dialect = share.getDialect();
        long sessionId = share.getSessionId();
        long treeId = share.getShareId();
        
        SMB2FileId fileId = this.fileId == null ? new SMB2FileId()
                : this.fileId;
        // Caps the output size at the share's maximum transact size: with a maximum of 65536, an
        // argument of 0 or -1 asks for 65536, 1024 asks for 1024, and 100000 is cut to 65536.
        int maxOutputResponse = maxInputResponse <= 0 ? 
                share.getMaxTransactSize()
                : Math.min(maxInputResponse, 
                share.getMaxTransactSize());

        SMB2IoctlRequest ioctlRequest = new SMB2IoctlRequest(dialect,
                        sessionId, treeId, ctrlCode, fileId, srcView,
                        isFsctl, maxOutputResponse);
        // send() and read() are paired so that the exchange started by the send is finished by the
        // read.
        share.send(ioctlRequest);
        
        SMB2Packet response = share.read(ioctlRequest);
        if (!response.isError(ioctlRequest)) {
            SMB2IoctlResponse ioctlResponse = (SMB2IoctlResponse) response;
            // 4096 is only the starting capacity; the stream grows to hold the ioctl output and
            // any overflow data.
            ByteArrayOutputStream data = new ByteArrayOutputStream(4096);
            data.write(ioctlResponse.getOutputBuffer());
            // When the server flags overflow, the rest is fetched with read(), which keeps issuing
            // 64 KiB read requests while overflow is flagged, and is appended after the ioctl
            // output.
            if (ioctlResponse.isOverflow()) {
                data.write(read());
            }
            return data.toByteArray();
        } else {
            throw new SMBException("IoCtl message failed, status = "
                    + response.getStatus());
        }
    }
    
    public FileStandardInformation queryInfo() throws IllegalArgumentException,
            IOException, SMBException {
        // Queries FileStandardInformation of the open handle, which queryInfo decodes as its
        // result.
        SMB2QueryInfoRequest request = new SMB2QueryInfoRequest(
                share.getDialect(), 
                share.getSessionId(), 
                share.getShareId(), 
                fileId, 
                SMB2QueryInfoType.SMB2_0_INFO_FILE, 
                FileInformationClass.FileStandardInformation, 
                null, null, null, 0);
        share.send(request);
        
        SMB2Packet response = share.read(request);
        if (!response.isError()) {
            SMB2QueryInfoResponse r = (SMB2QueryInfoResponse) response;
            // The raw output buffer is wrapped in a DataView and decoded as
            // FileStandardInformation.
            return FileStandardInformation.parseFileStandardInformation(
                    new DataView(r.getOutputBuffer()));
        } else {
            throw new SMBException("Failed to query file standard information, status = " + 
                    response.getStatus());
        }
    }
    
    /**
     * Splits buffer into requests of at most the share's maximum write size and returns the total
     * count the server acknowledged. For example, 150000 bytes with a maximum of 65536 go out as
     * requests for 65536, 65536 and 18928 bytes when each is fully acknowledged. An empty buffer
     * sends nothing and returns 0.
     */
    public int write(byte[] buffer) throws SMBException, IllegalArgumentException, IOException {
        SMB2Dialect dialect = share.getDialect();
        long shareId = share.getShareId();
        long sessionId = share.getSessionId();
        int maxWriteSize = share.getMaxWriteSize();
        
        // One view over the whole buffer is reused; its reading position marks where the next
        // request's data starts.
        SourceDataView dataView = new SourceDataView(buffer, 0);
        dataView.setReadingPosition(0);
        
        long destinationOffset = 0;
        int readingPosition = 0;
        
        int bytesWritten = 0;
        int bytesToWrite = buffer.length;

        while (bytesToWrite > 0) {
            int maxCount = Math.min(bytesToWrite, maxWriteSize);
            SMB2WriteRequest writeRequest = new SMB2WriteRequest(dialect, 
                    fileId, sessionId, shareId, dataView, maxCount);
            share.send(writeRequest);
            
            SMB2Packet response = share.read(writeRequest);
            if (!response.isError()) {
                // The server's count, not maxCount, moves the position, so after a partial write
                // the next request starts at the first byte the server did not take.
                int count = ((SMB2WriteResponse)response).getCount();
                bytesWritten += count;
                bytesToWrite -= count;
                
                readingPosition += count;
                dataView.setReadingPosition(readingPosition);
                
                // The destination offset follows the data only while bytes remain to be sent.
                if (bytesToWrite > 0) {
                    destinationOffset += count;
                    dataView.setDestinationOffset(destinationOffset);
                }
            } else {
                throw new SMBException("Failed to write to pipe, status = " + response.getStatus());
            }
        }
        return bytesWritten;
    }
    
    public byte[] read() throws IllegalArgumentException, IOException,
            SMBException {
        // Reads with a 65536-byte request size, which read(int) still caps at the share's maximum
        // read size.
        return read(64 * 1024);
    }
    
    /**
     *
     * @param size - read bytes, 0 or less means the share's maximum read size
     */
    public byte[] read(int size) throws IllegalArgumentException, IOException,
            SMBException {
        SMB2Dialect dialect = share.getDialect();
        // With a share maximum of 65536, a size of 0 asks for 65536, 1000 asks for 1000, and
        // 100000 is cut to 65536.
        int readSize = size <= 0 ? share.getMaxReadSize() : Math.min(size,
                share.getMaxReadSize());
        ByteArrayOutputStream data = new ByteArrayOutputStream(4096);
        long shareId = share.getShareId();
        long sessionId = share.getSessionId();
        
        // The same request object, at offset 0, is sent again each round.
        SMB2ReadRequest readRequest = new SMB2ReadRequest(dialect, fileId,
                sessionId, shareId, 0, readSize, 0);
        SMB2ReadResponse readResponse = null;
        do {
            share.send(readRequest);

            SMB2Packet response = share.read(readRequest);
            if (!response.isError()) {
                readResponse = (SMB2ReadResponse) response;
                data.write(readResponse.getData());
            } else {
                throw new SMBException("Failed to read from pipe, status = "
                        + response.getStatus());
            }
        } while (readResponse.isOverflow());
        return data.toByteArray();
    }
    
    public void flush() throws IllegalArgumentException, IOException,
            SMBException {
        share.flush(fileId);
    }

    /**
     * Sends FSCTL_PIPE_WAIT with a zero file id, because it applies to a pipe name and not to an
     * open handle. Its answer is read, which ends the step on the connection.
     */
    public void waitUntilPipeReady(String pipeName) throws IllegalArgumentException,
            IOException, SMBException {
        SMB2Dialect dialect = share.getDialect();
        long sessionId = share.getSessionId();
        long treeId = share.getShareId();

        FsctlPipeWaitRequest req = new FsctlPipeWaitRequest(0, pipeName, false);
        DataView dv = new DataView(Endian.LITTLE);
        // The wait request is serialized little-endian into its own buffer, whose bytes become the
        // ioctl input payload.
        req.serialize(dv);

        SourceDataView srcView = new SourceDataView(dv.getAvailableData(), 0);
        int maxResponseBuffer = share.getMaxTransactSize();

        SMB2IoctlRequest ioctlRequest = new SMB2IoctlRequest(dialect,
                sessionId, treeId, SMB2IoCtrlCode.FSCTL_PIPE_WAIT,
                new SMB2FileId(), srcView, true, maxResponseBuffer);
        share.send(ioctlRequest);
        // The answer is read only to finish the exchange; its status is not checked here.
        share.read(ioctlRequest);
    }
}
