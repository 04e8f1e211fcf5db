/*
 * Serves a session's file requests against one root directory on its own thread: listing folders,
 * receiving uploads in chunks, deleting files or folders, and cancelling uploads. Other code puts
 * byte messages on messageQueue under lock and must notify lock, since run waits there when the
 * queue is empty; byte 1 of each message selects the operation. Uploads are kept in entries, and
 * busy marks that one is being written; each written chunk triggers a request for the next one,
 * and finish starts the next queued upload. Replies go to the client through dataProcessor with a
 * "3A" prefix. Any path that resolves outside rootDir raises a SecurityException, which stops the
 * thread and closes the dataProcessor.
 */
package com.privitra;

import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.http.HttpTool;
import com.privitra.tools.DataUtil;
import com.privitra.tools.file.FileTool;
import com.privitra.websocket.general.DataProcessor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class RemoteFileManager extends Thread {

	private static final Logger logger = Logger.getLogger(RemoteFileManager.class
			.getName());
	/**
	 * Ids start at 5 and grow by one per upload; they key entries and appear in every upload
	 * reply.
	 */
	private Integer nextEntryId = 5;
	public File rootDir;
	/**
	 * maps id to UploadEntry
	 */
	private Hashtable<Integer, UploadEntry> entries = new Hashtable<Integer, UploadEntry>();
	/**
	 * ArrayDeque is not thread-safe, so both adding and polling must hold lock.
	 */
	public ArrayDeque<byte[]> messageQueue = new ArrayDeque<byte[]>();
	public Object lock = new Object();
	public volatile boolean running;
	/**
	 * True while an upload is open or being started; startUpload only starts the next upload when
	 * this is false.
	 */
	private volatile boolean busy;
	public DataProcessor dataProcessor;
	private boolean deleteRootOnExit;
	/**
	 * Path, relative to rootDir, of the last folder listed by a request other than "."; uploads
	 * and "." listings resolve against it.
	 */
	private String currentDir;
	/**
	 * 1 -- replace an existing file, otherwise the upload gets a unique name
	 */
	private int existingFilePolicy = 0;
	/**
	 * Static, so one listener receives security errors from every instance.
	 */
	public static ErrorListener securityListener;

	public RemoteFileManager(File dir, DataProcessor dataProcessor,
			boolean deleteRootOnExit) {
		super();
		setName("FileManager");
		// Only the exact value "replace" switches to replacing files; any other value, or none,
		// keeps unique naming.
		final Object policy = dataProcessor.getParent().getProperties().get(
				"existingFile");
		if ("replace".equals(policy)) {
			existingFilePolicy = 1;
		}
		try {
			rootDir = dir.getCanonicalFile();
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		this.dataProcessor = dataProcessor;
		running = true;
		this.deleteRootOnExit = deleteRootOnExit;
		if (this.deleteRootOnExit) {
			rootDir.deleteOnExit();
		}
		// The thread starts at the end of construction, so every field must already be set.
		start();
	}

	/**
	 * Reports the offending path and session to securityListener before throwing; run catches the
	 * exception and shuts everything down.
	 */
	private void checkInsideRoot(File file) throws SecurityException {
		if (!FileTool.isSubDirectory(rootDir, file)) {
			SessionInformation sessionInfo = dataProcessor.getParent();
			String error = "Attack detected, Invliad operation on restricted file:"
					+ file.getAbsolutePath();
			if (sessionInfo != null) {
				error += " from session:" + sessionInfo.getSessionId() + "\n"
						+ sessionInfo.getProperties().toString();
			}
			SecurityException e = new SecurityException(error);
			if (securityListener != null) {
				securityListener.onError(e);
			}
			throw e;
		}
	}

	/**
	 * Create a new temporary directory. It isn't deleted automatically.
	 * 
	 * @return the new directory, or null if it could not be created
	 */
	public static File createTempDirectory(String parentDir) {
		// Tries "<millis>-0", "<millis>-1" and so on; mkdir fails for a name that exists, so the
		// first free name wins, and null follows 10000 failures or a missing parent.
		File root = null;
		final int MAX_TEMP_FILE_ATTEMPTS = 10000;
		if (parentDir != null) {
			root = new File(parentDir);
		} else {
			root = new File(System.getProperty("java.io.tmpdir"));
		}
		if (!root.exists()) {
			logger.severe("Invalid directory name:" + parentDir);
			return null;
		}
		// timestamp-based prefix followed by a counter
		String safeStampPrefix = System.currentTimeMillis() + "-";

		for (int counter = 0; counter < MAX_TEMP_FILE_ATTEMPTS; counter++) {
			File tempDir = new File(root, safeStampPrefix + counter);
			if (tempDir.mkdir()) {
				return tempDir;
			}
		}
		return null;
	}

	/**
	 * Closes open upload files but leaves their ".uploading" files on disk, then forgets all
	 * entries and clears busy.
	 */
	private void closeAllEntries() {
		Collection<UploadEntry> action = entries.values();
		for (UploadEntry uploadEntry : action) {
			try {
				if (uploadEntry.file != null) {
					uploadEntry.file.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		entries.clear();
		busy = false;
	}

	@Override
	public void run() {
		while (running) {
			if (!messageQueue.isEmpty()) {
				byte[] array;
				synchronized (lock) {
					array = messageQueue.pollFirst();
				}
				// Byte 1 selects the operation; payloads start at byte 2.
				byte type = array[1];
				int length = array.length;
				try {
					switch (type) {
					// Listing: "/" is the root, "." is currentDir; replies are "5" plus JSON,
					// "5{error: 2}" for a file, or "5{error: 1}" for a missing path.
					case 5:
						try {
							String path = HttpTool.decode(new String(array, 2,
									length - 2, "UTF-16LE"));
							File current;
							if ("/".equals(path)) {
								current = rootDir;
							} else if (".".equals(path)) {
								if (currentDir == null) {
									current = rootDir;
								} else {
									current = new File(rootDir, currentDir);
								}
							} else {
								current = new File(rootDir, path);
							}
							checkInsideRoot(current);
							if (current.exists()) {
								if (current.isDirectory()) {
									StringBuilder sb = new StringBuilder("5");
									try {
										sb.append(buildListingJson(current,
												path));
										sendReply(sb.toString());
									} catch (IOException e1) {
										logger.log(Level.SEVERE,
												e1.getLocalizedMessage(), e1);
									}
									// Listing "." keeps currentDir; any other listed folder
									// becomes the new base for later uploads.
									if (!".".equals(path)) {
										currentDir = path;
									}
								} else {
									try {
										sendReply("5{error: 2}");
									} catch (IOException e) {
										logger.log(Level.SEVERE,
												e.getLocalizedMessage(), e);
									}
								}
							} else {
								try {
									sendReply("5{error: 1}");
								} catch (IOException e) {
									logger.log(Level.SEVERE,
											e.getLocalizedMessage(), e);
								}
							}
						} catch (UnsupportedEncodingException e1) {
							logger.log(Level.SEVERE, e1.getMessage(), e1);
						}
						break;
					case 0:
						// Bytes 2 to 9 hold the little-endian total size, and the UTF-16LE name
						// follows from byte 10.
						long size = DataUtil.getLittleEndian64(array, 2);
						try {
							startUpload(new String(array, 10, length - 10,
									"UTF-16LE"), size);
						} catch (UnsupportedEncodingException e) {
							logger.log(Level.SEVERE, e.getMessage(), e);
						}
						break;
					case 3:
						// Chunk header: id at bytes 2 to 5, offset at 6 to 13, size at 14 to 21,
						// data from byte 22; chunks for unknown ids are dropped.
						int fileId = (int) DataUtil.getLittleEndian32(array, 2);
						long sendOffset = DataUtil.getLittleEndian64(array, 6);
						long chunkSize = DataUtil.getLittleEndian64(array, 14);
						UploadEntry uploadEntry = entries.get(fileId);
						if (uploadEntry != null) {
							if (uploadEntry.writeChunk(sendOffset, chunkSize,
									array)) {
								uploadEntry.finish();
							} else {
								uploadEntry.requestNextChunk();
							}
						}
						break;
					// Deletes a single file or a whole folder tree; failures reach the user
					// through the ClientException handler, while a missing path is only logged.
					case 6:
						try {
							String path = HttpTool.decode(new String(array, 2,
									length - 2, "UTF-16LE"));
							if (path != null && path.length() > 0) {
								File toDelete = new File(rootDir, path);
								checkInsideRoot(toDelete);
								if (toDelete.exists()) {
									if (toDelete.isFile()) {
										if (toDelete.delete()) {
											logger.info("File deleted:" + path);
										} else {
											logger.warning("Failed to delete file:"
													+ path);
											throw new ClientException(
													"Failed to delete file:"
															+ path);
										}
									} else if (toDelete.isDirectory()) {
										try {
											FileUtils.deleteDirectory(toDelete);
										} catch (IOException e) {
											throw new ClientException(
													"Failed to delete file:"
															+ path);
										}
									}
								} else {
									logger.warning("File not existed:" + path);
								}
							}
						} catch (UnsupportedEncodingException e1) {
							logger.log(Level.SEVERE, e1.getMessage(), e1);
						}
						break;
					case 7:
						// Cancels every pending and active upload.
						closeAllEntries();
						break;
					default:
						break;
					}
				} catch (ClientException e) {
					try {
						int errorCode = e.getErrorCode();
						// A ClientException without a code is shown as a general error.
						if (errorCode == 0) {
							errorCode = Information.ERROR_GENERAL;
						}
						dataProcessor.showMessge(errorCode, e.getMessage());
					} catch (IOException e1) {
					}
				} catch (SecurityException e) {
					// A path outside the root ends this manager and the session connection.
					shutdown();
					dataProcessor.close();
				}
			} else {
				synchronized (lock) {
					try {
						// Checking running under lock keeps the thread from waiting after shutdown
						// has already sent its notifyAll.
						if (running && messageQueue.isEmpty()) {
							lock.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The closed flag makes this second shutdown call harmless when a SecurityException has
		// already caused one.
		shutdown();
	}

	/**
	 * Inserts a counter before the extension, e.g. "a.txt" becomes "a.0.txt", then "a.1.txt"; pos
	 * > 0 keeps a leading dot from counting as an extension, and null follows 9999 taken names.
	 */
	private static final File uniqueFile(String path) {
		File file;
		String ext = "";
		int pos = path.lastIndexOf('.');
		if (pos > 0) {
			ext = path.substring(pos);
			path = path.substring(0, pos);
		}
		for (int idx = 0; idx < 9999; idx++) {
			file = new File(path + "." + idx + ext);
			if (!file.exists())
				return file;
		}
		return null;
	}

	/**
	 * Holds one upload; file stays null until startNextUpload opens "<targetPath>.uploading".
	 */
	final class UploadEntry {

		UploadEntry(String fileName, long totalSize, int id, String clientName) {
			super();
			this.fileName = fileName;
			this.totalSize = totalSize;
			this.id = id;
			this.clientName = clientName;
		}

		RandomAccessFile file;
		long bytesReceived = 0;
		private long totalSize = 0;
		Integer id = -1;
		String fileName;
		private String clientName;
		String targetPath;

		/**
		 * Renames the temporary file to its target, tells the client with "4"+id and removes the
		 * entry before starting the next upload, so the finished one isn't picked again.
		 */
		public final void finish() {
			try {
				if (file != null) {
					file.close();
					File tempFile = new File(targetPath + ".uploading");
					if (tempFile.exists()) {
						tempFile.renameTo(new File(targetPath));
					}
				}
			} catch (IOException e1) {
				logger.log(Level.SEVERE, e1.getLocalizedMessage(), e1);
			}
			try {
				sendReply("4" + id);
			} catch (IOException e) {
			}
			entries.remove(id);
			// An entry that never opened a file, such as one rejected for space, starts another
			// upload only when none is in progress.
			if (file != null || !busy) {
				startNextUpload();
			}
		}

		/**
		 * Returning true ends the upload, both on the last chunk and on a rejected or failed one.
		 * Example: totalSize 10000, offset 8192, size 1808 passes, since 8192 ≤ 10000 − 1808, and
		 * returns true because 8192 + 1808 reaches the total.
		 */
		public final boolean writeChunk(long sendOffset, long chunkSize,
				byte[] array) {
			if (sendOffset < 0 || chunkSize < 0
					|| chunkSize > array.length - 22
					|| sendOffset > totalSize - chunkSize) {
				logger.warning("Invalid chunk for file:" + fileName
						+ " offset:" + sendOffset + " size:" + chunkSize);
				return true;
			}
			try {
				file.seek(sendOffset);
				file.write(array, 22, (int) chunkSize);
				bytesReceived += chunkSize;
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
				finish();
				return true;
			}
			if (sendOffset + chunkSize >= totalSize) {
				return true;
			}
			return false;
		}

		/**
		 * Asks for at most 4096 bytes from bytesReceived; with 10000 total and 8192 received it
		 * sends "2<id>\t8192\t1808". With nothing left, or if sending fails, the upload is
		 * finished.
		 */
		final void requestNextChunk() {
			long sendSize = totalSize - bytesReceived;
			sendSize = Math.min(sendSize, 4096);
			if (sendSize > 0) {
				try {
					sendReply("2" + id + '\t' + bytesReceived + '\t'
							+ sendSize);
					return;
				} catch (IOException e) {
					logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
				}
			}
			finish();
		}

		/**
		 * clientName is the name as received, before decoding; a nonzero bytesReceived tells the
		 * client where a resumed upload continues.
		 */
		final void announce() throws IOException {
			sendReply("1" + id + '\t' + clientName + '\t' + bytesReceived);
		}

	}

	/**
	 * The entry is registered before the space check, so finish can remove it and reply with its
	 * id even when the upload is refused.
	 */
	private synchronized void startUpload(String fileName, long size) {
		String path = HttpTool.decode(fileName);
		File base = rootDir;
		if (currentDir != null) {
			base = new File(rootDir, currentDir);
		}
		checkInsideRoot(new File(base, path));

		final UploadEntry uploadEntry = new UploadEntry(path, size,
				nextEntryId, fileName);
		entries.put(nextEntryId++, uploadEntry);
		if (size > rootDir.getFreeSpace()) {
			try {
				dataProcessor.showMessge(Information.ERROR_NO_SPACE,
						" " + path);
			} catch (IOException e1) {
				logger.log(Level.SEVERE, e1.getMessage(), e1);
			}
			try {
				uploadEntry.announce();
			} catch (IOException e) {
			}
			uploadEntry.finish();
		} else {
			if (!busy) {
				startNextUpload();
			}
		}
	}

	private void startNextUpload() {
		busy = true;
		UploadEntry uploadEntry = null;
		if (entries.size() > 0) {
			// Hashtable iteration order is not insertion order, so which waiting upload starts
			// next is not fixed.
			uploadEntry = entries.values().iterator().next();
		}
		if (uploadEntry == null) {
			busy = false;
		} else {
			try {
				File base = rootDir;
				if (currentDir != null) {
					base = new File(rootDir, currentDir);
				}
				File target = new File(base, uploadEntry.fileName);
				checkInsideRoot(target);
				File parent = target.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				// With policy 1 the old file is deleted; if that fails, or under policy 0, a
				// numbered name is used instead.
				if (target.exists()) {
					boolean del = false;
					if (existingFilePolicy == 1) {
						del = target.delete();
					}
					if (!del || existingFilePolicy == 0) {
						target = uniqueFile(target.getAbsolutePath());
					}
				}
				uploadEntry.targetPath = target.getAbsolutePath();
				File uploading = new File(uploadEntry.targetPath + ".uploading");
				// An existing ".uploading" file resumes the upload: its length becomes
				// bytesReceived, so the first request asks from there.
				if (!uploading.exists()) {
					uploading.createNewFile();
				} else {
					uploadEntry.bytesReceived = uploading.length();
				}
				uploadEntry.file = new RandomAccessFile(uploading, "rw");
				String fileName = uploading.getAbsolutePath();
				uploadEntry.announce();
				uploadEntry.requestNextChunk();
				logger.info("create file:" + fileName + " id:" + uploadEntry.id);
			} catch (IOException e) {
				// On failure the entry is reported, closed and dropped, then the next one is
				// tried; this repeats until an upload opens or entries is empty, which clears
				// busy.
				logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
				try {
					dataProcessor.showMessge(Information.ERROR_GENERAL,
							e.getLocalizedMessage());
				} catch (IOException e1) {
				}
				try {
					if (uploadEntry.file != null) {
						uploadEntry.file.close();
					}
				} catch (IOException e2) {
					logger.log(Level.SEVERE, e2.getLocalizedMessage(), e2);
				}
				entries.remove(uploadEntry.id);
				startNextUpload();
			}
		}
	}

	/**
	 * Each row is [name, type, size, modified millis]; names are encoded but path is inserted as
	 * given. The type is the text after the last dot ("report.pdf" gives "pdf"), the whole name
	 * when there is no dot, or "folder".
	 */
	private static String buildListingJson(File file, String path) {
		StringBuilder json = new StringBuilder();
		json.append("{\"name\": \"Files\",\"parent\":\"")
				.append(path)
				.append("\",")
				.append("\"totalSpace\":")
				.append(file.getTotalSpace())
				.append(",\"freeSpace\":")
				.append(file.getFreeSpace())
				.append(",\"cols\":[{\"name\":\"Name\"}, {\"name\":\"Type\"}, {\"name\":\"Size\"}, {\"name\":\"Date Modified\"}]")
				.append(",\"rows\":[");
		File[] listFiles = file.listFiles();
		if (listFiles == null) {
			listFiles = new File[0];
		}
		boolean firstFile = true;
		for (File child : listFiles) {
			if (!firstFile) {
				json.append(",");
			} else {
				firstFile = false;
			}
			json.append("[\"").append(HttpTool.encode(child.getName()))
					.append("\",");
			String sufix = "";
			if (child.isDirectory()) {
				sufix = "folder";
			} else {
				String fileName = child.getName();
				int indexOf = fileName.lastIndexOf('.');
				if (indexOf == -1) {
					sufix = fileName;
				} else {
					sufix = fileName.substring(indexOf + 1);
				}
			}
			json.append("\"").append(sufix).append("\",");
			json.append(child.length()).append(",");
			json.append(child.lastModified()).append("]");
		}
		json.append("]}");
		return json.toString();
	}

	private void sendReply(String text) throws IOException {
		// Every reply carries the "3A" prefix ahead of its own type digit.
		dataProcessor.send("3A" + text);
	}

	/**
	 * Guards shutdown so it runs only once.
	 */
	private boolean closed = false;

	/**
	 * Stops the loop, wakes the waiting thread, closes uploads and, if requested at construction,
	 * removes rootDir with all of its contents.
	 */
	public final void shutdown() {
		if (closed) {
			return;
		}
		closed = true;
		running = false;
		synchronized (lock) {
			lock.notifyAll();
		}
		closeAllEntries();
		if (deleteRootOnExit) {
			// delete all the files
			File file = rootDir;
			if (file.isDirectory()) {
				try {
					FileUtils.deleteDirectory(file);
					return;
				} catch (IOException e) {
					logger.log(Level.WARNING, e.getMessage(), e);
				}
			} else if (!file.delete()) {
				logger.warning("Failed to delete file: "
						+ file.getAbsolutePath());
			} else {
				logger.info("Filed delted:" + file.getAbsolutePath());
			}
		}
	}

}
