/*
 * Loads build metadata from a properties resource into static fields and records the start time
 * when the class is first initialised. loadBuildInfo looks for build.txt on the class path of the
 * gateway class first, then in the working directory, and reads it as UTF-8 properties into
 * buildTime and buildNumber. If neither source exists, both fields stay null and nothing is
 * logged. LicenseManager reads releaseDate to decide whether a perpetual license still covers this
 * build.
 */
package com.privitra;

import com.privitra.gateway.SparkGateway;
import com.privitra.tools.DateUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BuildInfo
{
	public static final Date	releaseDate	= DateUtil.date(2022, 8, 15);
	public static String	buildNumber;
	public static String	buildTime;
	/**
	 * Set when the class is first loaded, which can be later than the moment the process was
	 * launched.
	 */
	public static long	startTime	= System.currentTimeMillis();

	public static final void loadBuildInfo(Logger log)
	{
		InputStream propIn = SparkGateway.class.getClassLoader().getResourceAsStream("build.txt");
		if (propIn == null)
		{
			try
			{
				propIn = new FileInputStream("build.txt");
			}
			catch (FileNotFoundException e)
			{
			}
		}
		if (propIn != null)
		{
			try
			{
				InputStreamReader reader = new InputStreamReader(propIn, "utf-8");
				Properties props = new Properties();
				props.load(reader);
				reader.close();
				buildTime = props.getProperty("build.time");
				buildNumber = props.getProperty("build.number");
				log.info("Build info:\r\nbuild.time="+buildTime+"\r\nbuild.number="+buildNumber);
			}
			catch (IOException e)
			{
				log.log(Level.SEVERE, e.getMessage(), e);
			}
			finally {
				try {
					propIn.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
