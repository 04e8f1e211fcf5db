/*
 * Records a session to a local file and/or streams it to a monitor server over a WebSocket, using
 * a background daemon thread. The constructor connects to the monitor server if one is configured
 * and creates the output file if a recording directory is configured. After start(), producers
 * call add() to queue timestamped RecordingObj records, and run() takes them off the queue and
 * writes or sends each one. Both paths start with a fixed header. On close, the file's duration
 * field is patched in place and a closing duration message is sent. Optional external commands run
 * when recording begins and ends.
 */
package com.privitra.recording;

import com.privitra.HtmlToRtf;
import com.privitra.MonitorReporter;
import com.privitra.gateway.Config;
import com.privitra.protocol.websocket.client.WebSocket;
import com.privitra.tools.ExeRunner;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.file.PathTool;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.utils.DataView;

public class RecordingManager extends Thread {
	/**
	 * Records not yet written; guarded by lock, which run() waits on while the queue is empty.
	 */
	private ArrayDeque<RecordingObj> que = new ArrayDeque<RecordingObj>();
	private Logger logger = Logger.getLogger(RecordingManager.class.getName());
	private Object lock = new Object();
	private volatile boolean keepRunning;
	private Path target;
	private DataOutputStream output;
	private static final String EXTENTION = ".rdpv";
	private static final byte[] FILE_TAG_RDP = { 0x52, 0x44, 0x50, 0x56 };
	private long startTime;
	private long endTime;
	private static final int VERSION = 1;
	public static final String FILE_NAME = "name";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String COLOR = "color";
	public static final String LAYOUT = "layout";
	public static final String HOST = "host";
	public static final String FILE_TAG = "filetag";
	public static final String NAME_SUFFIX = "namesuffix";
	public static final String SESSION_ID = "session";
	public static final String SERVER = "server";
	public static final String USER = "user";
	private Map<String, String> header;
	private boolean closed = false;
	/**
	 * Starts at the size of the default header: 4 + 2 + 2 + 2 + 1 + 8 + 8 + 4 + 4 + 29 reserved
	 * bytes = 64.
	 */
	private int currentFileSize = 64;
	private RecordingCallbackInterface callback;
	/**
	 * Zero or less turns off the size-limit check in add().
	 */
	private long maxFileByteLength = 0;
	private static final String beginExec;
	private static final String endExec;
	static {
		Config config = Config.getInstance();
		beginExec = config.getRecBeginExec();
		endExec = config.getRecEndExec();
	}

	private WebSocket ws;
	private boolean hasMonitorServer = false;
	private boolean keepLocalRecording = false;
	public static final int FLAG_RAIL = 1;

	public Map<String, String> getHeader() {
		return header;
	}

	public void setHeader(Map<String, String> header) {
		this.header = header;
	}

	public RecordingCallbackInterface getCallback() {
		return callback;
	}

	public RecordingManager(Map<String, String> header) throws IOException {
		setName("Recording");
		// Daemon status keeps this thread from holding the JVM open.
		setDaemon(true);// set the thread to daemon so that the JRE can exit normally whether the recording thread is
						// running
		this.header = header;
		this.init();
	}

	public void setCallback(RecordingCallbackInterface callback) {
		this.callback = callback;
	}

	public void setMaxFileSize(long maxFileByteLength) {
		this.maxFileByteLength = maxFileByteLength;
	}

	/**
	 * Example: "a.b  c." becomes "a_b  c_", then "a_b  c" once the single trailing underscore is
	 * dropped, then "a_b_c" after whitespace runs become underscores.
	 */
	public static final String removeIllegalCharacters(String fileName, boolean reduceUnderlines) {
		fileName = fileName.trim();
		fileName = fileName.replaceAll("[\\/|\\\\|\\*|\\:|\\||\"|'|\\<|\\>|\\{|\\}|\\?|\\%|,]", "")
				.replaceAll("\\.", "_");
		if (fileName.endsWith("_")) {
			fileName = fileName.substring(0, fileName.length() - 1);
		}
		fileName = fileName.replaceAll("\\s+", "_");
		if (reduceUnderlines)
			return fileName.replaceAll("_{2,}", "_");
		else
			return fileName;

	}

