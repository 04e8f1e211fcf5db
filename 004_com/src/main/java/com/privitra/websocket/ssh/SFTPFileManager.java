/*
 * Implements the gateway file-manager operations over an SFTP connection. Each Path is converted
 * to Unix form before it is sent to the SFTPv3Client. Most failures become return values: false,
 * -1 or an error JSON string. The client passed to the constructor is shared by all methods and by
 * every writer made in newFileWriter, and exit closes it. Directory listings become a JSON object
 * with rows sorted by name, and reads stream the file in 30720-byte chunks.
 */
package com.privitra.websocket.ssh;

import com.privitra.AbstractFileManager;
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

public class SFTPFileManager extends AbstractFileManager {

	private SFTPv3Client sftpClient = null;

	public SFTPFileManager(Path initDir, FileReaderInterface downloader,
			boolean isReadOnly, SessionInformation stats, SFTPv3Client client) {
		super(initDir, downloader, isReadOnly, stats);
		this.sftpClient = client;
		// 0x7800 is 30720, the same chunk size getFileStream uses.
		READ_LENGTH = 0x7800;
	}

	public boolean isConnected() {

		if (sftpClient == null || !sftpClient.isConnected()) {
			return false;
		}

		return true;
	}

	@Override
	public boolean deleteFile(Path file) {

		String filePath = PathTool.toUnixPath(file.toString());
		try {
			// The path is checked first because directories need rmdir and files need rm. If stat
			// fails, the path is treated as a file.
			if (isDirectory(filePath)) {
				sftpClient.rmdir(filePath);
			} else {
				sftpClient.rm(filePath);
			}
		} catch (IOException e) {
			return false;
		}

		return true;
	}

	public long getFileSize(String file) {

		try {
			SFTPv3FileAttributes stat = sftpClient.stat(file);
			// Both a missing result and an error give -1, so callers cannot tell them apart.
			if (stat == null) {
				return -1;
			}
			return stat.size;
		} catch (IOException e) {
			return -1;
		}
	}

	@Override
	public void mkdirs(Path dir) {

		try {
			// 0770 is octal and grants read, write and search to owner and group, with nothing for
			// others. Failures are only printed.
			sftpClient.mkdir(PathTool.toUnixPath(dir.toString()), 0770);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean exists(Path file) {

		try {
			// Uses lstat, so a symbolic link counts as existing even when its target does not.
			SFTPv3FileAttributes stat = sftpClient
					.lstat(PathTool.toUnixPath(file.toString()));
			if (stat != null) {
				return true;
			}
		} catch (IOException e) {

			return false;

		}
		return false;
	}

	@Override
	public long getFreeSpace(Path file) {

		// Reports unlimited space, so any free-space check against this manager always passes.
		return Long.MAX_VALUE;
	}

	@Override
	public String dirToJson(Path dir, String parentId, String dirId) {

		List<SFTPv3DirectoryEntry> list;
		try {
			list = sftpClient.ls(PathTool.toUnixPath(dir.toString()));
		} catch (IOException e) {
			// Returned when the listing fails, in place of the normal directory object.
			return "{error: 3}";
		}

		StringBuilder sb = new StringBuilder();
		sb.append("{\"name\": \"" + dirId + "\",");
		sb.append("\"parent\":\"" + parentId + "\",");
		// Space figures are fixed at 0, and the four columns name the fields each row holds in
		// order.
		sb.append(
				"\"totalSpace\":0,\"freeSpace\":0,\"cols\":[{\"name\":\"Name\"}, {\"name\":\"Type\"}, {\"name\":\"Size\"}, {\"name\":\"Date Modified\"}],");
		sb.append("\"rows\":[");
		// Sorts the list returned by ls in place. The ordering is case-sensitive, so "Zeta" comes
		// before "alpha".
		Collections.sort(list, entryComparator);

		boolean first = true;
		for (int i = 0, m = list.size(); i < m; i++) {
			SFTPv3DirectoryEntry item = list.get(i);
			String fileName = item.filename;
			// The "." and ".." entries are skipped, and first tracks whether a comma is needed
			// before the next row.
			if (".".equals(fileName) || "..".equals(fileName)) {
				continue;
			}
			if (!first) {
				sb.append(",");
			} else {
				first = false;
			}

			// Only the name is encoded. The type text comes from folder detection or getFileType.
			sb.append("[\"" + HttpTool.encode(item.filename) + "\",");
			String type = "";
			if (item.attributes.isDirectory()) {
				type = "folder";
			} else {
				type = getFileType(fileName);
			}

			sb.append("\"" + type + "\",");
			long attribute = item.attributes.size;
			sb.append(attribute + ",");
			// SFTP mtime is in seconds and is scaled to milliseconds, so 1700 becomes 1700000.
			sb.append(
					(item.attributes.mtime.longValue() * 1000) + "]");
		}

		sb.append("]}");

		return sb.toString();
	}

	@Override
	public boolean isDirectory(Path dir) {

		return isDirectory(PathTool.toUnixPath(dir.toString()));
	}

	protected boolean isDirectory(String dir) {

		try {
			// Any IOException, including a path that does not exist, yields false.
			return sftpClient.stat(dir).isDirectory();
		} catch (IOException e) {

			return false;
		}
	}

	private Comparator<SFTPv3DirectoryEntry> entryComparator = new Comparator<SFTPv3DirectoryEntry>() {

        @Override
		public int compare(SFTPv3DirectoryEntry obj1, SFTPv3DirectoryEntry obj2) {

			return ((SFTPv3DirectoryEntry) obj1).filename
					.compareTo(((SFTPv3DirectoryEntry) obj2).filename);

		}
	};

	@Override
	public FileWritterInterface newFileWriter(String fileName, long size,
			int action, String filePath) {

		return new SFTPFileWriter(fileName, size, action, filePath, sftpClient);
	}

	public boolean getFileStream(OutputStream os, String filePath) {

		SFTPv3FileHandle fileHande = null;
		try {

			fileHande = sftpClient.openFileRO(filePath);
			byte[] buf = new byte[30720];
			long offset = 0;
			int count = 0;
			// Reads at increasing offsets until read returns -1 at end of file. Each count bytes
			// read are written and added to offset, so a 70000-byte file takes reads of 30720,
			// 30720 and 8560 bytes.
			while ((count = sftpClient.read(fileHande, offset, buf, 0, 30720)) != -1) {
				os.write(buf, 0, count);
				offset += count;
			}
			return true;

		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return false;
		} finally {
			// The handle is closed in finally on both success and failure. A close error is logged
			// and does not change the return value.
			if (fileHande != null) {
				try {
					sftpClient.closeFile(fileHande);
				} catch (IOException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}
	}

	@Override
	public void exit() {

		super.exit();
		// The shared client is closed only while still connected, after the superclass has done
		// its own cleanup.
		if (sftpClient != null && sftpClient.isConnected()) {
			sftpClient.close();
		}

	}

	@Override
	public char getSeperatorChar() {

		return '/';
	}
}
