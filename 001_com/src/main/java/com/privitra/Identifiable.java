package com.privitra;

/**
 * A row of a data store, found by its id (a group's name, for instance).
 */
public interface Identifiable {
	String getId();
}
