/*
 * Exposes a remote file tree over an SFTP connection to the gateway's file-transfer handling,
 * mapping each FileTransferHandler operation onto calls of one shared SFTPv3Client. Incoming Path
 * values are converted to Unix form before each remote call. Listings are rendered as a JSON
 * string of name-sorted rows, downloads stream the remote file in 30 KB reads, and uploads are
 * delegated to SFTPFileWriter using the same client. Failures mostly become false, -1 or an error
 * object instead of exceptions, and exit closes the client.
 */
package com.privitra.websocket.ssh;

import com.privitra.FileTransferHandler;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.FileReaderInterface;
import com.privitra.gateway.plugin.FileWritterInterface;
import com.privitra.http.HttpTool;
import com.privitra.tools.file.PathTool;
import com.trilead.ssh2.SFTPv3Client;
import com.trilead.ssh2.SFTPv3DirectoryEntry;
import com.trilead.ssh2.SFTPv3FileAttributes;
import com.trilead.ssh2.SFTPv3FileHandle;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

public class SFTPFileManager extends FileTransferHandler{
	private SFTPv3Client sftpClient;
	public SFTPFileManager(Path rootPath, FileReaderInterface reader,
			boolean allowDownload, SessionInformation sessionInfo,SFTPv3Client sftpClient) {
		super(rootPath, reader, allowDownload, sessionInfo);
		this.sftpClient = sftpClient;
		// Uses 30 KB, the same chunk size getFileStream reads with.
		READ_LENGTH = 1024*30;
	}
	
	public boolean isConnected(){
		return sftpClient!=null&&sftpClient.isConnected();
	}
	@Override
	public boolean deleteFile(Path path) {
		String destPath;
		destPath = PathTool.toUnixPath(path.toString());
		try {
			// Directories need rmdir and files rm; if stat fails, isDirectory returns false and
			// the path is removed as a file.
			if(isDirectory(destPath))
				sftpClient.rmdir(destPath);
			else
				sftpClient.rm(destPath);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public long getFileSize(String path)
	{
		SFTPv3FileAttributes stat;
		try {
			stat = sftpClient.stat(path);
			// A null result and an IOException both give -1.
			if(stat==null)
				return -1;
			return stat.size;
		} catch (IOException e) {
			return -1;
		}
	}

	@Override
	public void mkdirs(Path path) {
		try {
			// The directory gets permissions 0770; a failure is only printed and never reaches the
			// caller.
			sftpClient.mkdir(PathTool.toUnixPath(path.toString()),0770);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean exists(Path path) {
		try {
			// Uses lstat, so a symbolic link counts as existing even when its target does not.
			return sftpClient.lstat(PathTool.toUnixPath(path.toString()))!=null;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public long getFreeSpace(Path path) {
		// Free space is not queried from the server; the largest long value is reported instead.
		return Long.MAX_VALUE;
	}
	@Override
	public String dirToJson(Path folder, String parent, String folderName) {
		List<SFTPv3DirectoryEntry> fileList;
		try {
			fileList = sftpClient.ls(PathTool.toUnixPath(folder.toString()));
		} catch (IOException e) {
			return "{error: 3}";
		}
		StringBuilder builder = new StringBuilder();
		// totalSpace and freeSpace are written as 0, and the four columns match the four values of
		// each row.
		builder.append("{\"name\": \"" + folderName +"\",\"parent\":\"" + parent+"\",\"totalSpace\":"+0+",\"freeSpace\":"+0+",\"cols\":[{\"name\":\"Name\"}, {\"name\":\"Type\"}, {\"name\":\"Size\"}, {\"name\":\"Date Modified\"}],\"rows\":[");
		boolean isFirst = true;
		// Sorts in place by plain String order, which is case-sensitive, so "B" comes before "a".
		Collections.sort(fileList,entryComparator);
		for (int i = 0, size = fileList.size(); i < size; i++) {
			SFTPv3DirectoryEntry file = fileList.get(i);
			String fileName = file.filename;
			// Self and parent entries are left out of the rows.
			if (".".equals(fileName) || "..".equals(fileName)) {
				continue;
			}
			if (!isFirst) {
				builder.append(",");
			} else {
				isFirst = false;
			}
			// Only entry names pass through HttpTool.encode; folderName and parent are inserted as
			// given.
			builder.append("[\"" + HttpTool.encode(file.filename) + "\",");
			String fileExt = file.attributes.isDirectory() ? "folder" : getFileType(fileName);
			builder.append("\"" + fileExt + "\",");
			
			builder.append(file.attributes.size+",");
			// mtime is in seconds; multiplying by a long 1000 gives milliseconds without int
			// overflow, e.g. 1,000,000,000 s becomes 1,000,000,000,000 ms.
			builder.append(file.attributes.mtime*(long)1000+"]");
		}
		builder.append("]}");
		return builder.toString();
	}
	
	@Override
	public boolean isDirectory(Path path) {
		return isDirectory(PathTool.toUnixPath(path.toString()));
	}

	protected boolean isDirectory(String path)
	{
		try {
			return sftpClient.stat(path).isDirectory();
		} catch (IOException e) {
			return false;
		}
	}
	private Comparator<SFTPv3DirectoryEntry> entryComparator = new Comparator<SFTPv3DirectoryEntry>() {

		@Override
		public int compare(SFTPv3DirectoryEntry o1, SFTPv3DirectoryEntry o2) {
			return o1.filename.compareTo(o2.filename);
		}
		
	};
	@Override
	public FileWritterInterface newFileWriter(String fileName,
			long fileSize, int fileId, String encodedFileName) {
		return new SFTPFileWriter(fileName,fileSize,fileId,encodedFileName,sftpClient);
	}
	public boolean getFileStream(OutputStream respStream,String filePath)
	{
		SFTPv3FileHandle file = null;
		try{
			file = sftpClient.openFileRO(filePath);
			long offset = 0;
			byte[] buffer =new byte[1024*30];
			int size;
			// Reads are positional, so offset advances by the bytes returned until read signals
			// end of file with -1.
			while((size=sftpClient.read(file, offset, buffer, 0, 1024*30))!=-1){
				offset += size;
				respStream.write(buffer,0,size);
			}
			return true;
		}catch(IOException e){
			logger.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
		finally{
			// The handle is closed even when the copy fails part-way; a close error is only logged
			// and does not change the result.
			if(file!=null)
				try {
					sftpClient.closeFile(file);
				} catch (IOException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
		}
	}
	@Override
	public void exit()
	{
		super.exit();
		// The client is closed only while still connected, after the superclass cleanup.
		if(sftpClient!=null && sftpClient.isConnected())
			sftpClient.close();
	}
	@Override
	public char getSeperatorChar() {
		return '/';
	}
	
}
