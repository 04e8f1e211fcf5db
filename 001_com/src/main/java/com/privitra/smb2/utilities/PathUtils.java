package com.privitra.smb2.utilities;

public final class PathUtils {

	private PathUtils() {
	}

	/** The UNC path of a share, e.g. "\\server\share". */
	public static String buildFullSharePath(String serverName, String shareName) {
		String share = shareName;
		while (share.startsWith("\\") || share.startsWith("/")) {
			share = share.substring(1);
		}
		return "\\\\" + serverName + "\\" + share;
	}
}
