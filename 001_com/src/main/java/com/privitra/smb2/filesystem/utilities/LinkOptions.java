package com.privitra.smb2.filesystem.utilities;

import java.nio.file.LinkOption;

public final class LinkOptions {

	private LinkOptions() {
	}

	/** True unless NOFOLLOW_LINKS is among the options. */
	public static boolean followSymlink(LinkOption... options) {
		if (options != null) {
			for (LinkOption o : options) {
				if (o == LinkOption.NOFOLLOW_LINKS) {
					return false;
				}
			}
		}
		return true;
	}
}
