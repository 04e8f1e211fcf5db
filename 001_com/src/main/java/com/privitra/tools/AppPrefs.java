/*
 * Stores string and int settings either in the java.util.prefs user node for a class's package or,
 * when that store fails, in a properties file named ".init" in the working directory. The
 * constructor probes the prefs node by writing a counter and reading it back. If the probe fails,
 * node stays null and the file is created. Once node is null, reads and writes go to the file. A
 * failed read in getValue or a failed check in setValue sets node to null for the rest of this
 * instance's life.
 */
package com.privitra.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.prefs.Preferences;

public class AppPrefs {
	private final String pFile;
	private Preferences node;
	private final String TEST_KEY = "_test";
	
	
	public AppPrefs(Class<?> clazz) {
		// Resolved once, against the working directory at construction time.
		pFile = new File(".init").getAbsolutePath();
		Preferences pnode = null;

		// Check if possible to write to the registry or if not, to write to the
		// file.
		try {
			pnode = Preferences.userNodeForPackage(clazz);
			// The counter grows on each construction so the probe is a real change: a stored 4
			// becomes 5 and must read back as 5.
			int test = pnode.getInt(TEST_KEY, 0);
			test++;

			pnode.putInt(TEST_KEY, test);
			int result = pnode.getInt(TEST_KEY, 0);

			if (result == test) {
				node = pnode;
			} else {
				// reading and writing to registry not possible. Using regular
				// files.
				node = null;
			}
		} catch(Throwable e) {
			node = null;
		}

		if (node == null) {
			File file = new File(pFile);
			if (!file.exists()) {
				File parent = file.getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
				}

				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A non-numeric value in the file makes parseInt throw NumberFormatException. Empty or missing
	 * values return defVal. Unlike getValue, a failure in the prefs branch here leaves node set.
	 */
	public int getIntValue(String key, final int defVal) {
		if(node != null) {
			try {
				return node.getInt(key, defVal);
			} catch(Throwable e) {
				//Do nothing.
			}
		}
		
		String value = null;
		try {
			value = getValue(key);
		} catch (IOException e) {
			//Do nothing.
		}
		
		if(value != null && value.length() > 0) {
			return Integer.parseInt(value, 10);
		} else {
			return defVal;
		}
	}
	
	/**
	 * Returns null when the key is absent from whichever store is in use.
	 */
	public String getValue(String key) throws IOException {
		if (node != null) {
			try {
				return node.get(key, null);
			}catch(Throwable e) {
				//Ignore and fall through.
				node = null;
			}
		} 

		// Use a file
		File file = new File(pFile);

		Properties props = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
		}
		try {
			props.load(fis);

			return props.getProperty(key);
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean setValue(String key, String value) {
		// Null is stored as "", which getIntValue later reads as defVal.
		if(value == null) value = "";
		if (node != null) {
			try {
				node.put(key, value);
				
				//Verify. We fall through if not succeeded.
				String result = node.get(key, null);
				// A mismatched read-back switches this instance to the file store before the write
				// is retried there.
				if(result.equals(value)) {
					return true;
				} else {
					node = null;
				}
			}catch(Throwable e) {
				//Ignore and fall through.
				node = null;
			}
		} 

		// Use a file
		File file = new File(pFile);

		Properties props = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		}
		
		FileOutputStream fos = null;
		
		try {
			// The whole file is loaded, one key is changed, and the whole file is rewritten.
			props.load(fis);
			props.setProperty(key, value);
			try {
				fos = new FileOutputStream(file);
				props.store(fos, "");
				return true;
				
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} catch (IOException e) {
			return false;
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if(fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
