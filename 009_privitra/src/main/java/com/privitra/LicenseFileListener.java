/*
 * Reloads the license whenever the watched license file changes. onModified reparses the file and
 * fetches the license from LicenseManager. On any Throwable it clears the shared license, so later
 * calls see no license. getFile tells the monitor which path to watch.
 */
package com.privitra;

import com.privitra.license.License;
import com.privitra.tools.file.FileChangeListener;

import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

final class LicenseFileListener implements FileChangeListener
{
	private Logger					log;
	private Path	file;

	LicenseFileListener(Path file, Logger log)
	{
		this.log = log;
		this.file  = file;
	}

	@Override public final void onModified()
	{
		try {
			LicenseManager.loadLicenseFile(file);
			License lic = LicenseManager.loadLicense(false);
			log.info("Reloaded license file: " + lic.toJson(null));
		}
		catch (Throwable e) {
			LicenseManager.license = null;
			log.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	@Override public final Path getFile()
	{
		return file;
	}

}
