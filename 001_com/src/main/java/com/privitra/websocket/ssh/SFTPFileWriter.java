/*
 * Writes an upload to a remote host over SFTP under a temporary name ending in .uploading, then
 * renames it into place. createFile picks the target path, adding a numbered suffix when the file
 * exists and overwrite is 0, then creates the part file or reopens an existing one for append and
 * resumes from its size. write sends chunks and tracks progress against the expected size; close
 * closes the handle and moves the part file over the final name, while cancel only closes the
 * handle and leaves the part file on the server.
 */
package com.privitra.websocket.ssh;

import com.privitra.gateway.plugin.FileWritterInterface;
import com.privitra.tools.file.PathTool;
import com.trilead.ssh2.SFTPv3Client;
import com.trilead.ssh2.SFTPv3FileAttributes;
import com.trilead.ssh2.SFTPv3FileHandle;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SFTPFileWriter implements FileWritterInterface{
	private SFTPv3FileHandle file;
	private SFTPv3Client sftpClient;
	private long offset=0;
	private long size=0;
	private Integer id=-1;
	private String name,encodedName;
	private String fullPath;
	private static final Logger logger = Logger.getLogger(SFTPFileWriter.class.getName());
	private static final String FILE_PART = ".uploading";
	SFTPFileWriter(String fileName,long fileSize,int fileId,String encodedFileName,SFTPv3Client sftpClient)
	{
		this.name = fileName;
		this.size = fileSize;
		this.id = fileId;
		this.encodedName = encodedFileName;
		this.sftpClient = sftpClient;
	}
	
	/**
	 * Returns -1 when stat fails or gives nothing, which every caller here treats as the path not
	 * existing.
	 */
	protected long getFileSize(String path)
	{
		SFTPv3FileAttributes stat;
		try {
			stat = sftpClient.stat(path);
			if(stat==null)
				return -1;
			return stat.size;
		} catch (IOException e) {
			return -1;
		}
	}
	/**
	 * Tries numbered names until one does not exist: /a/report.txt gives /a/report.0.txt, then
	 * /a/report.1.txt and so on. A dot at index 0, as in .bashrc, is not split off, giving
	 * .bashrc.0. Returns null if all 9999 names are taken.
	 */
	public final String getBackupName(String file) {
		String fileName = file;
		String fileExt = "";
		int end = file.lastIndexOf('.');
		if(end>0){
			fileExt = file.substring(end);
			file = file.substring(0, end);
		}
		for (int i = 0; i < 9999; i++) {
			fileName = file + '.' + i + fileExt;
			long fileSize = getFileSize(fileName);
			if (fileSize == -1) {
				return fileName;
			}
		}
		return null;
	}
	@Override
	public void close() {
		try {
			if(file!=null){
				sftpClient.closeFile(file);
				file = null;
				String partName = fullPath+FILE_PART;
				long size = getFileSize(partName);
				// The rename happens only if the part file exists; an existing target is removed
				// first because an SFTP v3 rename does not replace an existing file.
				if(size != -1){
					if(getFileSize(fullPath) != -1)
						sftpClient.rm(fullPath);
					sftpClient.mv(fullPath+FILE_PART, fullPath);
				}
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void cancel() {
		if(file!=null){
			try {
				sftpClient.closeFile(file);
			} catch (IOException ignore) {
			}
			file = null;
		}
	}

	@Override
	public boolean write(long offset, long len, byte[] buf,int off) {
		try {
			sftpClient.write(file, offset, buf, off, (int)len);
			this.offset += len;
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
			cancel();
			return true;
		}
		if(this.offset>=size){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public String createFile(Path rootFolder,int overwrite) throws IOException{
		String filePath = getFilePath(rootFolder.toString(), name);
		long fsize = getFileSize(filePath);
		if(fsize!=-1 && overwrite==0)
			filePath = getBackupName(filePath);
		fullPath =filePath;
		String partName = fullPath+FILE_PART;
		long size = getFileSize(partName);
		if(size == -1)
			file = sftpClient.createFile(partName);
		else{
			// Resuming: the offset starts at the part file's current size so getOffset tells the
			// sender where to continue.
			offset = size;
			file = sftpClient.openFileRWAppend(partName);
		}
		return partName;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public long getOffset() {
		return offset;
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public String getEncodedName() {
		return encodedName;
	}
	@Override
	public String getName() {
		return name;
	}
	/**
	 * Joins folder and name with one slash, dropping a leading slash from the name: /up with
	 * /x.txt gives /up/x.txt.
	 */
	private static String getFilePath(String destFolder, String fileName)
	{
		if(!destFolder.endsWith("/")){
			destFolder += '/';
		}
		if(fileName.startsWith("/")){
			return PathTool.toUnixPath(destFolder+fileName.substring(1));
		}else{	
			return PathTool.toUnixPath(destFolder+fileName);
		}
	}
	@Override
	public String getAbsolutePath() {
		return fullPath;
	}
}
