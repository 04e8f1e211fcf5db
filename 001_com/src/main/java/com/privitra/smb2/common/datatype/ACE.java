package com.privitra.smb2.common.datatype;

public abstract class ACE {

	private static final int HEADER_STRUCTURE_SIZE = 4;
	/**
	 * The constructor is private, so only classes nested inside ACE can extend it.
	 */
	private ACE() {
		// all implementation needs to be a nested class
	}
}
