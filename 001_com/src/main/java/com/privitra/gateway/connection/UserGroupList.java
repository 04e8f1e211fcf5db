/*
 * Keeps the user groups that the DataStore persists through a JSON exporter, and exposes them as
 * rows. Each access query scans the groups for ones that contain the user, and a null group list
 * answers every query as empty or false.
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

public class UserGroupList implements RowSource {
	private List<UserGroup> groups = new ArrayList<UserGroup>();

	/**
	 * True only when one group contains both the user and the server; membership in two separate
	 * groups does not count.
	 */
	public boolean hasServer(String userName, String serverId) {
		if (this.groups == null)
			return false;
		for (UserGroup ug : this.groups) {
			if (ug.hasUser(userName) && ug.hasServer(serverId))
				return true;
		}
		return false;
	}

	public boolean hasUser(String userName) {
		if (this.groups == null)
			return false;

		for (UserGroup ug : groups) {
			if (ug.hasUser(userName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unions the servers of every group the user belongs to, without duplicates, in order of first
	 * appearance.
	 */
	public List<String> getServersForUser(String userName) {
		List<String> list = new ArrayList<String>();
		if (groups != null) {
			for (UserGroup ug : groups) {
				if (ug.hasUser(userName)) {
					for (String serverId : ug.getServers()) {
						if (!list.contains(serverId))
							list.add(serverId);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Exact, case-sensitive name match; a null name returns null.
	 */
	public UserGroup getUserGroupByName(String name) {
		if (groups == null || name == null)
			return null;

		for (UserGroup ug : groups) {
			if (ug.getName().equals(name)) {
				return ug;
			}
		}
		return null;
	}

	/**
	 * Builds a JSON exporter rooted at the directory and enables storage with the given periodic
	 * task. The store then maps the file to a UserGroupList whose rows are UserGroup.
	 */
	public static DataStore<Identifiable> initStorage(Path path, String fileName, PeriodTask periodTask)
			throws StorageException, IOException {
		Exporter exp = HtmlToRtf.createExporter("json", path);

		StorageOptions op = new StorageOptions();
		op.enabled = true;
		op.periodTask = periodTask;
		exp.setOptions(op);

		return exp.createStore(UserGroupList.class, UserGroup.class, fileName);
	}

	@Override
	public List<? extends Identifiable> getRows() {
		return groups;
	}
}
