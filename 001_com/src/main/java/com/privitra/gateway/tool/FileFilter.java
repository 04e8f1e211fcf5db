/*
 * Decides whether a file name's extension appears in a lower-cased list of allowed extensions. A
 * null list allows every name.
 */
package com.privitra.gateway.tool;

import java.util.List;

public class FileFilter {
	private List<String> filters;

	/**
	 * The caller's own list is lower-cased in place and then kept as it is.
	 */
	public FileFilter(List<String> filters) {
		if (filters != null) {
			for (int i = 0, size = filters.size(); i < size; i++) {
				String string = filters.get(i);
				filters.set(i, string.toLowerCase());
			}
			this.filters = filters;
		}
	}

	public boolean has(String fileName) {
		if (filters == null) {
			return true;
		} else {
			int indexOf = fileName.lastIndexOf('.');
			// A name with no dot, or whose only dot is at index 0, is rejected, so ".bashrc"
			// fails, while "Report.PDF" is checked as "pdf".
			if (indexOf > 0) {
				String ext = fileName.substring(indexOf + 1).toLowerCase();
				if (filters.contains(ext)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isAllowed(String fileName) {
		return has(fileName);
	}

	/** True when every one of the names passes. */
	public boolean isAllowed(String[] fileNames) {
		for (String fileName : fileNames) {
			if (!has(fileName)) {
				return false;
			}
		}
		return true;
	}

}
