/*
 * Holds the server connection list that is saved as JSON at Config's server-file path, encrypted
 * through JSONFile when Config asks for it. initialize loads the file, sets up one
 * ServerFileListener monitor on the cleanup task per process, and falls back to an empty list.
 * add, update and delete change the connections array and call persistent, which marks the list
 * changed and stamps lastModified. save then writes at once, or, after enableLazySave, on each run
 * of the cleanup task. jsonString caches a copy of the list with the RDP credentials blanked, and
 * loadFailed keeps an unreadable non-empty file from being overwritten.
 */
package com.privitra.gateway.connection.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.AbstractServerList;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.TempFileCleaner;
import com.privitra.tools.file.FileMonitorTask;
import com.privitra.tools.file.PeriodTask;
import com.privitra.tools.file.TaskInterface;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JsonServerList extends AbstractServerList {

	private final static transient Logger logger = Logger.getLogger(JsonServerList.class.getName());
	/**
	 * Filled by toJson after a load, or by initialize for an empty list, and only used for logging
	 * here. Being transient keeps it out of the saved file.
	 */
	private transient String jsonString; // cached json string
	private transient boolean lazySave;
	private transient boolean changed;
	/**
	 * When set, save throws instead of writing, so a file that exists but could not be parsed
	 * keeps its content.
	 */
	private transient boolean loadFailed;

	public void enableLazySave(){
		// Repeat calls return here, so only one periodic save task is ever registered per list.
		if ( lazySave ) return;
		lazySave = true;
		PeriodTask task = TempFileCleaner.getCleanupTask();
		task.addTask(new TaskInterface(){
			@Override
			public void execute() {
				try {
					// Runs on every task cycle, but save returns at once while nothing has
					// changed.
					save();
				} catch (IOException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		});
	}

	private static File getServerFile() {
		String defaultFilePath = Config.getInstance().getServerFile();
		return new File(defaultFilePath);
	}

	/**
	 * Static and never reset, so reloads and the initialize call from save never add a second
	 * monitor for the server file.
	 */
	private static boolean monitoring = false;

	public static ServerListInterface initialize() {
		final File file = getServerFile();
		boolean exist = file.exists();
		logger.info("***"+file.getAbsolutePath()+" exists:"+exist);
		JsonServerList list = null;
		if(exist) {
			list = loadFromFile(file);
			
			if (!monitoring) {
				PeriodTask task = TempFileCleaner.getCleanupTask();
				
				FileMonitorTask fileMonitorTask = new FileMonitorTask(new ServerFileListener(file));
				task.addTask(fileMonitorTask);
				monitoring = true;
				
				if (!task.isAlive())
					task.start();
			}
		}
		if(list == null) {
			list = new JsonServerList();
			// For example, an existing 0-byte file gives false, so the first save may write it. An
			// existing 2 KB file that failed to parse gives true, and save then throws.
			list.loadFailed = exist && file.length() > 0;
			list.type= "NORMALLIST";
			list.display = true;
			list.connections = new Connection[]{};
			Gson gson = new Gson();
			list.jsonString=gson.toJson(list, JsonServerList.class);
		}

		logger.info(list.jsonString);
		return list;
	}

	/**
	 * Registers a custom JsonDeserializer for the Integer type which also
	 * accepts the strings "false", "true" and "auto" as values<br>
	 * The JSON Deserialization was performed by Gson
	 */
	protected final static JsonServerList loadFromFile(final File file) {
		JsonServerList enc = null;

		GsonBuilder builder = new GsonBuilder();
		// With this adapter, "auto" reads as 2, "true" as 1 and "false" as 0. Any other value,
		// such as 5 or "5", goes through getAsInt.
		builder.registerTypeAdapter(Integer.class, new JsonDeserializer<Integer>() {

			@Override
			public Integer deserialize(JsonElement json, Type type,
					JsonDeserializationContext context) throws JsonParseException {
				String src=json.getAsJsonPrimitive().getAsString();
				if("false".equals(src)) return 0;
				if("true".equals(src)) return 1;
				if("auto".equals(src)) return 2;
				return json.getAsJsonPrimitive().getAsInt();
			}
		});
		Gson gson = builder.create();

		try {
			enc = JSONFile.load(file, JsonServerList.class, gson, Config.getInstance().isDataEncrypted());
			// If Gson returned null for an empty file, this line throws a NullPointerException.
			// The catch below logs it and the method returns null.
			enc.jsonString = enc.toJson(gson);
			// The file's timestamp becomes the list's version, which modifiedSince compares
			// against a caller's copy.
			enc.lastModified = file.lastModified();
		} catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		
		return enc;
	}

	/**
	 * to Gson string, without sensitive information
	 * @param gson
	 * @return
	 */
	private final String toJson(final Gson gson) {
		JsonServerList buddy = new JsonServerList();
		buddy.type=this.type;
		buddy.display = this.display;
		buddy.lastModified = this.lastModified;
		// Each connection is cloned and the RDP username, password and domain are blanked on the
		// clone before the copy is serialized.
		final int count = this.connections.length;
		Connection connections[] = new Connection[count];
		for(int i=0;i<count;i++){
			connections[i] = (Connection) this.connections[i].clone();
			
			if(connections[i].rdp!=null){
				connections[i].rdp.username="";
				connections[i].rdp.password="";
				connections[i].rdp.domain="";
			}
		}
		buddy.connections = connections;
		return gson.toJson(buddy, JsonServerList.class);
	}

	@Override
	public boolean modifiedSince(final long localLastModified) {
		// A list that was never loaded or saved has no timestamp and reports no change. For
		// example, 2000 against a local 1500 gives true, and an equal 2000 gives false.
		if(lastModified == null) {
			return false;
		} else if (lastModified > localLastModified ){
			return true;
		} else {
			return false;
		}
	}

	private Connection[] removeConnection(int index) {
		int len = connections.length;
		// An out-of-range index returns the current array unchanged. Otherwise, for a length of 4
		// and index 1, entry 0 and entries 2 to 3 are copied into a new array of 3.
		if (index < 0 || index >= len) return connections;

		Connection[] newList = new Connection[len - 1];
		System.arraycopy(connections, 0, newList, 0, index);
		System.arraycopy(connections, index + 1, newList, index, len - index - 1);

		return newList;
	}

	@Override
	public boolean delete(String no) throws IOException {
		if (no == null) return false;

		int len = connections.length;
		for (int i = 0; i < len; i++) {
			// Only the first connection whose id matches is removed. If none matches, nothing is
			// saved and false is returned.
			if (!no.equals(connections[i].id)) continue;

			connections = removeConnection(i);
			return persistent();
		}
		return false;
	}

	@Override
	public boolean persistent() throws IOException {
		changed = true;
		// The timestamp moves forward even in lazy mode, so modifiedSince reports the change
		// before the file is written.
		lastModified = System.currentTimeMillis();
		if ( lazySave ) return true;
		return save();
	}

	private boolean save() throws IOException {
		if (!changed) return true;
		if (loadFailed) throw new IOException("Server file could not be loaded, not overwritten: " + getServerFile());

		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String json = gson.toJson(this, JsonServerList.class);
		File file = getServerFile();
		JSONFile.save(file, json, Config.getInstance().isDataEncrypted());

		// write server file info to config
		if(!Config.getInstance().hasServerFile()){
			Config.getInstance().setServerFile(file.getAbsolutePath());
			Config.getInstance().saveToFile();
			
			UserDataManager.updateServerList(initialize());
		}

		// The flag is cleared only after a successful write, so a save that threw is tried again
		// on the next lazy cycle.
		changed = false;
		return true;
	}

	@Override
	public boolean add(Connection pi) throws IOException {
		if (pi.id == null || pi.id.length() == 0) return false;
		// Ids must be present and unique, because delete and update find a connection by its id.
		if ( getConnectionById(pi.id) != null ) {
			logger.severe("Connection id existed:"+pi.id);
			return false;
		}
		final int len = this.connections.length;
		Connection[] newList = new Connection[len + 1];
		System.arraycopy(this.connections, 0, newList, 0, len);
		newList[len] = pi;
		connections = newList;

		return persistent();
	}

	@Override
	public boolean update(final Connection pi) throws IOException {
		final int len = connections.length;
		for (int i = 0; i < len; i++) {
			// The first connection with the same id is replaced by the new object as a whole.
			if ( !connections[i].id.equals(pi.id)) continue;
			connections[i]=pi;
			return persistent();
		}

		logger.severe("Update connection failed, id:"+pi.id);
		return false;
	}
}
