/*
 * Decides whether a path may be read or written by first confining it to a home directory and then
 * checking file-system permissions. The permission check depends on whether the path is a file, a
 * directory or absent.
 */
package com.adventnet.passtrix.security;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PMPCodeViolationCheck {
	private static Logger log = Logger.getLogger(PMPCodeViolationCheck.class.getName());
	
	/**
	 * Canonical resolution collapses ".." and follows links, so "home/../etc" fails this check. An
	 * IOException from resolution propagates to the caller.
	 */
	public static boolean isFileInsideHomeDir(String homeDir, String filePath) throws IOException {
		// compare path elements so that a sibling directory sharing the home prefix is not accepted
		return new File(filePath).getCanonicalFile().toPath().startsWith(new File(homeDir).getCanonicalFile().toPath()) ? true : false;
	}

	public static boolean isFileAccessAllowed(String homeDir, String fullFilePath, boolean isFileReadOnly){
		// Delegates with isDirReadOnly false, so a read of an existing file also requires the home
		// directory to be writable.
		return isFileAccessAllowed(homeDir, fullFilePath, isFileReadOnly, false);
	}

	/**
	 * The result is false when the path is outside home, or when resolution throws. A path that is
	 * neither a file nor a directory but still exists also stays false. For a path that does not
	 * exist, the home directory's permissions decide.
	 */
	public static boolean isFileAccessAllowed(String homeDir, String fullFilePath, boolean isFileReadOnly, boolean isDirReadOnly){
		boolean isAccessible = false;
		File file = new File(fullFilePath);
		
		try {
			if(isFileInsideHomeDir(homeDir, fullFilePath)) {
				if(file.isFile()) {
					isAccessible = isFileReadOnly ? file.canRead() && (isDirReadOnly || new File(homeDir).canWrite()) : file.canWrite();
				} else if(file.isDirectory()) {
					isAccessible = isFileReadOnly ? Files.isReadable(file.toPath()) : file.canWrite();
				} else if(!file.exists()) {
					isAccessible = isFileReadOnly ? Files.isReadable(new File(homeDir).toPath()) : new File(homeDir).canWrite();
				}
			} else {
				isAccessible = false;
			}
		} catch(IOException e) {
			log.log(Level.SEVERE, "Exception while checking file accessibility", e);
		}
		return isAccessible;
	}
}
