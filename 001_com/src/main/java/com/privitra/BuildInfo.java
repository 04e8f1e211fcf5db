/*
 * Loads the build time and build number from a build.txt properties file and logs them, looking
 * first on the classpath through SparkGateway's class loader and then in the working directory. It
 * also holds a fixed expiry date and a start time taken when the class is initialized. Call
 * loadBuildInfo before reading buildTime or buildNumber.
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
	/** year, month, day */
	public static final Date expiryDate = DateUtil.date(2022, 8, 15);

	public static String buildNumber;
	public static String buildTime;
	public static long startTimeMillis = System.currentTimeMillis();

	public static final void loadBuildInfo(Logger cote2theLogger)
	{
		// The classpath resource is tried first; the working-directory file is opened only when no
		// resource is found.
		InputStream istrm = SparkGateway.class.getClassLoader().getResourceAsStream("build.txt");
		if (istrm == null)
		{
			try
			{
				istrm = new FileInputStream("build.txt");
			}
			catch (FileNotFoundException e)
			{
				//ignore
			}
		}
		// When neither source exists, buildTime and buildNumber stay null and nothing is logged.
		if (istrm != null)
		{
			try
			{
				InputStreamReader ir = new InputStreamReader(istrm, "utf-8");
				Properties p = new Properties();
				p.load(ir);
				ir.close();
				buildTime = p.getProperty("build.time");
				buildNumber = p.getProperty("build.number");
				cote2theLogger.info("Build info:\r\nbuild.time=" + buildTime + "\r\nbuild.number=" + buildNumber);
			}
			catch (IOException ex)
			{
				cote2theLogger.log(Level.SEVERE, ex.getMessage(), ex);
			}
			finally
			{
				// This close also runs after an IOException, when ir.close was skipped.
				try
				{
					istrm.close();
				}
				catch (IOException e)
				{
					//ignore
				}
			}
		}
	}
}
