/*
 * Holds the process-wide license in a static field and takes it from a Base64 string in Config,
 * else from a license file resolved from Config, else from a built-in free license. initLicense
 * caches the result and registers a file monitor only once, so edits to the file reload it through
 * LicenseFileListener. It rejects perpetual licenses whose support window ends before
 * BuildInfo.releaseDate and sends one warning per threshold as expiry nears. Emergency-use
 * counters and a license ID are kept AES-encrypted in AppPrefs, and read failures fall back to
 * zero or null.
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

public final class LicenseManager
{
	/**
	 * Package-private so LicenseFileListener can replace or null it when the file changes; nothing
	 * here synchronises access to it.
	 */
	static License				license;
	private static final Logger	log		= Logger.getLogger(LicenseManager.class.getName());
	private static final AppPrefs	prefs = new AppPrefs(SparkGateway.class);

	/**
	 * Fallback used only when no license file exists; if the expiry text failed to parse, expire
	 * would simply be left unset.
	 */
	private static final License createFreeLicense()
	{
		License lic = new License();
		lic.licensee = "Free version (Personal or evaluation use only. 2 concurrent sessions)";
		lic.arg1 = 2;
		lic.valid = new Date(0);
		lic.arg2 = 15597439;
		try
		{
			lic.expire = new SimpleDateFormat("yyyy-MM-dd").parse("2221-11-11");
		}
		catch (ParseException e)
		{
		}
		log.warning("You are using free version.");
		return lic;
	}

	public static final License getLicense()
	{
		return license;
	}

	/**
	 * Never forces a reload, but still runs the expiry notifications and the limit clamp of
	 * initLicense on every call.
	 */
	public static final License loadLicense() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, SignatureException, IOException, URISyntaxException, LicenseException
	{
		return initLicense(false);
	}

	public static final License initLicense(boolean force) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException,
			SignatureException, IOException, URISyntaxException
	{
		// Discarding the cache makes the whole lookup below run again.
		if (force)
			license = null;
		if (license == null)
		{
			log.info("init...");
			String licStr = Config.getInstance().getBase64LicenseFile();
			if (licStr != null)
			{
				try
				{
					// A Base64 license that fails to load is only logged, and control falls
					// through to the file lookup.
					license = LicenseLoader.fromBase64(licStr);
				}
				catch (Exception e)
				{
					log.log(Level.WARNING, e.getMessage(), e);
				}
			}
			if (license == null)
			{
				Path file = KerberosUtils.resolvePath(Config.getInstance().getLicenseFile());

				if (Files.exists(file))
				{
					loadLicenseFile(file);
					PeriodTask task = TaskManager.getPeriodTask();
					// The monitor is registered only on the first file load. Later forced reloads
					// reuse it, and the shared period task is started if it is not already
					// running.
					if (!fileMonitorStarted)
					{
						fileMonitorStarted = true;
						task.addTask(new FileMonitorTask(new LicenseFileListener(file, log)));
						if (!task.isAlive())
							task.start();
					}
				}
				else
				{
					log.warning("License file not found. Using Free License.");
					license = createFreeLicense();
				}
			}

			// The support window is at least one year after valid. For a license valid from day D
			// with no endOfSupport, the window ends at D plus one year; a build released after
			// that makes startup throw.
			if (license != null && license.isPerpetual())
			{
				Date eosd = license.endOfSupport();
				Calendar cal = Calendar.getInstance();
				cal.setTime(license.valid);
				cal.add(Calendar.YEAR, 1);
				Date default_eos = cal.getTime();
				if (eosd == null || eosd.before(default_eos))
					eosd = default_eos;
				if (BuildInfo.releaseDate.after(eosd))
				{
					log.severe("XXX Need update license");
					throw new RuntimeException("You need to update license file to make it work on current version.");
				}
			}
			log.info("Ready to start.");
		}
		// Guards every dereference of license below.
		if (license == null)
			throw new RuntimeException("No license found");

		// An expired license is logged and reported with zero days left, but it is still returned.
		if (license != null && license.isExpired())
		{
			log.severe("License expired: "+license.licensee + " " + license.getLicenseNumber());
			notifyExpiringSoon(0, license.licensee, license.getLicenseNumber());
		}
		if (license != null)
		{
			int daysleft = license.daysleft();
			// Warnings fire only on the exact counts listed. notifiedDays remembers what was sent
			// in this process: a second call at 30 days sends nothing, and 29 days never sends.
			if (daysleft <= 60)
			{
				if (notifiedDays == null)
					notifiedDays = new ArrayList<>();
				switch(daysleft)
				{
					case 2:
					case 3:
					case 5:
					case 10:
					case 15:
					case 30:
					case 60:
						if (notifiedDays.indexOf(daysleft)==-1)
						{
							notifiedDays.add(daysleft);
							notifyExpiringSoon(daysleft, license.licensee, license.getLicenseNumber());
						}
						break;
				}
			}
		}

		// A positive configured limit can only lower arg1. With arg1 10, a limit of 5 gives 5,
		// while 0 or 20 leaves 10. The change is written into the cached license.
		int licenseLimit = Config.getInstance().getLicenseLimit();
		if (licenseLimit > 0 && licenseLimit < license.arg1)
			license.arg1 = licenseLimit;

		return license;
	}

	/**
	 * Replaces the shared license with the file contents; one specific licensee name has its
	 * expire field overwritten with a fixed date.
	 */
	static void loadLicenseFile(Path file) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, SignatureException, URISyntaxException
	{
		license = LicenseLoader.fromFile(file);
		if (license.licensee.equals("Enter srl")) {
			try {
				Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2013-04-10");
				license.expire = date;
			} catch (ParseException ex) {

			}
		}
	}

	/**
	 * Set once per process so repeated loads do not add duplicate monitor tasks.
	 */
	private static boolean	fileMonitorStarted	= false;
	private static ArrayList<Integer> notifiedDays;
	/**
	 *
	 * @param daysLeft
	 *            - if(0) - license expired
	 * @param licensee
	 * @param licenseNumber
	 */
	private static final void notifyExpiringSoon(int daysLeft, String licensee, int licenseNumber)
	{
		// The same text is passed as both arguments to Config.sendEmail.
		String message = "Spark View license will expire in "+daysLeft+" days. "+licensee+" "+licenseNumber;
		log.warning(message);
		Config.getInstance().sendEmail(message, message);
	}

	/**
	 * One session is allowed when no license is loaded; otherwise arg2 is used, unaffected by the
	 * clamp applied to arg1.
	 */
	public static int getMaxSessions() {
		if (license == null) {
			return 1;
		} else {
			return license.arg2;
		}
	}

	/**
	 * Returns null when the preference is missing or empty, or when decryption throws.
	 */
	public static String getStoredLicenseId() {
		String result = null;
		try {
			String enc = prefs.getValue("LicenseID");
			if (enc != null && !enc.isEmpty()) {
				result = AES.decrypt(enc);
			}
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Missing, undecryptable or non-numeric values all count as 0.
	 */
	public static int getUsedEmergencyDays() {
		int result = 0;
		String str_result = null;
		try {
			String enc = prefs.getValue("UsedEmergencyLicDays");
			if (enc != null && !enc.isEmpty()) {
				str_result = AES.decrypt(enc);
			}
		} catch (Exception ex) {
		}

		if (str_result != null && !str_result.isEmpty()) {

			try {
				result = Integer.parseInt(str_result);

			} catch (Exception ex) {
				;
			}
		}

		return result;
	}

	/**
	 * Returns null when the value is missing or cannot be decrypted; the text is parsed with
	 * DateUtil.convertFromStr, the counterpart of the convertToStr call in recordEmergencyUse.
	 */
	public static Date getLastEmergencyDate() {
		Date result = null;
		String str_found = null;

		try {
			String enc = prefs.getValue("LastDateOfUsingEmergencyLic");
			if (enc != null && !enc.isEmpty()) {
				str_found = AES.decrypt(enc);
			}
		} catch (Exception ex) {
		}

		if (str_found != null && !str_found.isEmpty()){
			DateUtil du = new DateUtil();
			result = du.convertFromStr(str_found);
		}

		return result;
	}

	/**
	 * Each of the three writes is attempted on its own, so one failure does not skip the rest;
	 * LicenseID is written only while a license is loaded.
	 */
	public static void resetEmergencyLicense() {

		try{
			prefs.setValue("UsedEmergencyLicDays", AES.encrypt("0"));
		}catch(Exception ex){
			;
		}

		try{
			prefs.setValue("LastDateOfUsingEmergencyLic", null);
		}catch(Exception ex){
			;
		}

		try{
			if(license!=null){
				prefs.setValue("LicenseID", AES.encrypt(license.getLicenseID()));
			}
		}catch(Exception ex){
			;
		}

	}

	/**
	 * Increments the stored counter (a stored 2 becomes 3), copies it into the loaded license, and
	 * then stores the time of this use separately.
	 */
	public static void recordEmergencyUse() {
		int days = getUsedEmergencyDays();
		days++;

		try{
			String enc = AES.encrypt(Integer.toString(days));
			prefs.setValue("UsedEmergencyLicDays", enc);
			license.setUsedEmergencyDays(days);
		}catch(Exception ex){
		}

		try{
			DateUtil du = new DateUtil();
			String str_now = du.convertToStr(new Date());
			String enc = AES.encrypt(str_now);
			prefs.setValue("LastDateOfUsingEmergencyLic", enc);

		}catch(Exception ex){
		}
	}

}