	/**
	 * Builds a path under the recording directory, in a yyyyMMdd subdirectory if so configured,
	 * creating directories as needed. Names containing ".." are rejected before sanitizing. If the
	 * name is taken, a counter is appended, so an existing session.rdpv yields session_1.rdpv,
	 * then session_2.rdpv.
	 */
	public static final Path getFileName(String fileName, String ext)
			throws IllegalArgumentException, IOException {
		if (fileName.indexOf("..") != -1) {
			throw new IllegalArgumentException("Invalid file name: " + fileName);
		}
		fileName = removeIllegalCharacters(fileName, true);
		Path path;
		Config config = Config.getInstance();
		if (!Files.exists(path = HtmlToRtf.resolvePath(config.getRecDir()))) {
			Files.createDirectories(path);
		}
		if (config.isTimestampSubDir()) {
			if (!Files.exists(path = path.resolve(new SimpleDateFormat("yyyyMMdd").format(new Date())))) {
				Files.createDirectories(path);
			}
		}
		fileName = PathTool.toRelative(fileName);
		Path ret = path.resolve(fileName + ext);
		Path parent;
		if ((parent = ret.getParent()) != null && !Files.exists(parent)) {
			Files.createDirectories(parent);
		}

		int i = 1;
		while (Files.exists(ret)) {
			ret = path.resolve(fileName + "_" + i + ext);
			i++;
		}
		return ret;
	}

	/**
	 * Files.createFile fails if the chosen path exists by now, so no existing recording is
	 * overwritten.
	 */
	private static final Path createFile(String name, String suffix)
			throws IOException {
		Path path = getFileName(name, suffix);
		Files.createFile(path);
		return path;
	}

	/**
	 * Only writes when a local file is kept. Fields are big-endian through DataOutputStream, and
	 * the duration long starts at zero for close() to overwrite.
	 */
	private final void writeFileHeader(Map<String, String> param) throws IOException {
		if (keepLocalRecording) {
			if (param.get(RecordingManager.FILE_TAG) != null) {
				output.write(param.get(RecordingManager.FILE_TAG).getBytes());
			} else {
				output.write(FILE_TAG_RDP);
			}
			output.writeShort(VERSION);
			output.writeShort(NumberUtil.parseInt(param.get(RecordingManager.WIDTH)));
			output.writeShort(NumberUtil.parseInt(param.get(RecordingManager.HEIGHT)));
			output.writeByte(NumberUtil.parseInt(param.get(RecordingManager.COLOR)));
			output.writeLong(startTime);
			output.writeLong(0);// duration, filled in on close
			output.writeInt(1);
			if (param.get(RecordingManager.LAYOUT) != null) {
				output.writeInt(NumberUtil.parseInt(param.get(RecordingManager.LAYOUT)));
			} else {
				output.writeInt(0);
			}

			// reserved for extended usage
			for (int i = 0; i < 0x1d; i++) {
				output.writeByte(0);
			}
		}
	}

