/*
 * File-change callback for the license file: it re-reads the file, then runs the usual checks. Any
 * failure clears the cached license, so the next check loads again from scratch, and the failure
 * is logged rather than thrown.
 */
package com.privitra;

import com.privitra.license.License;
import com.privitra.tools.file.FileChangeListener;

import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

final class LicenseReloadListener implements FileChangeListener {

	private Logger logger;
	private Path f;

	LicenseReloadListener(Path f, Logger logger) {
		this.logger = logger;
		this.f = f;
	}

	@Override
	public final void onModified() {
		try {
			LicenseManager.loadLicenseFile(f);
			License lic = LicenseManager.checkLicense();
			logger.info("Reloaded license file: " + lic.toJson(null));
		} catch (Throwable t) {
			LicenseManager.license = null;
			logger.log(Level.SEVERE, t.getMessage(), t);
		}
	}

	@Override
	public final Path getFile() {
		return f;
	}

}
