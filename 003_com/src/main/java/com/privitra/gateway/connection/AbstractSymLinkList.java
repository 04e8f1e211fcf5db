/*
 * Keeps SymLink entries in memory, keyed by id, with lookup, expiry cleanup and a hand-built JSON
 * table. The add, update and delete operations call the subclass's persistent() after each
 * successful change. The list starts as null and is created on the first add.
 */
package com.privitra.gateway.connection;

import com.privitra.tools.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractSymLinkList {
    protected static final String DATE_FORMAT = "yyyy-MM-dd HH:mm z";
    protected List<SymLink> symlinks;
    
    public abstract boolean persistent () throws IOException;
    
    /**
     * Remove expired links
     */
    public void cleanExpiredRefs() {
	if (symlinks==null)
	    return;
	// Removal goes through the iterator so the list can shrink during the loop without a
	// ConcurrentModificationException; nothing is persisted here.
	for (Iterator<SymLink> itor = symlinks.iterator(); itor.hasNext();) {
	    SymLink l = itor.next();
	    if (l.isExpired())
		itor.remove();
	}
    }
    
    public SymLink getSymLink(String id) {
	if (symlinks==null)
	    return null;
	int len = symlinks.size();
	for (int i = 0; i < len; i++) {
	    if (id.equals(symlinks.get(i).id))
		return symlinks.get(i);
	}
	return null;
    }

    public String toJsonTable() {
	StringBuilder sb = new StringBuilder();
	sb.append("{\"cols\":[");
	sb.append("{\"name\":\"id\"}");
	sb.append(",{\"name\":\"resourceId\"}");
	sb.append(",{\"name\":\"password\"}");
	sb.append(",{\"name\":\"validFrom\"}");
	sb.append(",{\"name\":\"validTime\"}");
	sb.append(",{\"name\":\"validTo\"}");
	sb.append(",{\"name\":\"parameters\"}");
	sb.append(",{\"name\":\"comment\"}");
	sb.append("]");

	sb.append(",\"rows\":[");
	boolean first = true;
	if (symlinks != null && symlinks.size() > 0) {
	    for (SymLink link : symlinks) {
		if (!first)
		    sb.append(',');
		sb.append("[\"");
		sb.append(link.id);
		sb.append("\", \"");
		sb.append(link.resourceId);
		sb.append("\", \"");
		sb.append(JSON.escape(link.getPassword()));
		sb.append("\", ");
		// validFrom is written as an unquoted epoch-millisecond number and must not be null; a
		// missing validTo is written as 0.
		sb.append(link.getValidFrom().getTime());
		sb.append(", \"");
		sb.append(JSON.checkNull(link.getValidTime()));
		sb.append("\", ");
		Date date = link.getValidTo();
		sb.append(date != null ? date.getTime() : 0);
		sb.append(", \"");
		sb.append(JSON.escape(link.parameters));
		sb.append("\", \"");
		sb.append(JSON.escape(link.comment));
		sb.append("\"]");
		first = false;
	    }
	}
	sb.append("]");

	sb.append("}");
	return sb.toString();

    }
    
    public boolean add (SymLink ent) throws IOException {
	// A duplicate id is refused with false before anything is stored or persisted.
	SymLink old = getSymLink(ent.id);
	if (old!=null)
	    return false;
	if (symlinks==null)
	    symlinks = new ArrayList<SymLink> ();
	symlinks.add(ent);
	// The entry stays in memory even when persistent() reports false.
	return persistent(); 
    }
    
    public boolean update (SymLink ent) throws IOException {
	SymLink old = getSymLink(ent.id);
	if (old!=null) {
	    // The existing object is changed in place, so any code holding it sees the new values.
	    old.assign(ent);
	    return persistent();
	}
	return false;
    }

    
    public boolean delete (String id) throws IOException {
	boolean d = false;
	SymLink old = getSymLink(id);
	if (old!=null) {
	    // Persistence runs only when the entry was actually removed.
	    d = symlinks.remove(old);
	    if (d) 
		d = persistent();
	}
	return d;
    }
    
}
