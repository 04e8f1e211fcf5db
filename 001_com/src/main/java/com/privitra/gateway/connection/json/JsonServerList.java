/*
 * Keeps the connection list in a JSON file named by Config. initialize loads it, or builds an
 * empty list, and registers a file monitor. add, update and delete change the in-memory array and
 * call persistent, which stamps lastModified and then either writes at once through save or, after
 * enableLazySave, leaves writing to a periodic task. The changed flag shared by persistent and
 * save lets save return early when nothing changed, and loadFailed blocks writes over a file that
 * exists but could not be read.
 */
package com.privitra.gateway.connection.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privitra.TempFileCleaner;
import com.privitra.HtmlToRtf;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.AbstractServerList;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.tools.file.FileMonitorTask;
import com.privitra.tools.file.PeriodTask;
import com.privitra.tools.file.TaskInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

public class JsonServerList extends AbstractServerList {

	/**
	 * Once set, persistent only marks the list changed, and the task added by enableLazySave does
	 * the writing.
	 */
	private transient boolean lazySave;

	public void enableLazySave() {
		if (lazySave == true) {
			return;
		}
		lazySave = true;
		// The task reuses the schedule from TempFileCleaner.scheduleCleanup; save returns at once
		// when nothing changed, so ticks without changes do no I/O.
		PeriodTask schedule = TempFileCleaner.scheduleCleanup();
		schedule.addTask(new TaskInterface() {
			@Override
			public void execute() {
				try {
					save();
				} catch (IOException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Returns null when the configured name cannot be resolved, and initialize treats that as a
	 * missing file.
	 */
	private static Path getServerFile() {
		String serverFileStr = Config.getInstance().getServerFile();
		Path fullPath;
		try {
			fullPath = HtmlToRtf.resolvePath(serverFileStr);
		} catch (IllegalArgumentException | IOException e) {
			logger.log(Level.SEVERE, serverFileStr, e);
			return null;
		}
		return fullPath;
	}

	/**
	 * Static so the file monitor is registered once per process, even when initialize runs again
	 * after a first save.
	 */
	private static boolean monitoring = false;

	public static ServerListInterface initialize() {

		JsonServerList jserverList = null;
		Path serverFile = getServerFile();
		boolean exists = serverFile != null && Files.exists(serverFile);
		logger.info("***" + serverFile + " exists:" + exists);
		if (exists) {
			jserverList = loadFromFile(serverFile);
			if (!monitoring) {
				PeriodTask schedule = TempFileCleaner.scheduleCleanup();
				schedule.addTask(new FileMonitorTask(ServerFileListener.getInstance(serverFile)));
				monitoring = true;
				if (!schedule.isAlive())
					schedule.start();
			}
		}
		if (jserverList == null) {// empty serverlist
			jserverList = new JsonServerList();
			// An existing file with content that failed to load marks the list so that save
			// refuses to overwrite it. A zero-byte or missing file leaves loadFailed false, so the
			// first add can create the file.
			jserverList.loadFailed = exists && serverFile.toFile().length() > 0;
			jserverList.type = "NORMALLIST";
			jserverList.display = Boolean.TRUE;
			jserverList.connections = new Connection[0];
		}
		return jserverList;
	}

	final protected static JsonServerList loadFromFile(Path fullPath) {

		JsonServerList jsonConfig = null;
		Gson gson;
		GsonBuilder builder = new GsonBuilder().disableHtmlEscaping();
		builder.registerTypeHierarchyAdapter(Path.class, new PathTypeAdapter());
		gson = builder.create();
		try {
			jsonConfig = JSONFile.load(fullPath, JsonServerList.class, gson,
					Config.getInstance().isDataEncrypted());
			{// monitor fileChanged
				// If Gson returns null, as for an empty file, this line throws and the catch below
				// turns that into a null result.
				jsonConfig.lastModified = System.currentTimeMillis();
			}
		} catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return jsonConfig;
	}

	private final String toJson(Gson gson) {
		JsonServerList jsonConfig = new JsonServerList();
		jsonConfig.type = this.type;
		jsonConfig.display = this.display;

		jsonConfig.lastModified = this.lastModified;

		int len = this.connections.length;
		Connection[] connections = new Connection[len];
		for (int i = 0; i < len; i++) {
			connections[i] = (Connection) this.connections[i].clone();
			if (connections[i].rdp != null) {
				connections[i].rdp.username = "";
				connections[i].rdp.password = "";
				connections[i].rdp.domain = "";
			}
		}

		jsonConfig.connections = connections;
		return gson.toJson(jsonConfig, JsonServerList.class);
	}

	@Override
	public boolean modifiedSince(long lastModified) {
		boolean result = false;
		// A list with no timestamp counts as unmodified.
		if (this.lastModified == null) {
			return result;
		}

		if (this.lastModified > lastModified) {
			result = true;
		}
		return result;
	}

	private Connection[] remove(int index) {
		int length = connections.length;
		if (index < 0 || index >= length) {
			return connections;
		}
		// Example: with length 4 and index 1, element 0 is copied, then elements 2 and 3 go into
		// slots 1 and 2.
		Connection[] newConnections = new Connection[length - 1];
		System.arraycopy(connections, 0, newConnections, 0, index);
		System.arraycopy(connections, index + 1, newConnections, index, length
				- index - 1);
		return newConnections;
	}

	@Override
	public boolean delete(String id) throws IOException {
		if (id == null) {
			return false;
		}
		int length = connections.length;
		for (int i = 0; i < length; i++) {
			if (id.equals(connections[i].id)) {
				connections = remove(i);
				return persistent();
			}
		}

		return false;
	}

	private transient boolean changed;

	private transient boolean loadFailed;

	@Override
	public boolean persistent() throws IOException {

		changed = true;
		// modifiedSince compares against this timestamp, so callers see the change before a lazy
		// save has reached disk.
		lastModified = System.currentTimeMillis();
		if (lazySave) {
			return true;
		}
		return save();

	}

	private boolean save() throws IOException {
		if (!changed) {
			return true;
		}
		if (loadFailed) {
			throw new IOException("Server file could not be loaded, not overwritten: " + getServerFile());
		}
		Gson gson;
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeHierarchyAdapter(Path.class, new PathTypeAdapter());
		builder.disableHtmlEscaping();
		builder.setPrettyPrinting();
		gson = builder.create();
		String json = gson.toJson(this, JsonServerList.class);
		Path fullPath = getServerFile();
		ServerFileListener listener = ServerFileListener.getInstance();
		// The listener skips its next notification, so this write is not read back as an outside
		// change.
		if (listener != null) {// 忽略监听
			listener.setIgnorOnce(true);
		}

		JSONFile.save(fullPath, json, Config.getInstance().isDataEncrypted());
		// With no server file configured yet, the resolved path is stored in Config, and the list
		// is rebuilt through initialize, which loads the file just written and starts monitoring
		// it.
		if (!Config.getInstance().hasServerFile()) {// 没有则更新内存
			Config.getInstance().setServerFile(fullPath.toString());
			Config.getInstance().saveToFile();// for next startup
			UserDataManager.updateServerList(initialize());
		}
		// Cleared only after a successful write; an exception leaves it set, so the next lazy tick
		// tries again.
		changed = false;
		return true;
	}

	@Override
	public boolean add(Connection connection) throws IOException {
		if (connection.id == null || connection.id.length() <= 0) {
			return false;
		}
		if (getConnectionById(connection.id) != null) {
			logger.severe("Connection id existed:" + connection.id);
			return false;
		}
		int length = connections.length;

		Connection[] newConnections = new Connection[length + 1];
		System.arraycopy(connections, 0, newConnections, 0, length);

		newConnections[length] = connection;
		connections = newConnections;
		return persistent();
	}

	@Override
	public boolean update(Connection connection) throws IOException {
		int length = connections.length;
		for (int i = 0; i < length; i++) {
			// Only the first connection with a matching id is replaced; when nothing matches, the
			// method logs and returns false without saving.
			if (connections[i].id.equals(connection.id)) {
				connections[i] = connection;
				return persistent();
			}
		}
		logger.severe("Update connection failed, id:" + connection.id);
		return false;
	}

}