	/**
	 * Sends user and host as length-prefixed ASCII, then a type byte from the suffix, then the
	 * same fields writeFileHeader writes. The buffer size 32 + 32 counts those 64 header bytes.
	 */
	private final void sendFileHeader(Map<String, String> param) throws IOException {
		if (ws == null) {
			return;
		}
		String user = param.get(USER);
		String host = param.get(HOST);
		String suffix = param.get(NAME_SUFFIX);
		int length = 32 + 32 + 2 + user.length() + 2 + host.length() + 1;
		DataView dv = new DataView(length);
		dv.setBigEndian16(user.length());
		dv.setAsciiString(user, user.length());
		dv.setBigEndian16(host.length());
		dv.setAsciiString(host, host.length());
		dv.setByte(getTypeFromSuffix(suffix));
		if (param.get(RecordingManager.FILE_TAG) != null) {
			dv.setBytes(param.get(RecordingManager.FILE_TAG).getBytes());
		} else {
			dv.setBytes(FILE_TAG_RDP);
		}
		dv.setBigEndian16(VERSION);
		dv.setBigEndian16(NumberUtil.parseInt(param.get(RecordingManager.WIDTH)));
		dv.setBigEndian16(NumberUtil.parseInt(param.get(RecordingManager.HEIGHT)));
		dv.setByte(NumberUtil.parseInt(param.get(RecordingManager.COLOR)));
		dv.setBigEndian64(startTime);
		dv.setBigEndian64(0);// duration
		dv.setBigEndian32(1);
		if (param.get(RecordingManager.LAYOUT) != null) {
			dv.setBigEndian32(NumberUtil.parseInt(param.get(RecordingManager.LAYOUT)));
		} else {
			dv.setBigEndian32(0);
		}

		// reserved for extended usage
		for (int i = 0; i < 0x1d; i++) {
			dv.setByte(0);
		}

		// Every monitor message is prefixed with MonitorReporter.TYPE_ZERO.
		ws.send(concatByteArrays(MonitorReporter.TYPE_ZERO, dv.getData()));
	}

	/**
	 * Maps the file suffix to a type code, from 0 to 3; 4 is returned for a null, empty or
	 * unmatched suffix.
	 */
	private int getTypeFromSuffix(String suffix) {
		int type = 4;
		if (suffix != null && !suffix.isEmpty()) {
			if (suffix.toLowerCase().endsWith("rdpv")) {
				type = 0;
			} else if (suffix.toLowerCase().endsWith("vncv")) {
				type = 1;
			} else if (suffix.toLowerCase().endsWith("sshv")) {
				type = 2;
			} else if (suffix.toLowerCase().endsWith(".telv")) {
				type = 3;
			}
		}
		return type;
	}

	/**
	 * Each record is an int length, then an int time in ms since startTime, then the payload.
	 * Typed records add 2 to the length and put the type low byte first, ahead of the payload.
	 */
	private final void writeRecordinObj(RecordingObj obj) throws IOException {
		if (keepLocalRecording) {
			if (obj.ignorType) {
				output.writeInt(obj.length);
				output.writeInt((int) (obj.time - startTime));
				output.write(obj.data, obj.offset, obj.length);
			} else {
				output.writeInt(obj.length + 2);
				output.writeInt((int) (obj.time - startTime));
				output.write(obj.type & 0xff);
				output.write(obj.type >> 8);
				output.write(obj.data, obj.offset, obj.length);
			}
		}
	}

	/**
	 * Uses the same record layout as writeRecordinObj, built in a DataView for the WebSocket.
	 */
	private final void sendRecordinObj(RecordingObj obj) throws IOException {
		if (ws == null) {
			return;
		}

		DataView dv;
		if (obj.ignorType) {
			dv = new DataView(8 + obj.length);
			dv.setBigEndian32(obj.length);
			dv.setBigEndian32((int) (obj.time - startTime));
			dv.setBytes(Arrays.copyOfRange(obj.data, obj.offset, obj.length));
		} else {
			dv = new DataView(8 + 2 + obj.length);
			dv.setBigEndian32(obj.length + 2);
			dv.setBigEndian32((int) (obj.time - startTime));
			dv.setByte(obj.type & 0xff);
			dv.setByte(obj.type >> 8);
			dv.setBytes(Arrays.copyOfRange(obj.data, obj.offset, obj.length));
		}
		ws.send(concatByteArrays(MonitorReporter.TYPE_ZERO, dv.getData()));
	}

	private void sendCloseMessageWithDuration(long duration) throws IOException {
		if (ws == null) {
			return;
		}
		DataView dv = new DataView(8);
		dv.setBigEndian64(duration);
		ws.send(concatByteArrays(MonitorReporter.TYPE_ZERO, dv.getData()));
	}

