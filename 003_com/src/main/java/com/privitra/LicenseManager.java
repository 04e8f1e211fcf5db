/*
 * Loads the product license once and caches it in a static field that every caller shares.
 * loadLicense tries a base64 license from Config first, then the license file. Changes to that
 * file are picked up by a monitor added to the shared cleanup task. If there is no file, it builds
 * an evaluation license that turns into a free edition after 90 days. Each call then rejects an
 * expired license and sends each listed expiry warning at most once per process.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.SparkGateway;
import com.privitra.license.License;
import com.privitra.tools.AppPrefs;
import com.privitra.tools.file.FileChangeListener;
import com.privitra.tools.file.FileMonitorTask;
import com.privitra.tools.file.PeriodTask;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LicenseManager {
	private static License license;

	private final static Logger logger = Logger.getLogger(LicenseManager.class.getName());

	private final static AppPrefs prefs = new AppPrefs(SparkGateway.class);

	/**
	 * Returns the first-run timestamp from preferences, or 0 when it is missing, empty or
	 * unreadable; a non-numeric stored value throws NumberFormatException.
	 */
	private final static long readFirstTimeMillis() {
		String tmp = null;
		try {
			tmp = prefs.getValue("firstTime");
		} catch (IOException e) {
		}

		if (tmp != null && tmp.length() > 0)
			return Long.parseLong(tmp);
		return 0;
	}

	private final static License createEvaluationLicense() {
		final License license = new License();
		license.licensee = "Evaluation version";
		license.arg1 = 999;

		long firstTime = readFirstTimeMillis();
		// Only the first run stores the current time, so the 90-day window (7,776,000,000 ms)
		// counts from first use and carries over restarts through preferences.
		if (firstTime == 0) {
			firstTime = System.currentTimeMillis();
			prefs.setValue("firstTime", String.valueOf(firstTime));
		}
		license.valid = new Date(firstTime);
		license.expire = new Date(firstTime + (90L * 86400000L));

		// Once that window has passed, the license becomes the free edition with arg2 set to 1 and
		// an expiry far in the future; if the date parse failed, the 90-day expiry would remain.
		if (license.isExpired()) {
			license.licensee = "Free version";
			license.arg1 = 2;
			license.arg2 = 1; /* free edition */
			try {
				license.expire = new SimpleDateFormat("yyyy-MM-dd").parse("2221-11-11");
			} catch (ParseException e) {
			}

			logger.warning("You are using free version.");
		}

		return license;
	}

	public final static License getLicense() {
		return license;
	}

	public final static License loadDefaultLicense() throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeySpecException, SignatureException, IOException, URISyntaxException,
			ProtocolException2 {
		return loadLicense(false);
	}

	private static ArrayList<Integer> notifiedDays;

	public final static License loadLicense(boolean forceReload) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeySpecException, SignatureException, IOException, URISyntaxException,
			ProtocolException2 {
		// A forced reload clears the cache so the sources below are read again.
		if (forceReload)
			license = null;

		if (license == null) {
			logger.info("init...");
			String licenseBase64 = Config.getInstance().getBase64LicenseFile();
			if (licenseBase64 != null) {
				try {
					// A base64 license that fails to parse is only logged, and the license file is
					// tried next.
					license = LicenseParser.parse(licenseBase64);
				} catch (Exception e) {
					logger.log(Level.WARNING, e.getMessage(), e);
				}
			}

			if (license == null) {
				final File licenseFile = new File(Config.getInstance().getLicenseFile());
				if (licenseFile.exists()) {
					readLicenseFile(licenseFile);
					PeriodTask task = TempFileCleaner.getCleanupTask();

					/* add monitor task */
					if (!monitorStarted) {
						monitorStarted = true;
						task.addTask(new FileMonitorTask(new FileChangeListener() {
							@Override
							public final void onModified() {
								try {
									readLicenseFile(licenseFile);
									logger.info("Reloaded license file");
								} catch (final Throwable th) {
									// If a reload fails, the cache is cleared, so the next
									// loadLicense call reads the sources from scratch.
									license = null;
									logger.log(Level.SEVERE, th.getMessage(), th);
								}
							}

							@Override
							public final File getFile() {
								return licenseFile;
							}
						}));
	
						// getCleanupTask does not start the task, so it is started here, but only
						// when it is not already running.
						if (!task.isAlive())
							task.start();
					}
				} else {
					logger.warning("Using Evaluation License.");
					license = createEvaluationLicense();
				}
			}

			final License license2 = license;
			// A perpetual license covers builds made up to one year after its valid date. For
			// example, if the valid date plus one year falls before BUILD_DATE, loading fails with
			// ProtocolException2.
			if (license2 != null && license2.isPerpetual()) {
				final Calendar cal = Calendar.getInstance();
				cal.setTime(license2.valid);
				cal.add(Calendar.YEAR, 1);
				if (SparkGateway.BUILD_DATE.after(cal.getTime())) {
					logger.severe("XXX Need update license");
					throw new ProtocolException2("Wrong version");
				}
			}

			logger.info("Ready to start.");
		}

		if (license == null)
			throw new RuntimeException("No license found");

		// An expired license sends a zero-day warning on every call before it throws.
		if (license != null && license.isExpired()) {
			logger.severe("License expired...");
			warnExpiringSoon(0);
			throw new ProtocolException2();
		}

		License license2 = license;
		if (license2 != null) {
			int daysleft = license2.daysleft();
			if (daysleft <= 20) {
				// notifiedDays records the day counts already announced, so each matching count
				// warns only once per process.
				if (notifiedDays == null)
					notifiedDays = new ArrayList<Integer>();

				switch (daysleft) {
				case 2:
				case 3:
				case 5:
				case 10:
				case 15:
				case 30:
				case 60:
					if (notifiedDays.indexOf(new Integer(daysleft)) == -1) {
						notifiedDays.add(daysleft);
						warnExpiringSoon(daysleft);
					}
					break;
				}
			}
		}

		return license;
	}

	private final static void readLicenseFile(final File licenseFile) throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, SignatureException,
			URISyntaxException {
		license = LicenseParser.parse(new DataInputStream(new FileInputStream(licenseFile)));

		// For one specific licensee name, the parsed expiry is replaced with a fixed date; if that
		// parse fails, the parsed expiry stays.
		if (license.licensee.equals("Sample Client Co")) {
			try {
				license.expire = new SimpleDateFormat("yyyy-MM-dd").parse("2013-04-10");
			} catch (ParseException e) {
			}
		}
	}

	private static boolean monitorStarted = false;

	private final static void warnExpiringSoon(final int days) {
		final String message = "Spark View license will expire in " + days + " days";
		logger.warning(message);

		// The same message text is passed as both arguments to sendEmail.
		Config.getInstance().sendEmail(message, message);
	}

	public static int getLicenseLevel() {
		// Returns 1 while no license is cached; otherwise it returns arg2, which the free edition
		// sets to 1.
		return (license == null ? 1 : license.arg2);
	}
}
