/*
 * Post-step that stops the database after the update and brings it back on revert. install sets
 * UpdateOperation to 1, runs initializeDB, sets StartDBServer to true and calls stopDB. revert
 * first calls UpdateManagerUtil.init(prefs), then sets UpdateOperation to 2, runs initializeDB and
 * sets StartDBServer to false. Failures show the message by dialog or console depending on prefs
 * mode and exit the JVM with status 0; error holds the text of the last method called.
 */
package com.adventnet.persistence;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.util.Properties;

import javax.swing.JOptionPane;

public class StopDBPostProcessor implements PrePostProcessInterface {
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
		error = "Error occured while stoping the DB";
		int returnVal = 1;
		try {
			System.setProperty("UpdateOperation", String.valueOf(1));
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

	@Override
	public boolean isFilesToBeBackedUp() {
		return true;
	}

	@Override
	public int revert(Properties prefs) {
		int returnVal = 1;
		error = "Error occured while starting the DB";
		try {
			// If init fails the JVM exits with status 0 at once, with no message shown to the
			// user.
			UpdateManagerUtil.init(prefs);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
		try {
			System.setProperty("UpdateOperation", String.valueOf(2));
			UpdateManagerUtil.initializeDB();
			System.setProperty("StartDBServer", "false");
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
