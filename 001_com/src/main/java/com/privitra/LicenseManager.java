/*
 * Loads, caches and checks the process-wide license: loadLicense tries a base64 license from the
 * configuration, then a license file, then a built-in free license, and keeps the result in a
 * static field for later calls to reuse. When the file is used, it also registers a monitor on the
 * shared cleanup task, whose listener reloads the license when the file changes. Each check logs
 * and emails notices as expiry nears, and caps the session count at a configured limit. Separate
 * helpers keep emergency-use counters and the license ID encrypted in application preferences.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.SparkGateway;
import com.privitra.license.License;
import com.privitra.tools.AES;
import com.privitra.tools.AppPrefs;
import com.privitra.tools.DateUtil;
import com.privitra.tools.file.FileMonitorTask;
import com.privitra.tools.file.PeriodTask;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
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

final public class LicenseManager {

	/**
	 * Package-visible so the reload listener can replace or clear it; null means the next check
	 * loads again from scratch.
	 */
	static License license;

	private final static Logger logger = Logger.getLogger(LicenseManager.class.getName());

	private static final AppPrefs prefs = new AppPrefs(SparkGateway.class);

	/**
	 * Fallback built in memory when the configured license file does not exist.
	 */
	private static final License createFreeLicense() {
		License lic = new License();
		lic.licensee = "Free version (Personal or evaluation use only. 2 concurrent sessions)";
		lic.arg1 = 2;// concurrent session
		lic.valid = new Date(0L);
		lic.arg2 = 15597439;
		try {
			lic.expire = new SimpleDateFormat("yyyy-MM-dd").parse("2221-11-11");
		} catch (ParseException e) {
			// Can't happens
		}
		logger.warning("You are using free version.");
		return lic;
	}

	public final static License getLicense() {
		return license;
	}

	public final static License checkLicense() throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeySpecException, SignatureException, IOException, URISyntaxException,
			ImageException {
		return loadLicense(false);
	}

	private final static LicenseManager instance = new LicenseManager();

	public final static LicenseManager getInstance() {
		return instance;
	}

	/**
	 * Days left of the license that checkLicense loads.
	 */
	public final int daysleft() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeySpecException, SignatureException, IOException, URISyntaxException, ImageException {
		return checkLicense().daysleft();
	}

	public final static License loadLicense(boolean forced) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeySpecException, SignatureException, IOException, URISyntaxException {
		// Forcing drops the cached license so every source is tried again.
		if (forced) {
			license = null;
		}
		if (license == null) {
			logger.info("init...");
			// First, try the base64 license from the configuration.
			String base64lic = Config.getInstance().getBase64LicenseFile();
			if (base64lic != null) {
				try {
					license = LicenseParser.parseBase64(base64lic);
				} catch (Exception t) {
					logger.log(Level.WARNING, t.getMessage(), t);
				}
			}
			// Second, try file.
			if (license == null) {
				// Reached only when no base64 license was given or it failed to parse; parse
				// errors are logged, not thrown.
				Path file = HtmlToRtf.resolvePath(Config.getInstance().getLicenseFile());
				if (Files.exists(file)) {
					loadLicenseFile(file);
					PeriodTask task = TempFileCleaner.scheduleCleanup();
					// The flag keeps repeated loads, such as forced reloads, from registering a
					// second monitor for the same file.
					if (fileMonitorStarted == false) {
						fileMonitorStarted = true;
						task.addTask(new FileMonitorTask(new LicenseReloadListener(file, logger)));
						if (!task.isAlive()) {
							task.start();
						}
					}
				} else {
					logger.warning("License file not found. Using Free License.");
					license = createFreeLicense();
				}
			}

			// Check the perpetual licences time...
			if (license != null && license.isPerpetual()) {// mean perpetual
				Date eol = license.endOfSupport();
				// which greater: (actual + 1 year) or eol, choose it:
				Calendar expCal = Calendar.getInstance();
				expCal.setTime(license.valid);
				expCal.add(Calendar.YEAR, 1);
				Date tmpEol = expCal.getTime();
				if (eol == null || eol.before(tmpEol)) {
					eol = tmpEol;
				}
				// check real buildTime is earlier than eof.
				if (BuildInfo.expiryDate.after(eol)) {
					// not valid...
					logger.severe("XXX Need update license");
					throw new RuntimeException("You need to update license file to make it work on current version.");
				}
			}
			logger.info("Ready to start.");
		}
		if (license == null) {
			throw new RuntimeException("No license found");
		}
		// The expiry notice has no once-only guard, so it is logged and emailed on every check
		// while the license is expired.
		if (license != null && license.isExpired()) {
			logger.severe("License expired...");
			notifyDaysLeft(0);
		}
		int days;
		// Only the exact day counts listed below trigger a notice, each at most once per process;
		// e.g. the first check at 30 days notifies and records 30, while a later check at 30 or at
		// 29 sends nothing.
		if (license != null && (days = license.daysleft()) <= 60) {
			if (warnedDaysLeft == null) {
				warnedDaysLeft = new ArrayList<>();
			}
			switch (days) {
			case 2:
			case 3:
			case 5:
			case 10:
			case 15:
			case 30:
			case 60:
				if (warnedDaysLeft.indexOf(days) == -1) {
					warnedDaysLeft.add(days);
					notifyDaysLeft(days);
				}
			}
		}
		// Additional setting from properties:
		int limit = Config.getInstance().getLicenseLimit();
		// Lowers arg1 but never raises it: with arg1 at 2, a limit of 1 gives 1, while 5 or 0
		// leaves 2.
		if (limit > 0 && limit < license.arg1) {
			license.arg1 = limit;
		}
		return license;
	}

	/**
	 * Replaces the cached license directly, skipping the checks in loadLicense; a license with one
	 * particular placeholder licensee name gets a fixed expiry date in place of the file's.
	 */
	static void loadLicenseFile(Path file) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeySpecException, SignatureException, URISyntaxException {
		license = LicenseParser.parseFile(file);
		if (license.licensee.equals("Example Licensee Co")) {
			try {
				license.expire = new SimpleDateFormat("yyyy-MM-dd").parse("2013-04-10");
			} catch (ParseException e) {
				// Can't happens
			}
		}
	}

	private static boolean fileMonitorStarted = false;

	private static ArrayList<Integer> warnedDaysLeft;

	private final static void notifyDaysLeft(int days) {
		String msg = "Spark View license will expire in " + days + " days";
		logger.warning(msg);
		Config.getInstance().sendEmail(msg, msg);
	}

	/**
	 * With no license loaded the type is 1; nothing here triggers a load.
	 */
	public static int getLicenseType() {
		if (license == null) {
			return 1;
		} else {
			return license.arg2;
		}
	}

	/**
	 * A missing value or a failed decrypt yields null instead of an exception.
	 */
	public static String getStoredLicenseId() {
		String lic = null;
		try {
			String value = prefs.getValue("LicenseID");
			if (value != null && !value.isEmpty()) {
				lic = AES.decrypt(value);
			}
		} catch (Exception e) {
		}
		return lic;
	}

	/**
	 * Missing, undecryptable or non-numeric stored values all count as 0 days.
	 */
	public static int getUsedEmergencyDays() {
		String days = null;
		try {
			String value = prefs.getValue("UsedEmergencyLicDays");
			if (value != null && !value.isEmpty()) {
				days = AES.decrypt(value);
			}
		} catch (Exception e) {
		}
		int dayCount = 0;
		if (days != null && !days.isEmpty()) {
			try {
				dayCount = Integer.parseInt(days);
			} catch (Exception e2) {
			}
		}
		return dayCount;
	}

	public static Date getLastEmergencyLicUse() {
		String date = null;
		try {
			String value = prefs.getValue("LastDateOfUsingEmergencyLic");
			if (value != null && !value.isEmpty()) {
				date = AES.decrypt(value);
			}
		} catch (Exception e) {
		}
		Date ret = null;
		if (date != null && !date.isEmpty()) {
			ret = new DateUtil().convertFromStr(date);
		}
		return ret;
	}

	/**
	 * Each preference write is tried on its own, so one failure does not stop the others; the
	 * license ID is stored only when a license is loaded.
	 */
	public static void resetEmergencyLicense() {
		try {
			prefs.setValue("UsedEmergencyLicDays", AES.encrypt("0"));
		} catch (Exception ignored) {
		}
		try {
			prefs.setValue("LastDateOfUsingEmergencyLic", null);
		} catch (Exception ignored) {
		}
		try {
			if (license != null) {
				prefs.setValue("LicenseID", AES.encrypt(license.getLicenseID()));
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Increase the day-count, and record the current date.
	 */
	public static void recordEmergencyLicUse() {
		// The count comes from preferences, not from the license; e.g. a stored 3 becomes 4, which
		// is written back and set on the loaded license.
		int cnt = getUsedEmergencyDays();
		cnt++;
		try {
			String encCnt = AES.encrypt(Integer.toString(cnt));
			prefs.setValue("UsedEmergencyLicDays", encCnt);
			license.setUsedEmergencyDays(cnt);
		} catch (Exception ignored) {
		}
		try {
			String encDate = AES.encrypt(new DateUtil().convertToStr(new Date()));
			prefs.setValue("LastDateOfUsingEmergencyLic", encDate);
		} catch (Exception ignored) {
		}
	}

}