	/**
	 * Records are dropped before start() and after exit() or close(), because keepRunning is false
	 * then. Size tracking counts 8 bytes of per-record overhead, plus 2 for the type. Once the
	 * total passes the limit, the callback fires on every later add.
	 */
	public void add(RecordingObj obj) {
		if (!keepRunning) {
			return;
		}
		synchronized (lock) {
			que.addLast(obj);
			lock.notifyAll();
		}
		if (maxFileByteLength > 0) {
			if (obj.ignorType) {
				currentFileSize += obj.length + 8;
			} else {
				currentFileSize += obj.length + 10;
			}
			if (currentFileSize > maxFileByteLength) {
				if (callback != null) {
					callback.onSizeReachLimit(maxFileByteLength);
				}
			}
		}
	}

	/**
	 * Monitor setup comes first, so a failed connection throws before any local file is created.
	 */
	private final void init() throws IOException {
		initMonitorServer();
		initLocalRecordingFile();
	}

	private void initMonitorServer() throws IOException {
		Config config = Config.getInstance();
		String addr;
		// With no host configured, ws stays null and hasMonitorServer stays false, so all send
		// methods become no-ops.
		if ((addr = config.getMonitorServerHost()) == null) {
			logger.severe("Monitor Server address is not provided in the gateway configuration.");
			return;
		}

		int port = config.getMonitorServerPort();
		StringBuffer wsUrl = new StringBuffer("ws://").append(addr).append(":").append(port).append("/QUERY");
		ws = new WebSocket(wsUrl.toString());
		try {
			ws.open();
			hasMonitorServer = true;
		} catch (KeyManagementException | NoSuchAlgorithmException | IOException e) {
			e.printStackTrace();
			throw new IOException("Failed to build websocket to the Monitor Server with URL: " + wsUrl.toString());
		}
	}

