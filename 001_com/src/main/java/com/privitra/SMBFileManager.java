/*
 * Implements FileTransferHandler's file operations through java.nio.file: deleting, creating
 * directories, checking existence and free space, and listing a directory as a JSON table. Uploads
 * are written by UploadFileWriter instances it creates, and paths use the platform separator.
 */
package com.privitra;

import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.FileReaderInterface;
import com.privitra.gateway.plugin.FileWritterInterface;
import com.privitra.http.HttpTool;
import com.privitra.tools.file.PathTool;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

public final class SMBFileManager extends FileTransferHandler {

	static {
		// The file hook is set up once, when the class is first loaded, before any instance
		// exists.
		initFileHook();
	}

	public SMBFileManager(Path startDir, FileReaderInterface reader, boolean keep, SessionInformation info) {
		super(startDir,reader,keep,info);
	}

	@Override
	protected final boolean deleteFile(Path file) {
		// Directories are removed with their contents through PathTool, and a failure there
		// returns false without logging, while a failed file delete is logged.
		if (Files.isDirectory(file)) {
			try {
				PathTool.deleteDirectory(file);
				return true;
			} catch (IOException e) {
				return false;
			}
		} else {
			try {
				Files.delete(file);
			} catch (IOException e) {
				logger.log(Level.SEVERE, "Failed to delete "+file.toString(), e);
				return false;
			}
		}
		return true;
	}

	@Override
	protected final void mkdirs(Path dir) {
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			logger.log(Level.SEVERE,e.getMessage(), e);
		}
	}

	@Override
	protected final boolean exists(Path fp){
		return Files.exists(fp);
	}

	@Override
	protected final long getFreeSpace(Path targetDir){
		try {
			// On error the usable space reads as 0.
			return Files.getFileStore(targetDir).getUsableSpace();
		} catch (IOException e) {
			logger.log(Level.WARNING, e.getMessage(),e);
			return 0;
		}
	}

	@Override
	protected final String dirToJson(Path currentDir,String path,String pseudoPath){
		// Error codes: 1 when the path is missing or listing fails, 2 when it is not a directory.
		if(!Files.exists(currentDir)){
			return "{error: 1}";
		}
		if(!Files.isDirectory(currentDir))return "{error: 2}";
		try (DirectoryStream<Path> dir =Files.newDirectoryStream(currentDir)){
			StringBuilder buff = new StringBuilder();
			long freeSpace=0,totalSpace=0;
			try {
				FileStore fileStore=Files.getFileStore(currentDir);
				freeSpace=fileStore.getUsableSpace();
				totalSpace=fileStore.getTotalSpace();
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(),e);
			}
			// The header carries the display name, the parent path and the store's space in bytes,
			// then fixed column names; rows follow in directory order, each as [name, type, size,
			// modified millis], with isFirst placing the commas.
			buff.append("{\"name\": \""+pseudoPath+"\",\"parent\":\""+path+"\",\"totalSpace\":"+totalSpace+",\"freeSpace\":"+freeSpace+",\"cols\":[{\"name\":\"Name\"}, {\"name\":\"Type\"}, {\"name\":\"Size\"}, {\"name\":\"Date Modified\"}],\"rows\":[");
			boolean isFirst=true;
			for(Path file:dir){
				if(!isFirst){
					buff.append(",");
				}else{
					isFirst=false;
				}
				long fileSize=0,ts=0;
				// Size and modification time stay 0 when they cannot be read, so one unreadable
				// entry does not fail the whole listing.
				try {
					fileSize=Files.size(file);
					ts=Files.getLastModifiedTime(file).toMillis();
				} catch (IOException e) {
					//ignore
				}
				String urlFileName = file.getFileName().toString();
				// File names are encoded with HttpTool before being placed in the JSON string, and
				// the type is "folder" for directories.
				buff.append("[\""+HttpTool.encode(urlFileName)+"\",");
				final String fileType = Files.isDirectory(file)?"folder":getFileType(urlFileName);
				buff.append("\""+fileType+"\",");
				buff.append(fileSize+",");
				buff.append(ts+"]");
			}
			buff.append("]}");
			return buff.toString();
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "dirToJson:"+currentDir.toString(),e);
		}
		return "{error: 1}";
	}
	
	@Override
	protected final boolean isDirectory(Path current){
		return Files.isDirectory(current);
	}

	@Override
	protected final FileWritterInterface newFileWriter(String fileName,long size,int offset,String filePath){
		return new UploadFileWriter(fileName,size,offset,filePath);
	}
	
	@Override
	protected final char getSeperatorChar(){
		return File.separatorChar;
	}
}
