/*
 * Lists a remote directory and reads its file-system size figures over SMB2, using the share,
 * fileName and fileId inherited from SMB2DiskEntry. Each public query first calls open, which
 * sends a directory create request and stores the returned fileId. The query then goes through the
 * share's send and read pair, and the handle is closed with closeWithFileId on the success path.
 * list pages through QUERY_DIRECTORY responses until the server reports no more files, walking the
 * chained entries in each output buffer. getFreeSpace and getTotalSpace each run a full open,
 * query and close cycle.
 */
package com.privitra.smb2.common;

import com.privitra.protocol.commons.NtStatus;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.SMBException;
import com.privitra.protocol.smb2.messages.request.SMB2QueryDirectoryRequest;
import com.privitra.protocol.smb2.messages.request.SMB2QueryInfoRequest;
import com.privitra.protocol.smb2.messages.response.SMB2CreateResponse;
import com.privitra.protocol.smb2.messages.response.SMB2QueryDirectoryResponse;
import com.privitra.protocol.smb2.messages.response.SMB2QueryInfoResponse;
import com.privitra.smb2.file.AccessMask;
import com.privitra.smb2.file.FileAttributes;
import com.privitra.smb2.file.FileInformationClass;
import com.privitra.smb2.file.FileSystemInformationClass;
import com.privitra.smb2.file.filesystemInfo.FileFsFullSizeInformation;
import com.privitra.smb2.file.information.FileIdBothDirectoryInformation;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class SMB2Directory extends SMB2DiskEntry {
  public SMB2Directory(SMB2Share share, String name) {
    super(share, name);
  }

  /**
   * Asks for a directory-only open with the FILE_OPEN disposition. A missing path therefore
   * surfaces as NoSuchFileException, and any other error status is reported by its numeric value.
   */
  @Override
  protected void open(EnumSet<AccessMask> accessMasks)
      throws IOException, SMBException {
    SMB2Packet smbPacket =
        share.createFileAndReceiveResponse(
            fileName,
            accessMasks,
            EnumSet.of(SMB2CreateOptions.FILE_DIRECTORY_FILE),
            EnumSet.of(FileAttributes.FILE_ATTRIBUTE_DIRECTORY),
            SMB2CreateDisposition.FILE_OPEN);
    long statusValue = smbPacket.getHeader().getStatus();
    if (!smbPacket.isError()) {
      SMB2CreateResponse createResponse = (SMB2CreateResponse) smbPacket;
      fileId = createResponse.getFileId();
    } else if (NtStatus.STATUS_FILE_IS_A_DIRECTORY.getLongValue() == statusValue) {
      throw new SMBException(fileName + " is a directory.");
    } else if (NtStatus.STATUS_OBJECT_NAME_NOT_FOUND.getLongValue() == statusValue) {
      throw new NoSuchFileException(fileName);
    } else {
      throw new SMBException(
          "Open file " + fileName + " failed with retured status " + statusValue);
    }
  }

  /**
   * A null pattern becomes "*", and every entry named "." or ".." is dropped from the result.
   */
  public List<FileIdBothDirectoryInformation> list(String filename)
      throws IllegalArgumentException, IOException, SMBException {
    if (filename == null) {
      filename = "*";
    }
    this.open(EnumSet.of(AccessMask.FILE_LIST_DIRECTORY));
    List<FileIdBothDirectoryInformation> fileInfos = new ArrayList<>();
    FileInformationClass fileInfoClass =
        FileInformationClass.FileIdBothDirectoryInformation;
    SMB2QueryDirectoryFlags[] queryFlags =
        new SMB2QueryDirectoryFlags[] {SMB2QueryDirectoryFlags.SMB2_RESTART_SCANS};
    // The varargs form repeats the first element, which the set ignores, so this holds only
    // SMB2_RESTART_SCANS for the first request.
    EnumSet<SMB2QueryDirectoryFlags> queryFlagsSet =
        EnumSet.of(queryFlags[0], queryFlags);
    while (true) {
      SMB2QueryDirectoryRequest queryDirectoryReq =
          new SMB2QueryDirectoryRequest(
              share.getDialect(),
              share.getSessionId(),
              share.getShareId(),
              fileId,
              fileInfoClass,
              queryFlagsSet,
              0L,
              filename,
              share.getMaxTransactSize());
      share.send(queryDirectoryReq);
      SMB2Packet smbPacket = share.read(queryDirectoryReq);
      long statusValue = smbPacket.getStatus();
      // STATUS_NO_MORE_FILES is the only non-exception way out of the loop, so it is checked
      // before isError treats it as a failure.
      if (NtStatus.STATUS_NO_MORE_FILES.getLongValue() == statusValue) {
        break;
      } else if (!smbPacket.isError()) {
        SMB2QueryDirectoryResponse queryDirectoryRes =
            (SMB2QueryDirectoryResponse) smbPacket;
        byte[] outputBuffer = queryDirectoryRes.getOutputBuffer();
        DataView queryResult = new DataView(outputBuffer);
        int queryResultOffset = 0;
        FileIdBothDirectoryInformation fileIdBothDirInfo =
            FileIdBothDirectoryInformation.parseFileIdBothDirectoryInformation(queryResult);
        if (!fileIdBothDirInfo.getFileName().equals(".")
            && !fileIdBothDirInfo.getFileName().equals("..")) {
          fileInfos.add(fileIdBothDirInfo);
        }
        // Each entry's NextOffset is relative to that entry's own start, and zero ends the walk of
        // this buffer. For example, entries at 0 with next 104 and then next 96 lead to offsets
        // 104 and 200.
        while (fileIdBothDirInfo.getNextOffset() != 0L) {
          long entryOffset = fileIdBothDirInfo.getNextOffset();
          long nextResultOffset = queryResultOffset + entryOffset;
          // A negative offset, or one landing at or past the buffer's end, aborts the listing:
          // with a 150-byte buffer, an entry at 104 with next 96 gives 200 and throws.
          if (entryOffset < 0L || nextResultOffset >= outputBuffer.length) {
            throw new SMBException(
                "QueryDirectory response has invalid next entry offset: "
                    + String.valueOf(entryOffset));
          }
          queryResultOffset = (int) nextResultOffset;
          queryResult.setReadingPosition(queryResultOffset);
          fileIdBothDirInfo = FileIdBothDirectoryInformation
              .parseFileIdBothDirectoryInformation(queryResult);
          if (!fileIdBothDirInfo.getFileName().equals(".")
              && !fileIdBothDirInfo.getFileName().equals("..")) {
            fileInfos.add(fileIdBothDirInfo);
          }
        }
      } else {
        throw new SMBException(
            "QueryDirectory response state is error: " + String.valueOf(statusValue));
      }
      // Clearing the flags after the first pass means only the first request of this listing
      // carries SMB2_RESTART_SCANS.
      queryFlagsSet = EnumSet.noneOf(SMB2QueryDirectoryFlags.class);
    }
    share.closeWithFileId(fileId);
    return fileInfos;
  }

  public FileFsFullSizeInformation getFullSizeInfo()
      throws IllegalArgumentException, IOException, SMBException {
    this.open(
        EnumSet.of(
            AccessMask.FILE_LIST_DIRECTORY,
            AccessMask.FILE_READ_ATTRIBUTES,
            AccessMask.FILE_ADD_SUBDIRECTORY));
    SMB2QueryInfoType queryInfoType = SMB2QueryInfoType.SMB2_0_INFO_FILESYSTEM;
    SMB2QueryInfoRequest queryInfoReq =
        new SMB2QueryInfoRequest(
            share.getDialect(),
            share.getSessionId(),
            share.getShareId(),
            fileId,
            queryInfoType,
            null,
            FileSystemInformationClass.FileFsFullSizeInformation,
            null,
            null,
            0);
    share.send(queryInfoReq);
    SMB2Packet smbPacket = share.read(queryInfoReq);

    // The handle is closed only after the output buffer has been parsed, and the parsed sizes are
    // then returned.
    if (!smbPacket.isError()) {
      SMB2QueryInfoResponse queryInfoRes = (SMB2QueryInfoResponse) smbPacket;
      DataView fs = new DataView(queryInfoRes.getOutputBuffer());
      FileFsFullSizeInformation fileFsFullSizeInfo = FileFsFullSizeInformation
          .parseFileFsFullSizeInformation(fs);
      share.closeWithFileId(fileId);
      return fileFsFullSizeInfo;
    } else {
      throw new SMBException(
          "Failed to get file full size information, status = "
              + String.valueOf(smbPacket.getStatus()));
    }
  }

  /**
   * Each call opens and closes its own handle through getFullSizeInfo, so free space and total
   * space fetched separately come from two separate queries.
   */
  public long getFreeSpace() throws IllegalArgumentException, IOException, SMBException {
    FileFsFullSizeInformation fileFsFullSizeInfo = this.getFullSizeInfo();
    return fileFsFullSizeInfo.getActualFreeSpace();
  }

  public long getTotalSpace() throws IllegalArgumentException, IOException, SMBException {
    FileFsFullSizeInformation fileFsFullSizeInfo = this.getFullSizeInfo();
    return fileFsFullSizeInfo.getTotalSpace();
  }

  @Override
  public void setAttribute(String attribute, Object value)
      throws IOException, SMBException {
    // The value returned by validateAttributes is what gets compared. A "size" match in any letter
    // case is refused for directories, and every other attribute is handled by SMB2DiskEntry.
    if (!"size".equalsIgnoreCase(this.validateAttributes(attribute))) {
      super.setAttribute(attribute, value);
    } else {
      throw new UnsupportedOperationException("Not allow to set size to a directory.");
    }
  }

  @Override
  public String toString() {
    return String.format("Directory{fileId=%s, fullPath='%s'}", this.fileId, this.fileName);
  }
}