	private void initLocalRecordingFile() throws IOException {
		// Local recording happens only when a recording directory is configured; otherwise target
		// and output stay null.
		keepLocalRecording = (Config.getInstance().getRecDir() != null);
		if (keepLocalRecording) {
			String extension;
			if ((extension = header.get(NAME_SUFFIX)) == null) {
				extension = EXTENTION;
			}
			target = RecordingManager.createFile(header.get(RecordingManager.FILE_NAME), extension);
			logger.info("Recording RDP session to " + target.toString() + " from " + header.get(RecordingManager.HOST));
			output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(target), 40960));
		}
	}

	public boolean hasMonitorServer() {
		return hasMonitorServer;
	}

	@Override
	public void run() {
		// endTime starts equal to startTime, so a recording with no records gets a duration of
		// zero.
		startTime = System.currentTimeMillis();
		endTime = startTime;
		try {
			writeFileHeader(header);
			if (hasMonitorServer) {
				sendFileHeader(header);
			}
		} catch (IOException e) {
			// A header failure skips the loop, so the thread goes straight to close().
			keepRunning = false;
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		while (keepRunning) {
			RecordingObj noticed = null;
			synchronized (lock) {
				// Polls only when the queue is non-empty. After a wait, the loop re-checks
				// keepRunning, so exit()'s notifyAll ends it.
				if (que.isEmpty()) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				else {
					noticed = que.pollFirst();
				}
			}
			if (noticed != null) {
				try {
					processRecordingObject(noticed);
				} catch (Throwable ex) {
					logException(ex);
					break;
				}
			}
		}
		close();
	}

	/**
	 * Closes before running the end command, so the command sees a finished file. The header is
	 * cleared only after execCmd has read the server, user and session from it.
	 */
	public void exit() {
		keepRunning = false;
		synchronized (lock) {
			lock.notifyAll();
		}
		close();

		execCmd(endExec);

		if (header != null) {
			header.clear();
			header = null;
		}
	}

	private final void logException(Throwable ex) {
		logger.log(Level.SEVERE, ex.getMessage(), ex);
	}

	/**
	 * Loops because a channel write may store only part of the buffer.
	 */
	private void writeFully(WritableByteChannel channel, ByteBuffer byteBuffer) throws IOException {
		int remaining = byteBuffer.remaining();
		while (remaining > 0) {
			int written = channel.write(byteBuffer);
			remaining -= written;
		}
	}

	/**
	 * The closed flag makes repeat calls return at once, so exit() and run() can both call this.
	 * Queued records still waiting are discarded.
	 */
	private final synchronized void close() {
		if (closed) {
			return;
		}
		closed = true;
		keepRunning = false;

		logger.info("*** closing recording file:" + target);

		synchronized (lock) {
			que.clear();
		}

		SeekableByteChannel channel;
		if (keepLocalRecording) {
			try {
				// Closing the stream flushes the 40960-byte buffer before the file is reopened for
				// patching.
				output.close();
				output = null;
			} catch (IOException e) {
				logException(e);
			}
			try {
				channel = Files.newByteChannel(target, StandardOpenOption.READ,
						StandardOpenOption.WRITE);
			} catch (IOException e) {
				logException(e);
				return;
			}
			try {
				// Offset 4 + 2 + 2 + 2 + 1 + 8 = 19 is where the duration placeholder sits.
				channel.position(4 + 2 + 2 + 2 + 1 + 8);// tag, version, width, height, color, start time
				ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[8]);
				// The duration is the time of the last processed record minus the time run()
				// started.
				byteBuffer.putLong(endTime - startTime);
				byteBuffer.position(0);
				writeFully(channel, byteBuffer);
			} catch (Throwable ex) {
				logException(ex);
			} finally {
				callback = null;
				try {
					channel.close();
					logger.info("Recording file closed:" + target.toString());
					System.gc();
					System.runFinalization();
				} catch (IOException e) {
					logException(e);
				}
			}
		}

		try {
			sendCloseMessageWithDuration(endTime - startTime);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (ws != null) {
				ws.close();
			}
		}
	}

	/**
	 * Synchronized with close(), so a record is never written while the file is being closed;
	 * records that arrive after close are ignored.
	 */
	protected synchronized void processRecordingObject(RecordingObj noticed) throws IOException {
		if (noticed != null && !closed) {
			endTime = noticed.time;
			writeRecordinObj(noticed);
			if (hasMonitorServer) {
				sendRecordinObj(noticed);
			}
		}
	}

	public String getRecordingFile() {
		return target.toString();
	}

	/**
	 * Runs only when a local file exists. The arguments are the command, the file path, then
	 * server, user and session from the header, and the working directory is the file's folder.
	 */
	private final void execCmd(String execCmd) {
		if (execCmd != null && target != null) {
			String[] cmd = new String[5];
			cmd[0] = execCmd;
			cmd[1] = target.toString();
			if (header != null) {
				cmd[2] = header.get(RecordingManager.SERVER);
				cmd[3] = header.get(RecordingManager.USER);
				cmd[4] = header.get(RecordingManager.SESSION_ID);
			}
			new ExeRunner(cmd, null, target.getParent().toFile(), null)
					.run();
		}
	}

	@Override
	public synchronized void start() {
		// keepRunning must be true before the thread starts; otherwise run() would exit at once
		// and add() would drop records.
		keepRunning = true;
		super.start();
		execCmd(beginExec);
	}

	/**
	 * Merges into the existing header map so later values override earlier ones; a null argument
	 * is ignored.
	 */
	public void setParams(Map<String, String> header) {
		if (header != null) {
			if (this.header != null) {
				this.header.putAll(header);
			} else {
				this.header = header;
			}
		}
	}

	public boolean isRunning() {
		return keepRunning;
	}

	private byte[] concatByteArrays(byte[] first, byte[] second) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		outputStream.write(first);
		outputStream.write(second);
		return outputStream.toByteArray();
	}
}
