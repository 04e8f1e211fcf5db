/*
 * Patch pre-step that brings the database up for the update and shuts it down on revert. install
 * calls UpdateManagerUtil.init(prefs), sets UpdateOperation to 1, calls initializeDB and then sets
 * StartDBServer to false. revert sets UpdateOperation to 2, sets StartDBServer to true after
 * initializeDB and calls stopDB. Each method stores its own error text, so getErrorMsg reports the
 * last one called. Any failure shows a message, by dialog when prefs mode is true and on the
 * console otherwise, and ends the JVM with status 0 instead of returning.
 */
package com.adventnet.persistence;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.util.Locale;
import java.util.Properties;

import javax.swing.JOptionPane;

public class StartDBPreProcessor implements PrePostProcessInterface {
	String error;

	@Override
	public String getErrorMsg() {
		return error;
	}

	@Override
	public Object[] getFilesToModify() {
		return null;
	}

	@Override
	public int install(Properties prefs) {
		int returnVal = 1;
		error = "Error occured while starting the DB";
		try {
			UpdateManagerUtil.init(prefs);
		} catch (Exception e) {
			// If init fails the JVM exits with status 0 at once, with no message shown to the
			// user.
			e.printStackTrace();
			System.exit(0);
		}
		try {
			System.setProperty("UpdateOperation", String.valueOf(1));
			UpdateManagerUtil.initializeDB();
			System.setProperty("StartDBServer", "false");
		} catch (Exception e) {
			e.printStackTrace();
			String errorMsg         = e.getMessage();
			boolean isNewPatchProj  = Boolean.valueOf(System.getProperty("pgsql.patch.install.status", "false"));
			// The reinstall hint replaces the message only when the pgsql.patch.install.status
			// system property is true and the text contains database creation failed in any letter
			// case; otherwise the exception's own message, possibly null, is shown.
			if( isNewPatchProj && ( (errorMsg != null) && errorMsg.toLowerCase(Locale.ENGLISH).contains("database creation failed") ) )
			{
				errorMsg = "Postgres DB startup failed. Please reinstall the patch once again.";
			}
			else 
			{
				errorMsg = e.getMessage();
			}
			boolean isPPMInvokedUsingGUI = Boolean.valueOf(prefs.getProperty("mode")).booleanValue();
			if(isPPMInvokedUsingGUI)
			{
				JOptionPane.showMessageDialog(com.adventnet.tools.update.UpdateManagerUtil.getParent(), errorMsg);
			}
			else
			{
				ConsoleOut.println(errorMsg);
			}
			System.exit(0);
		}

		return returnVal;
	}

	@Override
	public boolean isFilesToBeBackedUp() {
		return true;
	}

	@Override
	public int revert(Properties prefs) {
		error = "Error occured while stoping the DB";
		int returnVal = 1;
		try {
			System.setProperty("UpdateOperation", String.valueOf(2));
			UpdateManagerUtil.initializeDB();
			System.setProperty("StartDBServer", "true");
			UpdateManagerUtil.stopDB();

		} catch (Exception e) {
			e.printStackTrace();
			boolean isPPMInvokedUsingGUI = Boolean.valueOf(prefs.getProperty("mode")).booleanValue();
			if(isPPMInvokedUsingGUI)
			{
				JOptionPane.showMessageDialog(com.adventnet.tools.update.UpdateManagerUtil.getParent(), e.getMessage());
			}
			else
			{
				ConsoleOut.println(e.getMessage());
			}
			System.exit(0);
		}
		return returnVal;
	}

}
