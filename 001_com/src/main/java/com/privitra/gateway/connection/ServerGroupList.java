/*
 * Holds the server groups read from and written to a JSON-backed DataStore, and exposes them as
 * rows through RowSource. Groups are looked up by name without regard to case. The synced flag is
 * transient, so it is not stored.
 */
package com.privitra.gateway.connection;

import com.privitra.DataStore;
import com.privitra.Exporter;
import com.privitra.HtmlToRtf;
import com.privitra.Identifiable;
import com.privitra.RowSource;
import com.privitra.StorageException;
import com.privitra.StorageOptions;
import com.privitra.tools.file.PeriodTask;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ServerGroupList implements RowSource,  Cloneable {
	protected static transient Logger logger = Logger.getLogger(ServerGroupList.class.getName());

	private transient boolean synced;

	protected String type;

	protected List<ServerGroup> groups = new ArrayList<>();
	
	protected Long lastModified;

	public ServerGroupList() {
		
	}

	public boolean isSynced() {
		return synced;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getLastModified() {
		return lastModified;
	}

	public void setLastModified(Long lastModified) {
		this.lastModified = lastModified;
	}
	
	public List<ServerGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<ServerGroup> groups) {
		this.groups = groups;
	}

	public ServerGroup getGroupByID(String id) {
		// Returns the first group whose name matches, ignoring case; a null id or a null list
		// gives null.
		if (id != null && groups != null) {
			for (ServerGroup group : groups) {
				if (id.equalsIgnoreCase(group.getName()))
					return group;
			}
		}
		return null;
	}

	/**
	 * True if any group contains the id. A null id gives false because each group rejects it.
	 */
	public boolean hasServer(String serverId) {
		if (groups == null )
			return false;
		for(ServerGroup group : groups) {
			if (group.hasServer(serverId))
				return true;
		}
		return false;
	}

	

	@Override
	public List<? extends Identifiable> getRows() {
		
		return groups;
	}
	
	/**
	 * Builds a JSON exporter under baseDir that creates the store when it is missing and runs on
	 * periodTask, then loads groups as ServerGroup rows under the given name.
	 */
	public static DataStore<Identifiable> initStorage(Path baseDir, String name, PeriodTask periodTask) throws StorageException, IOException {
		Exporter exporter = HtmlToRtf.createExporter("json", baseDir);
		StorageOptions options = new StorageOptions();
		options.create = true;
		options.periodTask = periodTask;
		exporter.configure(options);
		return exporter.load(ServerGroupList.class, ServerGroup.class, name);
	}
}
