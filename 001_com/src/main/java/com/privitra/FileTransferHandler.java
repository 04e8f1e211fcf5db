/*
 * Receives framed binary messages from a client and turns them into file uploads, deletions and
 * directory listings beneath a root path, with storage operations left to subclasses. Each create
 * request queues one writer in a handle-keyed table. One writer at a time is active, and its data
 * is pulled through the reader in blocks of at most READ_LENGTH bytes. The queue moves to the next
 * writer when a file completes, is blocked or fails. Client paths are normalized and checked
 * against the root, and a violation tears the handler down through exit; finished uploads can
 * trigger a configured external command.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.FileOptMonitorInterface;
import com.privitra.gateway.plugin.FileReaderInterface;
import com.privitra.gateway.plugin.FileWritterInterface;
import com.privitra.http.HttpTool;
import com.privitra.protocol.AttackListener;
import com.privitra.tools.DataUtil;
import com.privitra.tools.ExeRunner;
import com.privitra.tools.file.PathTool;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class FileTransferHandler {
	protected final static Logger logger = Logger.getLogger(FileTransferHandler.class.getName());

	/**
	 * Shared by all instances; a constructor call that finds it below 4096 loads it from the
	 * configured block size, and reqData caps each data request at it.
	 */
	protected static int READ_LENGTH = 0;
	/**
	 * Next handle given to a new writer; it starts at 5 and only increases, so handles stay unique
	 * for this handler's lifetime.
	 */
	private Integer fileHandle = 5;
	private static final String UTF_16LE = "UTF-16LE";
	protected Path root;
	/**
	 * Queued and active writers keyed by handle. Hashtable iteration order is not insertion order,
	 * so getNext may pick any queued file.
	 */
	private Hashtable<Integer, FileWritterInterface> files = new Hashtable<Integer, FileWritterInterface>();
	/**
	 * True while a writer is being served; together with active it decides in closeAndNext whether
	 * the queue advances.
	 */
	private boolean processing;
	private FileWritterInterface active;
	private FileReaderInterface processor;
	protected boolean delete;
	/**
	 * currentDir holds the last listed client path and currentDirFullPath its resolved location;
	 * new uploads are created relative to the latter, which starts at root.
	 */
	private String currentDir;
	private Path currentDirFullPath;

	private final static int TEMP_DIR_ATTEMPTS = 10000;

	private final static String EXISTING_FIEL = "existingFile";
	private final static String VALUE_REPLACE = "replace";

	private int existingFileAction = 0; // 0 create a new file by combine the old one and a counter
	// 1 delete the old one
	public static AttackListener listener; // Notified when a path outside the root is requested
	
	/**
	 * Loads the post-upload command from Config into the static hook fields; until it or
	 * setPostHook runs, runPostHook only logs.
	 */
	protected static void initFileHook() {
		setPostHook(Config.getInstance().getFilePostHook());
	}
	
	
	
	/**
	 * Reads the session's existingFile property once: only the exact value "replace" switches to
	 * replacing an existing file, and anything else keeps both. The root is normalized so
	 * verifyFilePath can compare normalized paths by prefix.
	 */
	public FileTransferHandler(Path dir, FileReaderInterface r, boolean deleteOnExit, final SessionInformation sessionInfo) {
		this.sessionInfo = sessionInfo;
		String existingFileValue = (String)sessionInfo.getProperties().get(EXISTING_FIEL);
		if(VALUE_REPLACE.equals(existingFileValue)) {
			existingFileAction = 1;
		}
		root = dir.normalize();
		currentDirFullPath = root;
		processor = r;
		delete = deleteOnExit;
		if (READ_LENGTH < 4096) {
			READ_LENGTH = Config.getInstance().getFileBlockSize();
		}
	}

	/**
	 * Path.startsWith compares whole name elements, so a normalized root/../x fails while root/a/b
	 * passes. The listener is told before the exception is thrown, and process answers the
	 * exception by closing the reader and calling exit.
	 */
	private void verifyFilePath(Path p) throws SecurityException {
		if (!p.normalize().startsWith(root)) {
			String errMessage = "Attack detected, Invliad operation on restricted file:" + p.toString();
			if (sessionInfo != null) {
				errMessage = errMessage + " from session:" + sessionInfo.getSessionId() + "\n"
						+ sessionInfo.getProperties().toString();
			}
			SecurityException e = new SecurityException(errMessage);
			
			if (listener != null) {
				String ip = (String)sessionInfo.getProperties().get("__ip");
				listener.onAttack(e, ip);
			}
			throw e;
		}
	}

	public void setFileReader(FileReaderInterface r) {
		processor = r;
	}

	/**
	 * Create a temporary directory.
	 * 
	 * @param tmpDir
	 *            parent directory of the new one. If is null, java.io.tmpdir will be used.
	 * @return the created directory, or null if it could not be created
	 */
	public static Path createTempDir(Path tmpDir) {
		Path dir = null;
		String baseName = null;
		if (tmpDir == null) {
			dir = Paths.get(System.getProperty("java.io.tmpdir"));
		} else {
			dir = tmpDir;
		}
		if (!Files.exists(dir)) {
			logger.severe("Invalid directory name:" + tmpDir);
			return null;
		}

		// Names are the millisecond timestamp plus a counter, e.g. <millis>-0 then <millis>-1;
		// names that exist or fail to be created are skipped, giving up after TEMP_DIR_ATTEMPTS
		// tries.
		baseName = System.currentTimeMillis() + "-";

		for (int counter = 0; counter < TEMP_DIR_ATTEMPTS; counter++) {
			Path tempDir = dir.resolve(baseName + counter);
			if (!Files.exists(tempDir)) {
				try {
					Files.createDirectories(tempDir);
					return tempDir;
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Parses file records packed back to back: a 32-bit low length, a 32-bit high length, 16
	 * skipped bytes, then a UTF-16LE name ended by a zero code unit. For example, low 0x10 with
	 * high 0 gives 16 bytes, while high 1 gives (1 << 32) | 0x10.
	 */
	private final void createFiles(byte[] data, int offset) {
		long file_len;
		StringBuilder sb = new StringBuilder();
		int arrayLength = data.length;
		while (offset < arrayLength) {
			file_len = DataUtil.getLittleEndian32(data, offset);
			offset += 4;
			long hvalue = DataUtil.getLittleEndian32(data, offset);
			if (hvalue > 0)
				file_len = (hvalue << 32) | file_len;
			offset += 4;
			DataUtil.getLittleEndian32(data, offset);
			offset += 12;// unknow
			do {
				char ch = (char) DataUtil.getLittleEndian16(data, offset);
				offset += 2;
				if (ch == 0)
					break;
				sb.append(ch);
			} while (offset < arrayLength);
			createFile(sb.toString(), file_len);
			// The builder is shared across records, so it is reset before the next name.
			sb.setLength(0);
		}
	}

	/**
	 * Byte 1 with its top bit masked off selects the operation, and the payload starts at byte 2.
	 * A ClientException is shown to the client (error code 0 becomes ERROR_GENERAL), while a
	 * SecurityException from a path check ends the whole session.
	 */
	private final void process(final byte[] data) {
		int type = (data[1] & 0x7f);
		int len = data.length;
		try {
			switch (type) {
			case 0: // create files
				// With uploads disabled, create requests are dropped without any reply.
				if (!canUpload)
					return;
				createFiles(data, 2);
				break;
			case 3: // file data
				writeFile(data, 2);
				break;
			case 7: // cancel all
				cancelAll();
				break;
			case 5: // list directory
				try {
					// List and delete requests carry a UTF-16LE string that is passed through
					// HttpTool.decode before use.
					listFiles(HttpTool.decode(new String(data, 2, len - 2, UTF_16LE)));
				} catch (UnsupportedEncodingException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
				break;
			case 6: // delete file
				try {
					removeFile(HttpTool.decode(new String(data, 2, len - 2, UTF_16LE)));
				} catch (UnsupportedEncodingException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
				break;
			default:

				break;
			}
		} catch (ClientException e) {
			try {
				int errorCode = e.getErrorCode();
				if (errorCode == 0)
					errorCode = Information.ERROR_GENERAL;
				processor.showMessge(errorCode, e.getMessage());
			} catch (IOException e1) {
				return;
			}
		} catch (SecurityException sec) {
			processor.close();
			exit();
			return;
		}
	}

	/**
	 * Cancels and closes every queued writer and tells the reader each handle is closed; a failure
	 * on one writer is logged and the loop continues. Clearing processing lets the next create
	 * request start a fresh queue.
	 */
	private void cancelAll() {
		for (FileWritterInterface f : files.values()) {
			try {
				f.cancel();
				f.close();
				try {
					processor.closeFile(f.getId());
				} catch (IOException e) {
				}
			} catch (Throwable e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		files.clear();
		processing = false;
	}

	/**
	 * Delete paths are resolved against root, not the current directory. A missing file is only
	 * logged, while a failed delete becomes a ClientException that process reports to the client.
	 */
	private final void removeFile(final String fileName) throws ClientException {
		if (fileName == null || fileName.length() <= 0)
			return;

		//Client side use '/' separator.
		Path p = root.resolve(PathTool.toRelative(fileName, getSeperatorChar()));
		verifyFilePath(p);
		if (this.exists(p)) {
			if (!deleteFile(p))
				throw new ClientException("Failed to delete file:" + fileName);
			else {
				logger.info("deleted file:" + fileName);
				if (processor != null && processor instanceof FileOptMonitorInterface)
					((FileOptMonitorInterface) processor).recordFileOperation(fileName, 1);

			}
		} else
			logger.warning("File not existed:" + fileName);

	}

	public void add(final byte[] data) {
		process(data);
	}

	/**
	 * The client gets the rejection message and still an open confirmation; the writer is then
	 * closed and dropped without the post hook, which lets the queue advance.
	 */
	private void blockFile(FileWritterInterface f, String message) {
		try {
			processor.showMessge(Information.ERROR_FILE_TYPE_BLOCKED, " " + f.getName() + " " + message);
		} catch (IOException e1) {
			logger.log(Level.SEVERE, e1.getMessage(), e1);
		}
		try {
			confirmOpen(f);
		} catch (IOException e1) {
		}
		closeAndNext(f, false);

	}

	/**
	 * The decoded name is resolved against the current directory and checked against root first; a
	 * name ending in '/' only creates a directory. The writer is queued before the type filter,
	 * size limit and free-space checks, so each rejection must remove it again through
	 * closeAndNext. The filter is given the raw, undecoded name.
	 */
	private void createFile(final String name, long size) {
		String utf8_name = HttpTool.decode(name); // Use for user display
		Path p = currentDirFullPath.resolve(PathTool.toRelative(utf8_name, getSeperatorChar()));
		verifyFilePath(p);

		if (utf8_name.endsWith("/")) {
			mkdirs(p);
			return;
		}

		FileWritterInterface f = newFileWriter(utf8_name, size, fileHandle, name);
		files.put(fileHandle++, f);
		if (!Config.getInstance().getFileFilter().has(name)) {
			blockFile(f, "=" + name);
			return;
		}

		long maxSize = Config.getInstance().getFileMaxSize();
		if (maxSize > 0 && size > maxSize) {
			blockFile(f, ">" + maxSize);
			return;
		}
		long fs = getFreeSpace(root);
		if (size > fs) {
			try {
				processor.showMessge(Information.ERROR_NO_SPACE, " " + utf8_name);
			} catch (IOException e1) {
				logger.log(Level.SEVERE, e1.getMessage(), e1);
			}

			try {
				confirmOpen(f);
			} catch (IOException e) {
			}

			closeAndNext(f, false);
			return;
		}

		// Starts a transfer only when none is running; otherwise the file waits in the table until
		// closeAndNext advances.
		if (!processing) {
			processNext();
		}
		logger.info("creat file, name:" + name + " size:" + size);
		if (processor != null && processor instanceof FileOptMonitorInterface)
			((FileOptMonitorInterface) processor).recordFileOperation(utf8_name, 0);
	}

	private FileWritterInterface getNext() {
		if (files.size() > 0) {
			return files.values().iterator().next();
		}
		return null;
	}

	/**
	 * The file is created in the current directory as it is when the writer is dequeued, not when
	 * it was requested. On an IO failure the error is shown and the writer is closed so the next
	 * file is tried.
	 */
	private void processNext() {
		processing = true;
		FileWritterInterface f = getNext();
		active = f;
		if (f == null) {
			processing = false;
			return;
		}

		try {
			confirmOpen(f);
			String fn = f.createFile(currentDirFullPath, existingFileAction);
			reqData(f);
			logger.info("create file:" + fn + " id:" + f.getId());
			return;
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
			try {
				processor.showMessge(Information.ERROR_GENERAL, e.getLocalizedMessage());
			} catch (IOException e1) {
			}
			closeAndNext(f, false);
		}
	}

	/**
	 * "/" lists root, "." relists the last directory, and anything else resolves from root. The
	 * listing is sent first; only an existing directory then becomes current, so listing a file or
	 * missing path leaves it unchanged.
	 */
	private void listFiles(final String dir) {
		Path rootDir = null;

		if ("/".equals(dir))
			rootDir = root;
		else if (".".equals(dir)) {
			if (currentDir == null) {
				rootDir = root;
			} else
				rootDir = root.resolve(PathTool.toRelative(currentDir));
		}

		else
			rootDir = root.resolve(PathTool.toRelative(dir));

		verifyFilePath(rootDir);
			try {
				processor.fileList(dirToJson(rootDir, dir, displayName));
				if (exists(rootDir)) {
					if (isDirectory(rootDir)) {
						if (!".".equals(dir))
							currentDir = dir;
						currentDirFullPath = rootDir;
					}
				}
				logger.info("list dir, dir:" + dir);
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
			}

	}
	/**
	 * A data frame needs at least 20 header bytes: a 32-bit handle, a 64-bit file offset and a
	 * 64-bit length, all little-endian. Unknown handles and ranges that overrun the frame or the
	 * declared size are ignored; e.g. size 100 with offset 90 accepts at most 10 bytes.
	 */
	private void writeFile(byte[] data, int offset) {
		if (data.length - offset < 20)
			return;
		int handle = (int) DataUtil.getLittleEndian32(data, offset);
		offset += 4;
		long dataOffset = DataUtil.getLittleEndian64(data, offset);
		offset += 8;
		long dataSize = DataUtil.getLittleEndian64(data, offset);
		offset += 8;

		FileWritterInterface f = files.get(handle);
		if (f == null)
			return;

		if (dataSize < 0 || dataSize > data.length - offset || dataOffset < 0
				|| dataOffset > f.getSize() - dataSize) {
			logger.warning("Invalid file data, name:" + f.getName() + " size:" + dataSize + " offset:" + dataOffset);
			return;
		}

		boolean completed = f.write(dataOffset, dataSize, data, offset);
		if (logger.isLoggable(Level.FINER))
			logger.finer("Write file:" + f.getName() + " size:" + dataSize + " offset:" + dataOffset);
		if (!completed)
			reqData(f);
		else {
			closeAndNext(f, true);
		}
	}
	
	/**
	 * Storage operations implemented by subclasses; the client-supplied paths handed to them have
	 * passed verifyFilePath.
	 */
	protected abstract boolean deleteFile(Path filePath);
	protected abstract void mkdirs(Path path);
	protected abstract boolean exists(Path path);
	protected abstract long getFreeSpace(Path path);
	protected abstract String dirToJson(Path dir, String name, String root);
	protected abstract boolean isDirectory(Path path);
	protected abstract FileWritterInterface newFileWriter(String name, long size,  int fileId, String encodedName);
	protected abstract char getSeperatorChar();
	private boolean existed = false;

	
	private String displayName = "Files";
	private boolean canUpload = true;

	private static String[] postHookCmds;
	private static File postHookCmdDir;
	private static int postHookArgIndex = -1;
	/**
	 * Splits the command on single spaces and looks for a literal %1 after the program name to
	 * receive the uploaded path; without one an extra slot is appended, so "hook.sh -v" becomes
	 * [hook.sh, -v, slot] with index 2. The working directory is the text up to the last
	 * separator, or ".".
	 */
	protected static void setPostHook(String command) {
		postHookCmds = null;
		if(command == null) return;
		
		String[] cmds = command.split(" ");
		postHookArgIndex = -1;
		for(int i = 1, size = cmds.length; i < size; ++i) {
			if("%1".equals(cmds[i])) {
				postHookArgIndex = i;
				break;
			}
		}
		
		if(postHookArgIndex == -1) {
			postHookCmds = new String[cmds.length + 1];
			System.arraycopy(cmds, 0, postHookCmds, 0, cmds.length);
			postHookArgIndex = cmds.length;
		}else {
			postHookCmds = cmds;
		}
		
		int idx = command.lastIndexOf(File.separator);
		if(idx != -1) {
			postHookCmdDir = new File(command.substring(0, idx + 1));
		}else
			postHookCmdDir = new File(".");		
	}
	
	protected static final void runPostHook(String firstFile) {
		logger.info("File uploaded:" + firstFile);
		if(postHookCmds == null)
			return;
		
		// Each call fills its own copy of the shared array, so concurrent uploads keep their own
		// argument.
		String[] cmds = postHookCmds.clone();
		cmds[postHookArgIndex] = firstFile;
		ExeRunner r = new ExeRunner(cmds, null, postHookCmdDir, null);
		new Thread(r).start();
		
	}
	
	/**
	 * Runs once. After cancelling all transfers it may delete the root, trying up to three times
	 * with a garbage collection and a three-second pause after each failure, then drops the reader
	 * and closes the root's file system, logging any error.
	 */
	public void exit() {
		if (existed)
			return;
		existed = true;
		cancelAll();

		System.gc();
		System.runFinalization();

		if (delete) {
			int maxCount = 3;
			for (int i = 0; i < maxCount; ++i) {
				if (deleteFile(root))
					break;
				System.gc();
				System.runFinalization();

				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}

				if (i == maxCount - 1)
					logger.warning("Failed to delete root diretory:" + root + " (" + i + "/8)");
			}
		}

		processor = null;

		try {
			root.getFileSystem().close();
		} catch (Throwable e) {
			logger.info(e.getMessage());
		}
	}
	
	/**
	 * Advances the queue when nothing is processing or the closed writer was the active one, so
	 * closing a queued writer does not interrupt the current transfer. The post hook runs only
	 * when append is true.
	 */
	void closeAndNext(FileWritterInterface f, boolean append) {
		f.close();
		try {
			processor.closeFile(f.getId());
		} catch (IOException e) {
		}

		files.remove(Integer.valueOf(f.getId()));
		if (!processing || f == active)
			processNext();
		if (append)
			runPostHook(f.getAbsolutePath());
	}

	/**
	 * Requests the next block from the writer's offset; e.g. size 10000, offset 8192 and
	 * READ_LENGTH 4096 asks for 1808 bytes. When nothing remains or the request fails, the file is
	 * closed as complete.
	 */
	void reqData(FileWritterInterface f) {
		long size = f.getSize() - f.getOffset();
		size = Math.min(size, READ_LENGTH);

		if (size > 0) {
			try {
				processor.reqFile(f.getId(), f.getOffset(), size);
				return;
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
			}
		}

		closeAndNext(f, true);
	}

	/**
	 * Sends the handle and starting offset, which is non-zero when a leftover .uploading file is
	 * resumed.
	 */
	void confirmOpen(FileWritterInterface f) throws IOException {
		processor.openFile(f.getId(), f.getEncodedName(), f.getOffset());
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

	public void setUpload(boolean allow) {
		canUpload = allow;
	}

	/**
	 * Returns the text after the last dot, or the whole name without one; "a.tar.gz" gives "gz".
	 */
	public String getFileType(String fileName) {
		int idx = fileName.lastIndexOf('.');
		if(idx != -1) {
			return fileName.substring(idx+1);
		}else
			return fileName;
	}

	protected SessionInformation sessionInfo;
}
