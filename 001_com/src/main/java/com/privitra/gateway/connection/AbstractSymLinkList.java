/*
 * Keeps an in-memory list of SymLink entries looked up by id, exports it as a JSON table, and
 * changes it through add, update and delete, each of which calls the subclass's persistent() after
 * a successful change. cleanExpiredRefs removes expired entries and sets changed without
 * persisting. While delSymlinkServer is true, removing an entry also deletes the connection named
 * by its resourceId from the server list that UserDataManager returns. An expired entry flagged
 * terminateAll also has its sessions ended through ClientManager.
 */
package com.privitra.gateway.connection;

import com.privitra.gateway.client.ClientManager;
import com.privitra.tools.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract public class AbstractSymLinkList {
	public final static transient Logger logger = Logger.getLogger(AbstractSymLinkList.class.getName());
	protected final static String DATE_FORMAT = "yyyy-MM-dd HH:mm z";

	/**
	 * Null until the first add unless set elsewhere; readers treat null as empty.
	 */
	protected List<SymLink> symlinks;

	/**
	 * true when the symlinks should save lazily.
	 */
	transient protected boolean lazySave;

	/**
	 * Set by cleanExpiredRefs, which removes entries without calling persistent().
	 */
	transient protected boolean changed;
	/**
	 * When true, removing a symlink also deletes the connection named by its resourceId from the
	 * server list.
	 */
	transient public boolean delSymlinkServer;

	/**
	 * Clean expired symlinks.
	 */
	public void cleanExpiredRefs() {
		if (symlinks == null) {
			return;
		}
		Iterator<SymLink> iterator = symlinks.iterator();

		SymLink rd;
		while (iterator.hasNext()) {
			rd = iterator.next();
			// delete those expired symlinks
			if (rd.isExpired()) {

				// The id, resource and terminate flag are captured for the cleanup steps that
				// follow the entry's removal.
				String symLinkId = rd.id;
				String symLinkServer = rd.resourceId;
				boolean terminateAll = rd.isTerminateAll();

				// Removing through the iterator keeps the loop valid while the list shrinks.
				iterator.remove();

				/*
				 * remove the symlink temp server
				 */
				if (delSymlinkServer) {
					try {
						// Failures are logged and swallowed, so one bad entry does not stop the
						// sweep over the remaining ones.
						delServer(symLinkServer);
					} catch (Throwable t) {
						logger.log(Level.SEVERE, "Del Symlink Server:" + rd.resourceId, t);
					}
				}

				/*
				 * terminate all connections
				 */
				if (terminateAll) {
					try {
						ClientManager.getInstance().terminateSessionsBySymlink(symLinkId);
					} catch (Throwable t) {
						logger.log(Level.SEVERE, "Del Symlink Server:" + rd.resourceId, t);
					}
				}
				changed = true;
			}
		}
	}

	/**
	 * return SymLink with given id
	 * 
	 * @param id
	 * @return null when not exists.
	 */
	public SymLink getSymLink(String id) {
		if (symlinks == null) {
			return null;
		}

		int len = symlinks.size();
		for (int i = 0; i < len; i++) {
			// Exact, case-sensitive id match; the first entry with that id is returned.
			if (id.equals(symlinks.get(i).id)) {
				return symlinks.get(i);
			}
		}
		return null;
	}

	/**
	 * output a JSON string {cols:[{"name":"id"}...],
	 * rows:[["fds","sdf"],["aa","ffsd"]] }
	 * 
	 * @return
	 */
	public String toJsonTable() {
		StringBuilder sb = new StringBuilder();
		// column meta.
		sb.append("{\"cols\":[");
		sb.append("{\"name\":\"id\"}");
		sb.append(",{\"name\":\"resourceId\"}");
		sb.append(",{\"name\":\"password\"}");
		sb.append(",{\"name\":\"validFrom\"}");
		sb.append(",{\"name\":\"validTime\"}");
		sb.append(",{\"name\":\"validTo\"}");
		sb.append(",{\"name\":\"terminateAll\"}");
		sb.append(",{\"name\":\"parameters\"}");
		sb.append(",{\"name\":\"comment\"}");
		sb.append("]");
		// data
		sb.append(",\"rows\":[");
		boolean first = true;
		if (symlinks != null && symlinks.size() > 0) {

			for (SymLink rd : symlinks) {
				if (!first) {
					sb.append(',');
				}
				sb.append("[\"");
				sb.append(rd.id);
				sb.append("\", \"");
				sb.append(rd.resourceId);
				sb.append("\", \"");
				// password, parameters and comment are escaped, while id and resourceId are
				// written as they stand.
				sb.append(JSON.escape(rd.getPassword()));
				sb.append("\", ");
				// validFrom is written as epoch milliseconds and must be non-null; a null validTo
				// becomes 0 below.
				sb.append(rd.getValidFrom().getTime());
				sb.append(", \"");
				sb.append(JSON.checkNull(rd.getValidTime()));
				sb.append("\", ");
				Date d = rd.getValidTo();
				sb.append(d == null ? 0 : d.getTime());
				sb.append(",");
				sb.append(rd.terminateAll);
				sb.append(", \"");
				sb.append(JSON.escape(rd.parameters));
				sb.append("\", \"");
				sb.append(JSON.escape(rd.comment));
				sb.append("\"]");

				first = false;
			}
		}
		sb.append("]"); // end rows
		sb.append("}"); // end
		return sb.toString();
	}

	/**
	 * persistent to file.
	 * 
	 * @return
	 * @throws IOException
	 */
	abstract public boolean persistent() throws IOException;

	/**
	 * Add a symlink
	 * 
	 * @param rd
	 * @return
	 * @throws IOException
	 */
	public boolean add(SymLink rd) throws IOException {
		// A duplicate id is refused without persisting.
		if (getSymLink(rd.id) != null) {
			return false;
		}

		if (symlinks == null) {
			symlinks = new ArrayList<SymLink>();
		}
		symlinks.add(rd);

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Add symlink, " + rd.toString());
		}
		// The new entry stays in memory even if persistent() returns false or throws.
		return persistent();
	}

	/**
	 * Update an existing symlink.
	 * 
	 * @param rd
	 * @return
	 * @throws IOException
	 */
	public boolean update(SymLink rd) throws IOException {
		SymLink current = getSymLink(rd.id);
		if (current != null) {
			// assign copies the given values into the stored entry, so other holders of that entry
			// see the update.
			current.assign(rd);
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Update symlink, " + rd.toString());
			}
			return persistent();
		}
		return false;
	}

	/**
	 * @return
	 * @throws IOException
	 */
	private boolean delServer(String resId) throws IOException {
		// The server list that UserDataManager returns is cast to AbstractServerList; a null list
		// means nothing is deleted.
		AbstractServerList list = (AbstractServerList) UserDataManager.getServerList();
		if (list == null) {
			return false;
		}
		return list.delete(resId);
	}

	/**
	 * delete symlink by id.
	 * 
	 * @param id
	 * @return
	 * @throws IOException
	 */
	public boolean delete(String id) throws IOException {
		SymLink rd = getSymLink(id);

		boolean ret = false;
		if (rd != null) {
			// The server connection is deleted only when both the removal and persistent()
			// succeed, and its result does not change the return value.
			ret = symlinks.remove(rd);
			if (ret) {
				ret = persistent();
			}
			if (delSymlinkServer && ret) {
				delServer(rd.resourceId);
			}
		}
		return ret;
	}

}
