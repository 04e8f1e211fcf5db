package com.privitra.smb2.common;

import com.privitra.ProtocolUtil;
import com.privitra.protocol.commons.Endian;
import com.privitra.protocol.commons.NtStatus;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.SMBException;
import com.privitra.protocol.smb2.messages.request.SMB2CloseRequest;
import com.privitra.protocol.smb2.messages.request.SMB2CreateRequest;
import com.privitra.protocol.smb2.messages.request.SMB2SetInfoRequest;
import com.privitra.protocol.smb2.messages.request.SMB2TreeDisconnectRequest;
import com.privitra.protocol.smb2.messages.response.SMB2CreateResponse;
import com.privitra.protocol.smb2.messages.response.SMB2TreeDisconnectResponse;
import com.privitra.smb2.client.SMB2Connection;
import com.privitra.smb2.common.stream.SMB2ByteChannel;
import com.privitra.smb2.common.stream.SMB2InputStream;
import com.privitra.smb2.common.stream.SMB2OutputStream;
import com.privitra.smb2.file.AccessMask;
import com.privitra.smb2.file.FileAttributes;
import com.privitra.smb2.file.FileInformationClass;
import com.privitra.smb2.file.information.FileDispositionInformation;
import com.privitra.smb2.file.information.FileIdBothDirectoryInformation;
import com.privitra.smb2.utilities.SMB2FileTime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.OpenOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class SMB2Share {

    private long             shareId;
    private String           sharePath;
    private SMB2Session      session;
    private byte             shareType;
    private final Set<SMB2ShareCapabilities> capabilities;
    private final Set<AccessMask>            maximalAccess;

    private final int           maxTransactSize;
    private int                 maxWriteSize;
    private int                 maxReadSize;

    private final SMB2Dialect    dialect;
    private final long           sessionId;
    private boolean              closed;

    /**
     * Dialect, session id and size limits are copied from the connection once here, so later
     * changes to the connection do not reach this share.
     */
    public SMB2Share(long shareId, String sharePath, SMB2Session session, byte shareType,
                     Set<SMB2ShareCapabilities> capabilities, Set<AccessMask> maximalAccess) {
        this.shareId = shareId;
        this.sharePath = sharePath;
        this.session = session;
        this.shareType = shareType;
        this.capabilities = capabilities;
        this.maximalAccess = maximalAccess;

        SMB2Connection connection = session.getConnection();
        this.dialect = connection.getDialect();
        this.sessionId = session.getSessionId();
        this.maxTransactSize = connection.getMaxTransactSize();
        this.maxWriteSize = connection.getMaxWriteSize();
        this.maxReadSize = connection.getMaxReadSize();
    }

    public SMB2Dialect getDialect() {
        return dialect;
    }

    public int getMaxTransactSize() {
        return maxTransactSize;
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * Get size of the write buffer.
     * @return Size in bytes
     */
    public int getMaxWriteSize(){
        return maxWriteSize;
    }

    /**
     * Get size of the read buffer.
     * @return Size in bytes
     */
    public int getMaxReadSize(){
        return maxReadSize;
    }

    /**
     * Close tree connect.
     * @throws IllegalArgumentException If an parameter can not be serialized into SMB2 binary buffer.
     * @throws IOException If I/O errors occur.
     * @throws SMBException If an error occurs.
     */
    public void close() throws IllegalArgumentException, IOException, SMBException {
        // A second call does nothing; the flag is set only after a successful disconnect response,
        // so a failed disconnect can be tried again.
        if (!closed) {
            SMB2Connection connection = session.getConnection();

            SMB2TreeDisconnectRequest request = new SMB2TreeDisconnectRequest(
                    connection.getDialect(),
                    session.getSessionId(),
                    shareId
            );

            send(request);

            // The response is cast directly, so the read must return the reply that matches this
            // disconnect request.
            SMB2TreeDisconnectResponse response = (SMB2TreeDisconnectResponse) session.read(request);

            // On an error status the share stays open and closed remains false.
            if (NtStatus.isError(response.getHeader().getStatus())) {
                throw new IOException("Failed to close a tree connect to the share \"" + sharePath + "\".");
            }
            closed = true;
        }
    }

    /**
     * Check whether the share is closed.
     * @return true if it is closed.
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Get the share path.
     * @return Path to the share
     */
    public String getSharePath() {
        return sharePath;
    }

    /**
     * Get the share id.
     * @return DWord value of id.
     */
    public long getShareId() {
        return shareId;
    }

    /**
     * Get the session to which the share belongs.
     * @return The session to which the share belongs.
     */
    public SMB2Session getSession() {
        return session;
    }

    /**
     * Get the share type.
     * @return The value of the share type.
     */
    public byte getShareType() {
        return shareType;
    }

    /**
     * Determine whether the share is a named pipe.
     * @return true if it is a named pipe.
     */
    public boolean isNamedPipe() {
        // share type 2 denotes a named pipe
        return (shareType == 2);
    }

    /**
     * Get the maximal access permissions allowed on the share.
     * @return Access permission for a machine who issues this share.
     */
    public Set<AccessMask> getMaximalAccess() {
        return maximalAccess;
    }

    /**
     * Determine whether the windows share is DFS capable.
     * @return true if the windows share is DFS capable.
     * @see SMB2ShareCapabilities#SMB2_SHARE_CAP_DFS
     */
    public boolean isDfsShare() {
        return capabilities.contains(SMB2ShareCapabilities.SMB2_SHARE_CAP_DFS);
    }

    /**
     * Determine whether the windows share is continuously available.
     * @return true if the windows share is continuously available.
     * @see SMB2ShareCapabilities#SMB2_SHARE_CAP_CONTINUOUS_AVAILABILITY
     */
    public boolean isCAShare() {
        return capabilities.contains(SMB2ShareCapabilities.SMB2_SHARE_CAP_CONTINUOUS_AVAILABILITY);
    }

    /**
     * Determine whether the windows share is a scale out share.
     * @return true if the windows share is a scale out share.
     * @see SMB2ShareCapabilities#SMB2_SHARE_CAP_SCALEOUT
     */
    public boolean isScaleoutShare() {
        return capabilities.contains(SMB2ShareCapabilities.SMB2_SHARE_CAP_SCALEOUT);
    }

    @Override
    public String toString() {
        return String.format("TreeConnect[%s](%s)", shareId, sharePath);
    }

    public boolean isHidden(String path) throws IOException, SMBException{
        try {
            boolean isFile = false;
            boolean isDir = false;
            // The directory probe runs first, so a path that opens as both is treated as a
            // directory; a path that is neither, or is missing, ends in
            // UnsupportedOperationException wrapped as IOException.
            if(isDirectory(path)){
                isDir = true;
            }else if(isFile(path)) {
                isFile = true;
            }
            if (isDir) {
                SMB2Directory smbDir = new SMB2Directory(this, path);
                return smbDir.isHidden();
            } else if (isFile) {
                SMB2File smbFile = new SMB2File(this, path);
                return smbFile.isHidden();
            }
            throw new UnsupportedOperationException("Unsupported operation: check isHidden for non-file and non-directory.");
        }catch(Exception e){
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Directory operations
     */

    /**
     * Determine whether the path represents a directory.
     * @param path The relative path to the object in the share.
     * @return Does the path represents a directory?
     * @throws IOException If an I/O error occurs.
     */
    public boolean isDirectory(String path)
            throws IOException, SMBException {
        // A null path means the share root, written as the empty string in every request of this
        // class.
        if (path == null) {
            path = "";
        }

        // Opening with FILE_DIRECTORY_FILE succeeds only on a directory; any error status, missing
        // path included, gives false, and the handle opened by the probe is always closed.
        SMB2Packet createResponse = createFileAndReceiveResponse(
                path,
                EnumSet.of(AccessMask.FILE_LIST_DIRECTORY),
                EnumSet.of(SMB2CreateOptions.FILE_DIRECTORY_FILE),
                EnumSet.of(FileAttributes.FILE_ATTRIBUTE_DIRECTORY),
                SMB2CreateDisposition.FILE_OPEN
        );

        // False covers every error status, not only "not a directory", so it does not show the
        // path is absent.
        boolean rst = false;
        if(!createResponse.isError()){
            rst = true;
            closeWithFileId(((SMB2CreateResponse) createResponse).getFileId());
        }
        return rst;
    }

    /**
     * Determine whether the path represents a symbolic link.
     * @param path The relative path to the object in the share.
     * @return Does the path represents a symbolic link?
     * @throws IOException If an I/O error occurs.
     */
    public boolean isSymlink(String path) throws IOException, SMBException{
        if (path == null) {
            path = "";
        }

        SMB2Packet createResponse = createFileAndReceiveResponse(
                path,
                EnumSet.of(AccessMask.FILE_READ_ATTRIBUTES),
                EnumSet.of(SMB2CreateOptions.FILE_OPEN_REPARSE_POINT),
                EnumSet.of(FileAttributes.FILE_ATTRIBUTE_REPARSE_POINT),
                SMB2CreateDisposition.FILE_OPEN
        );

        boolean rst = false;
        if(!createResponse.isError()){
            // double check, and close it
            if(((SMB2CreateResponse) createResponse).getFileAttributes().contains(FileAttributes.FILE_ATTRIBUTE_REPARSE_POINT)){
                rst = true;
            }else{
                rst = false;
            }
            closeWithFileId(((SMB2CreateResponse) createResponse).getFileId());
        }
        return rst;
    }

    /**
     * Determine whether the path represents a file.
     * @param path The relative path to the object in the share.
     * @return Does the path represents a file?
     * @throws IOException If an I/O error occurs.
     */
    public boolean isFile(String path)
            throws IOException, SMBException {
        if (path == null) {
            path = "";
        }

        // FILE_NON_DIRECTORY_FILE makes the open fail on a directory, so success here means a
        // non-directory entry.
        SMB2Packet createResponse = createFileAndReceiveResponse(
                path,
                EnumSet.of(AccessMask.FILE_READ_DATA),
                EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE),
                EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                SMB2CreateDisposition.FILE_OPEN
        );

        boolean rst = false;
        if(!createResponse.isError()){
            rst = true;
            closeWithFileId(((SMB2CreateResponse) createResponse).getFileId());
        }
        return rst;
    }

    /**
     * create directories with given path. It will create parent paths if any parent path does not exist.
     * A directory can only be created under its parent path.
     * @param path Path of directory to be created. Root directory is represented by empty string.
     * @throws IOException If an error occurs.
     * @throws SMBException If an error occurs.
     */
    public void createDirectories(String path)
            throws IOException, SMBException {
        if (path == null) {
            path = "";
        }
        // Each pass extends this prefix by one part; the first part is used on its own so the path
        // never starts with a separator.
        String tmpPath = "";
        // The path is split on a literal backslash; Pattern.quote is needed because a lone
        // backslash is an escape in a regex. For "a\b\c" the loop creates "a", then "a\b", then
        // "a\b\c" in order, each one needing the one before.
        String[] all = path.split(Pattern.quote("\\"));
        for(int i = 0; i< all.length; i++){
            String name = all[i];
            if (tmpPath.isEmpty()) {
                tmpPath = name;
            } else {
                tmpPath = tmpPath + "\\" + name;
            }

            SMB2Packet createResponse = createFileAndReceiveResponse(
                    tmpPath,
                    EnumSet.of(
                            AccessMask.FILE_LIST_DIRECTORY,
                            AccessMask.FILE_READ_ATTRIBUTES,
                            AccessMask.FILE_ADD_SUBDIRECTORY
                    ),
                    EnumSet.of(SMB2CreateOptions.FILE_DIRECTORY_FILE),
                    EnumSet.of(FileAttributes.FILE_ATTRIBUTE_DIRECTORY),
                    SMB2CreateDisposition.FILE_CREATE
            );

            long status = createResponse.getHeader().getStatus();

            if(!createResponse.isError()){
                SMB2FileId fileId = ((SMB2CreateResponse) createResponse).getFileId();
                // directory created
                flush(fileId);
                closeWithFileId(fileId);
            }else if(NtStatus.STATUS_OBJECT_NAME_COLLISION.getLongValue() == status){
                // directory already exists
                if(i == all.length -1 ){
                    // only when the last one hit the exists directory, throw an exception
                    throw new FileAlreadyExistsException(tmpPath);
                }
            }else if(NtStatus.STATUS_OBJECT_PATH_NOT_FOUND.getLongValue() == status){
                throw new IOException("Failed to mkdir() of \"" + tmpPath + "\": STATUS_OBJECT_PATH_NOT_FOUND");
            }else{
                throw new IOException("Failed to mkdir() of \"" + tmpPath + "\", status = " + status);
            }
        }
    }

    /**
     * create a empty directory with given path. It will fail if any parent path does not exist.
     * A directory can only be created under its parent path.
     * @param path Path of directory to be created. Root directory is represented by empty string.
     * @throws IOException If an error occurs.
     * @throws SMBException If an error occurs.
     */
    public void createDirectory(String path)
            throws IOException, SMBException {
        if (path == null) {
            path = "";
        }

        SMB2Packet createResponse = createFileAndReceiveResponse(
                path,
                EnumSet.of(
                        AccessMask.FILE_LIST_DIRECTORY,
                        AccessMask.FILE_READ_ATTRIBUTES,
                        AccessMask.FILE_ADD_SUBDIRECTORY
                ),
                EnumSet.of(SMB2CreateOptions.FILE_DIRECTORY_FILE),
                EnumSet.of(FileAttributes.FILE_ATTRIBUTE_DIRECTORY),
                SMB2CreateDisposition.FILE_CREATE
        );

        long status = createResponse.getHeader().getStatus();

        if(!createResponse.isError()){
            SMB2FileId fileId = ((SMB2CreateResponse) createResponse).getFileId();
            // directory created
            flush(fileId);
            closeWithFileId(fileId);
        }else if(NtStatus.STATUS_OBJECT_NAME_COLLISION.getLongValue() == status){
            throw new FileAlreadyExistsException(path);
        }else if(NtStatus.STATUS_OBJECT_PATH_NOT_FOUND.getLongValue() == status){
            throw new IOException("Failed to mkdir() of \"" + path + "\": STATUS_OBJECT_PATH_NOT_FOUND");
        }else{
            throw new IOException("Failed to mkdir() of \"" + path + "\", status = " + status);
        }
    }

    /**
     * delete a directory at given path on the share, both files/directories under it are cleaned.
     * @param path The directory to be deleted on the share.
     * @throws IOException If an I/O error occurs.
     * @throws SMBException If an error occurs.
     */
    public void deleteDirectories(String path) throws IOException, SMBException {
        // Deletion is depth first: every child is removed before the directory itself, since
        // deleteDirectory opens with delete on close and needs it empty.
        List<FileIdBothDirectoryInformation> filesInDirectory =
                listFilesInDirectory(path, null);
        for(FileIdBothDirectoryInformation f: filesInDirectory){
            //ignore . and .. folder
            if (f.getFileName().equals(".")) {
                continue;
            } else if (f.getFileName().equals("..")) {
                continue;
            }
            //compose file name
            String relPath = "";
            // A null or empty path is the share root, so child names are used without a leading
            // backslash.
            if(path ==null|| path.isEmpty()) {
                relPath = f.getFileName();
            }else{
                relPath = path + "\\" + f.getFileName();
            }

            // The directory bit in the listed attributes picks recursion over a file delete.
            if(ProtocolUtil.isBitSet(f.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
                //d
                deleteDirectories(relPath);
            }else{
                //f
                deleteFile(relPath);
            }

        }
        // delete this directory
        deleteDirectory(path);
    }

    /**
     * delete an empty directory.
     * @param path The directory to be deleted on the share.
     * @throws IOException If an I/O error occurs.
     * @throws SMBException If an error occurs.
     * @throws NoSuchFileException If the target directory does not exits.
     * @throws NotDirectoryException If the target location is not a directory.
     */
    public void deleteDirectory(String path) throws IOException, SMBException{
        //delete the file
        SMB2Packet r = createFileAndReceiveResponse(
            path == null ? "" : path,
            EnumSet.of(
                    AccessMask.DELETE
            ),
            EnumSet.of(
                    SMB2CreateOptions.FILE_DIRECTORY_FILE,
                    SMB2CreateOptions.FILE_DELETE_ON_CLOSE
            ),
            EnumSet.of(
                    FileAttributes.FILE_ATTRIBUTE_DIRECTORY
            ),
            SMB2CreateDisposition.FILE_OPEN
        );


        long status = r.getHeader().getStatus();
        if(!r.isError()) {
            // directory deleted
            SMB2FileId fileId = ((SMB2CreateResponse) r).getFileId();
            // Without this close the directory stays in place.
            closeWithFileId(fileId);
        }else if(NtStatus.STATUS_NOT_A_DIRECTORY.getLongValue() == status) {
            throw new NotDirectoryException(path);
        }else if(NtStatus.STATUS_OBJECT_PATH_NOT_FOUND.getLongValue() == status){
            throw new NoSuchFileException(path);
        }else{
            throw new SMBException("delete directory CreateRequest failed with returned status " +  status);
        }
    }

    /**
     * list all the files in a directory.
     * @param path The directory name in the share.
     * @param searchPattern The glob pattern for matching files name. It is in %3f format.
     * @return A list of files in the folder.
     * @throws IOException If an I/O error occurs.
     */
    public List<FileIdBothDirectoryInformation> listFilesInDirectory(String path, String searchPattern)
            throws IOException, SMBException {
        SMB2Directory f = new SMB2Directory(this, path);
        return f.list(searchPattern);
    }

    /**
     * list all the files in a directory.
     * @param path The directory name in the share.
     * @param searchPattern The reg filter. It is in regex format.
     * @param recursive lists also sub directories or not.
     * @return A list of files in the folder.
     * @throws IOException If an I/O error occurs.
     */
    public List<FileIdBothDirectoryInformation> listFilesInDirectory(String path, String searchPattern, boolean recursive)
            throws IOException, SMBException {
        if(recursive){
            List<FileIdBothDirectoryInformation> allFiles = new ArrayList<>();
            List<FileIdBothDirectoryInformation> filesInDirectory =
                    listFilesInDirectory(path, searchPattern);
            // Subdirectory contents are added before the directory's own entry, so children come
            // ahead of their parent in the result.
            for(FileIdBothDirectoryInformation f: filesInDirectory){
                if(ProtocolUtil.isBitSet(f.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY)
                        && !f.getFileName().equals(".") && !f.getFileName().equals("..")){
                    String relPath = "";
                    if(path ==null|| path.isEmpty()) {
                        relPath = f.getFileName();
                    }else{
                        relPath = path + "\\" + f.getFileName();
                    }
                    List<FileIdBothDirectoryInformation> l = listFilesInDirectory(relPath, searchPattern, true);
                    allFiles.addAll(l);
                }
                // The parent is set only in recursive mode so callers can rebuild the full path of
                // each entry from a flattened list.
                f.setParent(path);
                allFiles.add(f);
            }
            return allFiles;
        }else{
            return listFilesInDirectory(path, searchPattern);
        }
    }

    /**
     * File operations
     */

    /**
     * Create an instance of an empty file.
     * @param path The relative path to the object in the share.
     * @param createOptions All the options for creating this file.
     * @param fileAttributes The initial file attributes for the file to be created.
     * @throws IOException If an I/O error occurs.
     */
    public void createFile(String path, EnumSet<SMB2CreateOptions> createOptions,
            EnumSet<FileAttributes> fileAttributes)
            throws IOException, SMBException {
        // These access bits are used for every entry made here, files included, and the
        // disposition is always FILE_CREATE, so an existing entry fails with a name collision.
        EnumSet<AccessMask> accessMasks = EnumSet.of(
                AccessMask.FILE_LIST_DIRECTORY,
                AccessMask.FILE_READ_ATTRIBUTES,
                AccessMask.FILE_ADD_SUBDIRECTORY
        );
        // Null options mean a plain file; a caller can pass FILE_DIRECTORY_FILE to make a
        // directory instead.
        if (createOptions == null) {
            createOptions = EnumSet.of(
                    SMB2CreateOptions.FILE_NON_DIRECTORY_FILE
            );
        }
        if (fileAttributes == null) {
            fileAttributes = EnumSet.of(
                FileAttributes.FILE_ATTRIBUTE_NORMAL
            );
        }
        SMB2Packet r = createFileAndReceiveResponse(
                path == null ? "" : path,
                accessMasks,
                createOptions,
                fileAttributes,
                SMB2CreateDisposition.FILE_CREATE
        );

        long status = r.getHeader().getStatus();

        if(!r.isError()){
            SMB2FileId fileId = ((SMB2CreateResponse) r).getFileId();
            // file created
            flush(fileId);
            closeWithFileId(fileId);
        }else if(NtStatus.STATUS_OBJECT_NAME_COLLISION.getLongValue() == status){
            throw new FileAlreadyExistsException(path);
        }else if(NtStatus.STATUS_OBJECT_PATH_NOT_FOUND.getLongValue() == status){
            // A missing parent here gives IllegalArgumentException, not the IOException that
            // createDirectory throws.
            throw new IllegalArgumentException(path + " path not found");
        }else{
            throw new SMBException("createFile CreateRequest failed with returned status " + status);
        }
    }

    /**
     * Delete a file.
     * @param path The relative path to the object in the share.
     * @throws IOException If an I/O error occurs.
     */
    public void deleteFile(String path)
            throws IOException, SMBException {
        //delete the file
        SMB2Packet r = createFileAndReceiveResponse(
            path == null ? "" : path,
            EnumSet.of(
                    AccessMask.DELETE
            ),
            EnumSet.of(
                    SMB2CreateOptions.FILE_NON_DIRECTORY_FILE,
                    SMB2CreateOptions.FILE_DELETE_ON_CLOSE
            ),
            EnumSet.noneOf(FileAttributes.class),
            SMB2CreateDisposition.FILE_OPEN
        );

        long status = r.getHeader().getStatus();
        if(!r.isError()) {
            SMB2FileId fileId = ((SMB2CreateResponse) r).getFileId();
            // The close is the step that deletes the file.
            closeWithFileId(fileId);
        }else if(NtStatus.STATUS_NOT_A_DIRECTORY.getLongValue() == status){
            throw new SMBException(path + " is not a diretory");
        }else if(NtStatus.STATUS_OBJECT_PATH_NOT_FOUND.getLongValue() == status){
            throw new NoSuchFileException(path);
        }else{
            throw new SMBException("Faield to delate file " + path + " with returned status " + status);
        }
    }

    /**
     * Mark the file or directory opened by fileId as deleted.
     * @param fileId        The id of both directory and  file.
     * @param path          The relative path to the object in the share.
     * @throws IllegalArgumentException If a serialization error occurs.
     * @throws IOException              If an I/O error occurs.
     * @throws SMBException             If an error occurs.
     */
    private void deleteOnExit(SMB2FileId fileId, String path) throws IllegalArgumentException, IOException, SMBException {
        // Setting the disposition flag to true marks the open entry for deletion; it takes effect
        // when the last handle is closed.
        FileDispositionInformation fileInformation = new FileDispositionInformation(true);

        // The information block is written little-endian to match the SMB2 wire format.
        DataView dataView = new DataView(Endian.LITTLE);
        fileInformation.writeToBuffer(dataView);

        // Set information
        SMB2SetInfoType setInfoType = SMB2SetInfoType.SMB2_0_INFO_FILE;
        FileInformationClass infoClass = FileInformationClass.FileDispositionInformation;

        SMB2SetInfoRequest setInfoRequest = new SMB2SetInfoRequest(this.dialect, sessionId, shareId,
                setInfoType, fileId, infoClass, null, dataView.getAvailableData());
        send(setInfoRequest);

        SMB2Packet setInfoResponse = session.read(setInfoRequest);

        long status = setInfoResponse.getHeader().getStatus();
        if (!NtStatus.isSuccess(status)) {
            throw new SMBException("Failed tp delete file " + path + " with returned status \"" + status + "\".");
        }
    }

    /**
     * Close a file or directory instance.
     * @param fileId The file ID to be closed.
     * @throws IllegalArgumentException If an error occurs.
     * @throws IOException If an error occurs.
     * @throws SMBException If an error occurs.
     */
    void closeWithFileId(SMB2FileId fileId) throws IllegalArgumentException, IOException, SMBException{
        SMB2CloseRequest closeRequest = new SMB2CloseRequest(dialect, sessionId, shareId, fileId);
        send(closeRequest);

        SMB2Packet closeResponse = session.read(closeRequest);

        long status = closeResponse.getHeader().getStatus();
        if (!NtStatus.isSuccess(status)) {
            throw new SMBException("The CloseRequest failed with returned status \"" + status + "\".");
        }
    }

    /**
     * check the existence of a file. It is done by
     * open a file and then close and return flag for success or not
     * @param path The relative path to the object in the share.
     * @return Does the path exist?
     * @throws IOException If an network I/O error occurs.
     * @throws SMBException If an SMB error occurs.
     */
    public boolean exists(String path) throws IOException, SMBException {
        SMB2Packet r = createFileAndReceiveResponse(
                path == null ? "" : path,
                EnumSet.of(AccessMask.FILE_READ_DATA, AccessMask.FILE_READ_ATTRIBUTES),
                EnumSet.noneOf(SMB2CreateOptions.class),
                EnumSet.noneOf(FileAttributes.class),
                SMB2CreateDisposition.FILE_OPEN
        );


        // Name-not-found and path-not-found both mean absence and give false; invalid parameter
        // and every other error status throw.
        long status = r.getHeader().getStatus();
        if(!r.isError()) {
            SMB2FileId fileId = ((SMB2CreateResponse) r).getFileId();
            closeWithFileId(fileId);
            return true;
        } else if (NtStatus.STATUS_OBJECT_NAME_NOT_FOUND.getLongValue() == status ||
                NtStatus.STATUS_OBJECT_PATH_NOT_FOUND.getLongValue() == status) {
            return false;
        } else if (NtStatus.STATUS_INVALID_PARAMETER.getLongValue() == status) {
            throw new SMBException("Invalid parameter: " + path);
        }

        throw new IOException("Failed to check existenc of path \"" + path + "\". The error code = " + status);
    }

    /**
     * Create an instance of an empty file and then receive the create response.
     * @param path The relative path to the object in the share.
     * @param createOptions All the options for creating this file.
     * @param fileAttributes The initial file attributes for the file to be created.
     * @throws IOException If an I/O error occurs.
     */
    public SMB2Packet createFileAndReceiveResponse(String path, EnumSet<AccessMask> accessMasks,
          final EnumSet<SMB2CreateOptions> createOptions, EnumSet<FileAttributes> fileAttributes,
          SMB2CreateDisposition createDisposition) throws IOException, SMBException {
        // Read, write and delete sharing are always requested, so these probe and create opens do
        // not block and are not blocked by other open handles on the same entry.
        SMB2CreateRequest createRequest = new SMB2CreateRequest(this.dialect, sessionId, shareId,
                SMB2ImpersonationLevel.Impersonation, accessMasks, fileAttributes,
                EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ, SMB2ShareAccess.FILE_SHARE_WRITE,
                        SMB2ShareAccess.FILE_SHARE_DELETE),
                createDisposition, createOptions, path);

        send(createRequest);

        // An error status comes back as a packet, not an exception; callers check isError before
        // casting to SMB2CreateResponse.
        return read(createRequest);
    }

    /**
     * Send a SMB2 packet.
     * @param packet The packet to be sent.
     * @throws IllegalArgumentException If an parameter can not be serialized into SMB2 binary buffer.
     * @throws IOException If I/O errors occur.
     */
    void send(SMB2Packet packet) throws IllegalArgumentException, IOException {
        session.send(packet);
    }

    /**
     * Block until a SMB2 response is received.
     * @param request  The request for a response.
     * @return A SMB2 response.
     * @throws IOException If I/O errors occur.
     * @throws SMBException If an error occurs.
     */
    SMB2Packet read(SMB2Packet request) throws IOException, SMBException {
        return session.read(request);
    }

     /**
     * Get the free space of a folder on this disk.
     * @param path          The relative path to the object in the share.
     * @return              The space in bytes
     * @throws IOException  If an I/O error occurs.
     * @throws SMBException If an SMB error occurs.
     */
    public long getFreeSpace(String path) throws IOException, SMBException {
        // The directory check comes first so a file path fails with NotDirectoryException, not a
        // server error.
        if (!isDirectory(path)) {
            throw new NotDirectoryException(path);
        }
        SMB2Directory f = new SMB2Directory(this, path);
        return f.getFreeSpace();
    }

    /**
     * Get the total space on this disk.
     * @return              The total space in bytes
     * @throws IOException  If an error occurs.
     */

    public long getTotalSpace() throws IOException{
        try {
            // The empty path queries the share root.
            SMB2Directory f = new SMB2Directory(this, "");
            return f.getTotalSpace();
        }catch(Exception e){
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Get the free space of the root folder on this disk.
     * @return              The space in bytes
     * @throws IOException  If an I/O error occurs.
     */
    public long getFreeSpace() throws IOException {
        try {
            return getFreeSpace("");
        }catch(Exception e){
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * move the source to given destination.
     * @param source The path to the source.
     * @param target The path to the destination. i.e. The source path is
     *               moved to this path.
     * @param options CopyOption values.
     * @throws IllegalArgumentException If an error occurs.
     * @throws IOException              If an error occurs.
     */
    public void move(String source, String target, CopyOption... options) throws IOException {
        // REPLACE_EXISTING is the only copy option used; others are ignored.
        boolean replaceExisting = Arrays.asList(options).contains(StandardCopyOption.REPLACE_EXISTING);
        try {
            // A symlink is refused before the directory check, so a link to a directory is not
            // renamed as a directory.
            if (isSymlink(source)) {
                // symlink move is not supported
                throw new UnsupportedOperationException("Unsupported operation: move symlink.");
            }
            if(isDirectory(source)){
                SMB2Directory smbDir = new SMB2Directory(this, source);
                smbDir.rename(target, replaceExisting);
            }else{
                SMB2File smbFile = new SMB2File(this, source);
                smbFile.rename(target, replaceExisting);
            }
        }catch(Exception e){
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Copy a source path to target. A symlink will be followed.
     * <p>
     * Note: currently, only files are able to be copied. A directory or symbolic
     * link is not able to be copied.
     * </p>
     * @param source The path to the source.
     * @param target The path to the destination.
     * @param options The copy options offered by the native Java API.
     * @throws IOException If an I/O error occurs.
     * @throws SMBException If an error occurs.
     */
    public void copy(String source, String target, CopyOption... options) throws IOException, SMBException {
        // With no options nothing is replaced, and an existing target file makes the copy fail.
        boolean replaceExisting = (options.length == 0 ? false : Arrays.asList(options).contains(StandardCopyOption.REPLACE_EXISTING));

        // The existence check is separate so a missing source and a directory source give
        // different messages.
        if (!exists(source)) {
            throw new SMBException("Could not copy: source does not exist.");
        }

        if (!isFile(source)) {
            throw new SMBException("Could not copy a non-file source.");
        }

        // Get the source file name
        String sourceFileName = source;
        int indexOfBackslash;
        // Only a backslash after the first character counts, so "\name" keeps the whole source
        // string as the file name; "a\b.txt" gives "b.txt".
        if ((indexOfBackslash = source.lastIndexOf("\\")) > 0) {
            sourceFileName = source.substring(indexOfBackslash + 1);
        }

        OutputStream os   = null;
        // The input stream is opened before the try block, so a failure while opening it leaves
        // nothing to close; every later failure closes both streams before it is rethrown.
        InputStream  is   = newInputStream(source);

        try {
            if (exists(target)) {
                if (isFile(target)) {
                    if (replaceExisting) {
                        os = newOutputStream(target, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
                        copyFileContent(is, os);
                    } else {
                        throw new SMBException("The destination file has existed already.");
                    }
                } else {
                    // Check for write permission
                    checkAccess(target, new AccessMode[]{AccessMode.WRITE});

                    // Target should be completed with the source name and then treated as a file.
                    os = newOutputStream(target + "\\" + sourceFileName, StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW);
                    copyFileContent(is, os);
                }
            } else {
                // Target does not exist
                String parentDirectory    = null;
                // Same rule for the target: "dir\new.txt" gives parent "dir", while a name with no
                // backslash, or one only at index 0, leaves the parent null and nothing is
                // created.
                if ((indexOfBackslash = target.lastIndexOf("\\")) > 0) {
                    parentDirectory = target.substring(0, indexOfBackslash);
                }

                if ((parentDirectory != null) && (!exists(parentDirectory))) {
                    // Create the parent directory
                    createDirectories(parentDirectory);
                }
                os = newOutputStream(target, StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW);
                copyFileContent(is, os);
            }
        } catch (Throwable e) {
            is.close();
            if (os != null) {
                os.close();
            }
            throw e;
        }
        is.close();
        if (os != null) {
            os.close();
        }
    }

    /**
     * Copy file contents from the input stream to the output stream.
     * @param is The input stream of a source file.
     * @param os The output stream of a destination file.
     * @throws IOException If an I/O error occurs.
     */
    private void copyFileContent(InputStream is, OutputStream os) throws IOException {
        final byte[] buf = new byte[8192];

        int len;
        // The loop ends only on -1; a read of zero bytes writes nothing and tries again.
        while ((len = is.read(buf)) >= 0) {
            os.write(buf, 0, len);
        }
    }

    /**
     * Deletes a path from the share.
     * @param path The path to the entry to be removed.
     * @throws IOException If an I/O error occurs.
     */
    public void delete(String path) throws IOException {
        try {
            boolean isDir = false;
            boolean isFile = false;
            if(isDirectory(path)){
                isDir = true;
            }else if(isFile(path)){
                isFile = true;
            }
            if(isDir){
                // This removes only an empty directory; deleteDirectories is the recursive form.
                deleteDirectory(path);
            }else if (isFile) {
                deleteFile(path);
            }
        }catch(IOException | SMBException e){
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Verifies and checks the access of a path on the share.
     * @param   path        The path to the entry to be accessed.
     * @param   modes       Is an array of the access modes To check for; may be empty.
     * @throws  IOException If an I/O error occurs.
     */
    public void checkAccess(String path, AccessMode[] modes) throws IOException {

        // Check only for existence of the entry
        if (modes.length == 0) {
            try {
                if (!exists(path)) {
                    throw new NoSuchFileException("Path does not exist.");
                }
                return;
            } catch (SMBException e) {
                throw new IOException(e.getMessage());
            }
        }

        try {
            // Any path that does not open as a file, a missing one included, is checked as a
            // directory.
            if (isFile(path)) {
                SMB2File smbFile = new SMB2File(this, path);
                smbFile.checkAccess(modes);
            } else {
                SMB2Directory smbDir = new SMB2Directory(this, path);
                smbDir.checkAccess(modes);
            }
        } catch (SMBException e) {
            throw new AccessDeniedException(e.getMessage());
        }
    }

    /**
     * Get the attributes of the path on the share.
     * @param path The file path in the share to be read.
     * @throws IOException If an error occurs.
     */
    public SMB2FilePathFileAttributes readArributes(String path) throws IllegalArgumentException, IOException, SMBException {
        try {
            boolean isDir = false;
            boolean isFile = false;
            if(isDirectory(path)){
                isDir = true;
            }else if(isFile(path)){
                isFile = true;
            }
            if (isDir) {
                SMB2Directory smbDir = new SMB2Directory(this, path);
                return smbDir.readArributes();
            } else if (isFile) {
                SMB2File smbFile = new SMB2File(this, path);
                return smbFile.readArributes();
            }
            throw new UnsupportedOperationException("Unsupported operation: read attributes for non-file and non-directory.");
        }catch(Exception e){
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Get the input stream from a file on the share.
     * @param path              The path to the entry to be read.
     * @param options           The read options.
     * @return                  The file data of the path.
     * @throws IOException      If an I/O error occurs.
     * @throws SMBException     If an SMB error occurs.
     */
    public InputStream newInputStream(String path, OpenOption... options) throws SMBException, IOException {
        // Only a path that opens as a file gets a stream; missing paths and directories both
        // throw.
        if (isFile(path)) {
            Set<OpenOption> inputOptions = validateOpenOptionsForNewInputStream(options);
            boolean isDeleteOnClose = inputOptions.contains(StandardOpenOption.DELETE_ON_CLOSE);
            return new SMB2InputStream(this, path, isDeleteOnClose);
        }
        throw new UnsupportedOperationException("Unsupported operation: newInputStream for a non-file entry.");
    }

    /**
     * Get the output stream to a file on the share.
     * @param path              The path to the file to be updated or newly created.
     * @param options           The output stream open options.
     * @return                  The output stream of the path.
     * @throws IOException      If an I/O error occurs.
     * @throws SMBException     If an SMB error occurs.
     */
    public OutputStream newOutputStream(String path, OpenOption... options) throws SMBException, IOException {
        // A missing path is allowed through so the stream can create it, subject to the open
        // options.
        if (exists(path)) {
            if (!isFile(path)) {
                throw new UnsupportedOperationException("Unsupported operation: newOutputStream for a non-file entry.");
            }
        }
        Set<OpenOption> output_options = validateOpenOptionsForNewOutputStream(options);
        return new SMB2OutputStream(this, path, output_options);
    }

    /**
     * Get a byte channel to read/write a file on the share.
     * @param path The file name of the file to be updated or newly created.
     * @param options The byte channel open options.
     * @return The byte channel instance of the path.
     * @throws IOException If an I/O error occurs.
     * @throws SMBException If an SMB error occurs.
     */
    public SeekableByteChannel newByteChannel(String path, Set<? extends OpenOption> options) throws SMBException, IOException {
        Set<OpenOption> byteChannelOptions = validateOpenOptionsForNewChannel(options);
        return new SMB2ByteChannel(this, path, byteChannelOptions);
    }

    /**
     * Validate and set open options of newByteChannel, according to the open option definition in ByteChannel
     * class.
     * @param openOptions The specified open options
     * @return Set of open options.
     */
    private Set<OpenOption> validateOpenOptionsForNewChannel(Set<? extends OpenOption> openOptions) {
        Set<OpenOption> validatedOpenOptions = new HashSet<>();

        // The default open mode
        if ((openOptions == null) || (openOptions.isEmpty())) {
            validatedOpenOptions.add(StandardOpenOption.READ);
            return validatedOpenOptions;
        }

        // Filter all the non-exist options
        for (OpenOption option : openOptions) {
            OpenOption myoption = option;
            // Unknown options such as SYNC or SPARSE are dropped without error.
            if ((myoption == StandardOpenOption.READ) || (myoption == StandardOpenOption.WRITE)
                    || (myoption == StandardOpenOption.APPEND) || (myoption == StandardOpenOption.TRUNCATE_EXISTING)
                    || (myoption == StandardOpenOption.CREATE) || (myoption == StandardOpenOption.CREATE_NEW)
                    || (myoption == StandardOpenOption.DELETE_ON_CLOSE)) {
                validatedOpenOptions.add(myoption);
            }
        }

        // Any of the three open modes (READ, WRITE, APPEND) must exist.
        if ((!validatedOpenOptions.contains(StandardOpenOption.READ))
                && (!validatedOpenOptions.contains(StandardOpenOption.WRITE))
                && (!validatedOpenOptions.contains(StandardOpenOption.APPEND))) {
            validatedOpenOptions.add(StandardOpenOption.READ);
        }

        // CREATE_NEW will override CREATE
        if (validatedOpenOptions.contains(StandardOpenOption.CREATE_NEW)) {
            validatedOpenOptions.remove(StandardOpenOption.CREATE);
        }

        // Invalid combinations
        if ((validatedOpenOptions.contains(StandardOpenOption.APPEND))
                && ((validatedOpenOptions.contains(StandardOpenOption.READ))
                || (validatedOpenOptions.contains(StandardOpenOption.TRUNCATE_EXISTING)))) {
            throw new IllegalArgumentException("Illegal open option combination for newByteChannel.");
        }

        // APPEND will override WRITE
        if (validatedOpenOptions.contains(StandardOpenOption.APPEND)) {
            validatedOpenOptions.add(StandardOpenOption.WRITE);
        }
        return validatedOpenOptions;
    }

    private Set<OpenOption> validateOpenOptionsForNewInputStream(OpenOption... openOptions) {
        Set<OpenOption> validatedOpenOptions = new HashSet<>();

        // The default open mode
        if (openOptions.length == 0) {
            validatedOpenOptions.add(StandardOpenOption.READ);
            return validatedOpenOptions;
        }

        // Filter all available options
        for (OpenOption option : openOptions) {
            OpenOption myoption = option;
            // Every option except READ and DELETE_ON_CLOSE is dropped without error.
            if ((myoption == StandardOpenOption.READ) || (myoption == StandardOpenOption.DELETE_ON_CLOSE)) {
                validatedOpenOptions.add(myoption);
            }
        }

        // READ and DELETE_ON_CLOSE are the only two available options
        if (!validatedOpenOptions.contains(StandardOpenOption.READ)) {
            throw new IllegalArgumentException("OpenOption READ is missed to create inputstream.");
        }
        return validatedOpenOptions;
    }

    private Set<OpenOption> validateOpenOptionsForNewOutputStream(OpenOption... openOptions) {
        Set<OpenOption> validatedOpenOptions = new HashSet<>();

        // No options means WRITE only: no create or truncate flags are added here.
        if (openOptions.length == 0) {
            validatedOpenOptions.add(StandardOpenOption.WRITE);
            return validatedOpenOptions;
        }

        // Filter all the non-exist options
        for (OpenOption option : openOptions) {
            OpenOption myoption = option;
            // The WRITE option is always supported
            if ((myoption == StandardOpenOption.WRITE) || (myoption == StandardOpenOption.APPEND)
                    || (myoption == StandardOpenOption.TRUNCATE_EXISTING) || (myoption == StandardOpenOption.CREATE)
                    || (myoption == StandardOpenOption.CREATE_NEW)
                    || (myoption == StandardOpenOption.DELETE_ON_CLOSE)) {
                validatedOpenOptions.add(myoption);
            }
        }

        // The WRITE options must exist
        if (!validatedOpenOptions.contains(StandardOpenOption.WRITE)) {
            throw new IllegalArgumentException("OpenOption WRITE is missed to create outputstream.");
        }

        // CREATE_NEW will override CREATE
        if (validatedOpenOptions.contains(StandardOpenOption.CREATE_NEW)) {
            validatedOpenOptions.remove(StandardOpenOption.CREATE);
        }

        // Invalid combinations
        if ((validatedOpenOptions.contains(StandardOpenOption.APPEND))
                && (validatedOpenOptions.contains(StandardOpenOption.TRUNCATE_EXISTING))) {
            throw new IllegalArgumentException("Illegal open option combination for newOutputStream.");
        }

        // APPEND will override WRITE
        if (validatedOpenOptions.contains(StandardOpenOption.APPEND)) {
            validatedOpenOptions.add(StandardOpenOption.WRITE);
        }

        return validatedOpenOptions;
    }

    /**
     * Sets the times (createTime, lastAccessTime, lastWriteTime) of the file in the share.
     * @param path              The path to the entry to be created.
     * @param createTime        The create time value to be set. null means no change.
     * @param lastAccessTime    The last access time value to be set. null means no change.
     * @param lastWriteTime     The last write time value to be set. null means no change.
     * @throws SMBException     If an error occurs.
     * @throws IOException      If an error occurs
     */
    public void setTimes(String path, SMB2FileTime createTime, SMB2FileTime lastAccessTime,
                         SMB2FileTime lastWriteTime) throws SMBException, IOException {
        try {
            boolean isDir = false;
            boolean isFile = false;
            if(isDirectory(path)){
                isDir = true;
            }else if(isFile(path)){
                isFile = true;
            }
            if (isDir) {
                SMB2Directory smbDir = new SMB2Directory(this, path);
                smbDir.setTimes(createTime, lastAccessTime, lastWriteTime);
                return;
            } else if (isFile) {
                SMB2File smbFile = new SMB2File(this, path);
                smbFile.setTimes(createTime, lastAccessTime, lastWriteTime);
                return;
            }
            // The same message as readArributes is used for an entry that is neither file nor
            // directory.
            throw new UnsupportedOperationException("Unsupported operation: read attributes for non-file and non-directory.");
        }catch(Exception e){
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Set an attribute on the share file.
     * @param path              Path to an attribute on the share file.
     * @param attrName          Name of the attribute.
     * @param attrValue         Value of the attribute.
     * @param options           The Link options
     * @throws SMBException     If an error occurs.
     * @throws IOException      If an error occurs.
     */
    public void setAttribute(String path, String attrName, Object attrValue, LinkOption... options) throws SMBException,
            IOException {
        // The symlink probe always runs, but the call is refused only when NOFOLLOW_LINKS is also
        // given; otherwise the link is handled like the path it resolves to.
        if (isSymlink(path) && Arrays.asList(options).contains(LinkOption.NOFOLLOW_LINKS)) {
            throw new UnsupportedOperationException("Unsupported operation: set attributes for symbolic link.");
        }
        try {
            boolean isDir = false;
            boolean isFile = false;
            if(isDirectory(path)){
                isDir = true;
            }else if(isFile(path)){
                isFile = true;
            }
            if (isDir) {
                SMB2Directory smbDir = new SMB2Directory(this, path);
                smbDir.setAttribute(attrName, attrValue);
                return;
            } else if (isFile) {
                SMB2File smbFile = new SMB2File(this, path);
                smbFile.setAttribute(attrName, attrValue);
                return;
            }
            throw new UnsupportedOperationException("Unsupported operation: read attributes for non-file and non-directory.");
        }catch(SMBException e){
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Flush cached packets belonging to the session.
     */
    public void flush(SMB2FileId fileId) throws IllegalArgumentException, IOException, SMBException {
        session.flush(shareId, fileId);
    }
}
