/*
 * Holds the gateway settings in one Properties table read from a key=value file and turns its keys
 * into typed values, mostly through the getExtra overloads, which fall back to a default when a
 * key is absent or blank. getInstance builds one shared instance on its first successful call,
 * using getConfig to search an explicit path, or else the working directory, the class path root
 * and the per-user data folder. Path getters resolve defaults against the working directory and
 * create folders as needed. The table can be changed in memory by put, setExtra, assign and the
 * setters, have its password keys encrypted or decrypted, be written back to the loaded file by
 * saveToFile, or be exported by toJson.
 */
package com.privitra.gateway;

import com.google.gson.Gson;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.RemoteAppInterface;
import com.privitra.tools.AES;
import com.privitra.tools.Jar;
import com.privitra.tools.file.FileTool;
import com.privitra.CredentialsAuthenticator;
import com.privitra.PacketSink;
import com.privitra.RotatingFileStore;
import com.privitra.gateway.tool.FileFilter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Singleton gateway configs from gateway.conf
 *
 */
public class Config {
	/**
	 * Per-user folder under the home directory; getConfig looks here last for gateway.conf, using
	 * it as a File parent.
	 */
	public final static String DATA_DIRECTORY = System
			.getProperty("user.home") + "/.SparkGateway/";

	/**
	 * Subfolders of the web root, created on demand by getTempHtmlDir and getRDWebDir; File(File,
	 * String) resolves the leading slash against the parent instead of treating the child as
	 * absolute.
	 */
	public final static String TMP_DIRECTORY = "/temp/";
	public final static String RDWEB_DIRECTORY = "/RDWeb/";

	/**
	 * Fallback used by getPort when no port key is set; isSSL decides between this and
	 * DEFAULT_SSL_PORT.
	 */
	private static final int DEFAULT_PORT = 80;
	private static final int DEFAULT_SSL_PORT = 443;
	/**
	 * Each constant is the literal key name looked up in the properties table.
	 */
	private static final String CONF_BIND_ADDR = "bindAddr";
	private static final String CONF_SSL = "ssl";
	private static final String CONF_CREDSSP = "credSSP";
	private static final String CONF_PORT = "port";
	private static final String CONF_USER_FILE = "user";
	private static final String CONF_SERVER_FILE = "server";
	private static final String CONF_OAUTH2_FILE = "oauth2";
	private static final String CONF_WWW_ROOT = "html";
	private static final String CONF_LICENSE_FILE = "license";
	public static final String CONF_LICENSE_FILE_BASE64 = "licenseFile";
	private static final String CONF_LOG_FILE = "logfile";
	private static final String CONF_LOG_MAX_BYTES = "maxbytes";
	private static final String CONF_LOG_MAX_FILES = "maxfiles";
	private static final String CONF_CONVERTER = "converter";
	private static final String CONF_ARGS = "arguments";
	private static final String CONF_DEFAULT_PAGE = "directoryIndex";
	private static final String CONF_BACKLOG = "backlog";
	private static final String CONF_LOG_HTTP_HEADER = "logHttpHeader";
	private static final String CONF_MIME = "mime";
	private static final String CONF_PLUGIN = "plugin";
	private static final String CONF_PLUGIN_JAR = "pluginFile";
	private static final String CONF_STDERR_LOG = "stderrLog";
	private static final String CONF_PASSWORD = "password";
	private static final String CONF_TAG = "tag";
	private static final String CONF_TMP_DIR = "tmpdir";
	private static final String CONF_PRINTER = "printer";
	private static final String CONF_DISK = "disk";
	private static final String CONF_WEBFEED = "webfeed";
	private static final String CONF_KEEP_DAYS = "keepDays";
	private static final String CONF_RECORDING = "recording";
	private static final String CONF_REC_DIR = "recdir";
	private static final String CONF_REC_WARN = "recwarning";
	private static final String CONF_ACCESS_NOT_IN_LIST = "accessNotInList";
	private static final String CONF_PRINTER_DRIVER = "printerDriver";
	private static final String CONF_SHADOWING = "shadowing";
	private static final String CONF_CIPHER_SUITES = "cipherSuites";
	private static final String CONF_WEB_ADDRESS = "webAddress";
	private static final String CONF_CONSOLE = "console";
	private static final String CONF_CLIENT_HOST = "clientHost";
	private static final String CONF_PERFORMANCE = "performanceflags";
	private static final String CONF_TOUCH_REMOTING = "touchRemoting";
	private static final String CONF_REMOTEFX = "remotefx";
	private static final String CONF_ENABLE_LOOKUPS = "enableLookups";
	private static final String CONF_MAX_CACHE_TIME = "maxCacheTime";
	private static final String CONF_IDLE_USER_SESSION = "idleUserSession";
	private static final String CONF_PASUE_TIME_UNICODE = "pauseTime";
	private static final String CONF_IP_TABLE = "iprules";
	private static final String CONF_LICENSE_USE = "licenseAlert";
	private static final String CONF_SYMLINK = "symlink";
	private static final String CONF_REMOTE_MANAGE = "remoteManage";
	private static final String CONF_MIN_RES_CHANGE = "minResChange";
	private static final String CONF_THUMBNAIL_INTERVAL = "thumbnail.interval";
	private static final String CONF_THUMBNAIL_WIDTH = "thumbnail.width";
	private static final String CONF_COPY_TIMEOUT = "copyTimeout";
	public static final String CONF_REVERSER_PROXY_TO = "reverseProxyTo";
	public static final String CONF_SAVED_SESSION_TIMEOUT = "savedSessionTimeout";
	public static final String CONF_SSL_PROTOCOLS = "sslProtocols";
	public static final String CONF_NEED_CLIENT_AUTH = "needClientAuth";
	public static final String CONF_USER_DIR = "userDir";
	public static final String CONF_CONFIRM_JOIN = "confirmJoin";
	public static final String CONF_REMOTE_ASSISTANCE = "assistance";
	public static final String CONF_SSH = "ssh";
	public static final String CONF_TELNET = "telnet";

	public static final String CONF_SSL_KEYSTORE = "keyStore";
	public static final String CONF_SSL_KEYSTORE_PASSWORD = "keyStorePassword";
	/**
	 * Two spellings of one flag: isPasswordEncrypted reads passwordEncryptd first and falls back
	 * to passwordEncrypted, and encrypt and decrypt remove the first and write the second.
	 */
	public static final String CONF_PASSWORD_ENCRYPTD = "passwordEncryptd";
	public static final String CONF_PASSWORD_ENCRYPTED = "passwordEncrypted";
	public static final String CONF_GATEWAY_ID = "gatewayId";
	public static final String CONF_DISABLE_KEYS = "disabledKeys";

	public static final String CONF_WEBFEED_CACHE = "webfeedCache";

	public static final String CONF_IP_TABLES = "iptables";
	public static final String CONF_DATA_ENCRYPTED = "dataEncrypted";

	public static final String CONF_LDAP_HOST = "ldap.hostname";

	/**
	 * The mail keys double as JavaMail session property names, so sendEmail copies the values into
	 * the Session properties under the same names.
	 */
	private static final String CONF_MAIL_SMTP_AUTH = "mail.smtp.auth";
	private static final String CONF_MAIL_SMTP_TLS = "mail.smtp.starttls.enable";
	private static final String CONF_MAIL_SMTP_HOST = "mail.smtp.host";
	private static final String CONF_MAIL_SMTP_PORT = "mail.smtp.port";
	private static final String CONF_MAIL_USER = "mail.user";
	private static final String CONF_MAIL_PASSWORD = "mail.password";
	private static final String CONF_MAIL_FROM = "mail.from";
	private static final String CONF_MAIL_TO = "mail.to";

	/**
	 * Default data files, turned into absolute paths under the working directory by
	 * getCurrentDirFile.
	 */
	private static final String DATA_DIR = "/data/";
	private static final String SERVER_FILE = DATA_DIR + "servers.json";
	private static final String USER_FILE = DATA_DIR + "users.json";
	private static final String RES_FILE = DATA_DIR + "symlink.json";
	private static final String OAUTH2_FILE = DATA_DIR + "oauth2.json";
	static final String DEFAULT_CONF_FILE = "gateway.conf";
	private static final String DEFAULT_WWW_ROOT = "/html/";
	public static final String WWW_DISPOSABLE = "/.disposable/";
	private static final String DEFAULT_IP_TABLE = DATA_DIR + "iptable.json";
	private static String DEFAULT_LICENSE_FILE_NAME = "license";
	/**
	 * The single backing table; most getters read it live, so changes through put, setExtra,
	 * remove or assign show up on the next call, except where getDisableKeys, getWWWDisposable or
	 * the static plugin field cache a result.
	 */
	protected Properties prop;

	private final static transient Logger logger = Logger
			.getLogger(Config.class.getName());
	/**
	 * Shared instance handed out by getInstance; getInstance(Properties) replaces it outright.
	 */
	private static transient Config cfg;
	/**
	 * Static, so every Config instance shares one plugin manager; once getPluginManager sets it,
	 * later calls reuse it.
	 */
	private static transient ManagerInterface plugin;
	/**
	 * Canonical disposable folder, resolved by the first getWWWDisposable call and reused
	 * afterwards.
	 */
	private transient File disposable = null;
	/**
	 * Absolute path of the file getConfig last loaded; saveToFile writes back to this path, so it
	 * must be set before saving.
	 */
	public static String configFile;
	/**
	 * Parsed disabledKeys value, built on first use; later changes to the key are not picked up by
	 * this instance.
	 */
	private transient int[][] disabledKeys;
	public boolean isServiceMode;

	public final static String TYPE = "gateway";
	/**
	 * Stored by toJson so it is serialized along with the other non-static, non-transient fields.
	 */
	public String callback;

	/**
	 * Passes an empty name, so if no instance exists yet the default search locations are used.
	 */
	public static final Config getInstance() {
		return getInstance("");
	}

	/**
	 * Creates the shared instance lazily; conf only matters while cfg is still null, because once
	 * cfg is set it is returned whatever the argument. When no file loads it returns null and
	 * leaves cfg unset, so a later call searches again.
	 */
	public static final Config getInstance(String conf) {
		if (cfg == null) {
			Properties prop;
			if ((prop = getConfig(conf)) == null)
				return null;

			cfg = new Config(prop);
		}
		return cfg;
	}

	/**
	 * Always builds a new instance from the given table and makes it the shared one, discarding
	 * any earlier instance.
	 */
	static final Config getInstance(final Properties prop) {
		cfg = new Config(prop);
		return cfg;
	}

	/**
	 * Keeps the given table itself rather than a copy, so later changes made through this Config
	 * also change the caller's Properties object.
	 */
	protected Config(final Properties prop) {
		this.prop = prop;
	}

	/**
	 * Drops one leading slash or backslash and resolves the rest against the working directory,
	 * e.g. "/data/users.json" becomes <cwd>/data/users.json. The argument must be non-empty
	 * because charAt(0) is read first.
	 */
	public final static String getCurrentDirFile(String file) {
		char c;
		if ((c = file.charAt(0)) == '\\' || c == '/')
			file = file.substring(1);

		return new File(file).getAbsolutePath();
	}

	/**
	 * Configured user file, or data/users.json under the working directory; unlike getServerFile
	 * it does not create the data folder.
	 */
	public String getUserFile() {
		String file;
		if ((file = prop.getProperty(CONF_USER_FILE)) == null)
			file = getCurrentDirFile(USER_FILE);

		return file;
	}

	/**
	 * Removing a key makes later getters fall back to their defaults; cached fields such as
	 * disabledKeys keep their values.
	 */
	public void remove(String key) {
		prop.remove(key);
	}

	/**
	 * Changes only the in-memory table; saveToFile is needed to keep the change on disk.
	 */
	public void setUserFile(String file) {
		prop.put(CONF_USER_FILE, file);
	}

	/**
	 * True whenever the key is present, even with an empty value; the other has* methods follow
	 * the same rule.
	 */
	public boolean hasServerFile() {
		if (prop.getProperty(CONF_SERVER_FILE) != null)
			return true;

		return false;
	}

	public boolean hasUserFile() {
		if (prop.getProperty(CONF_USER_FILE) != null)
			return true;

		return false;
	}

	public boolean hasSymlinkFile() {
		if (prop.getProperty(CONF_SYMLINK) != null)
			return true;

		return false;
	}

	/**
	 * The data folder is created only on the default branch, so callers can write the default file
	 * at once; a configured path is returned without touching the disk.
	 */
	public String getServerFile() {
		String file;
		if ((file = prop.getProperty(CONF_SERVER_FILE)) == null) {
			File dir;
			if (!(dir = new File(getCurrentDirFile(DATA_DIR))).exists())
				dir.mkdirs();

			file = getCurrentDirFile(SERVER_FILE);
		}

		return file;
	}

	/**
	 * Unlike getServerFile, the default branch does not create the data folder.
	 */
	public String getOauth2File() {
		String file;
		if ((file = prop.getProperty(CONF_OAUTH2_FILE)) == null) {
			file = getCurrentDirFile(OAUTH2_FILE);
		}
		return file;
	}

	public void setServerFile(String file) {
		prop.put(CONF_SERVER_FILE, file);
	}

	public void setSymlinkFile(String file) {
		prop.put(CONF_SYMLINK, file);
	}

	/**
	 * Default is a file named license in the working directory.
	 */
	public String getLicenseFile() {
		String file;
		if ((file = prop.getProperty(CONF_LICENSE_FILE)) == null)
			file = getCurrentDirFile(DEFAULT_LICENSE_FILE_NAME);

		return file;
	}

	/**
	 * Creates the web root if it is missing and returns its canonical path, with symbolic links
	 * and .. segments resolved; returns null if canonicalization throws.
	 */
	public Path getWWWRoot() {
		String dir;
		if ((dir = prop.getProperty(CONF_WWW_ROOT)) == null)
			dir = getCurrentDirFile(DEFAULT_WWW_ROOT);

		File root = new File(dir);
		if (!root.exists())
			root.mkdirs();

		try {
			return root.getCanonicalFile().toPath();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Built once under the web root and cached in the field. If canonicalization throws, this call
	 * returns null but the field already holds the non-canonical File, so the next call returns
	 * that path without retrying.
	 */
	public Path getWWWDisposable() {
		if (disposable == null) {
			disposable = new File(getWWWRoot().toFile(), WWW_DISPOSABLE);
			if (!disposable.exists()) {
				disposable.mkdirs();
			}
			try {
				disposable = disposable.getCanonicalFile();
			} catch (IOException e) {
				return null;
			}

		}

		return disposable.toPath();
	}

	/**
	 * Get the ports from gateway.conf
	 * 
	 * @return ports
	 */

	public int[] getPorts() {
		int i, count;
		List<String> list;
		// Splits the port value on commas, e.g. "80,443" gives {80, 443}; an absent key gives an
		// empty array, and a non-numeric entry throws NumberFormatException.
		int[] ports = new int[count = (list = getExtra(CONF_PORT, ",")).size()];
		for (i = 0; i < count; i++) {
			ports[i] = Integer.parseInt(list.get(i));
		}
		return ports;
	}

	/**
	 * Returns the first listed port; with none listed, 443 when the first ssl entry is true, else
	 * 80.
	 */
	public int getPort() {
		int[] port;
		if ((port = getPorts()).length <= 0) {
			if (isSSL())
				return DEFAULT_SSL_PORT;
			else
				return DEFAULT_PORT;
		}
		return port[0];
	}

	/**
	 * Raw value of the licenseFile key, or null when it is absent.
	 */
	public String getBase64LicenseFile() {
		return getExtra(CONF_LICENSE_FILE_BASE64);
	}

	/**
	 * Replaces the whole port list with one entry, so getPorts then returns a single port.
	 */
	void setPort(int port) {
		prop.put(CONF_PORT, Integer.toString(port));
	}

	/**
	 * Get the client host name from gateway.conf.
	 * 
	 * @return client host
	 */
	public String getClientHost() {
		return getExtra(CONF_CLIENT_HOST);
	}

	/**
	 * An absent key gives 0; unlike getIdleUserSession, a malformed value throws
	 * NumberFormatException.
	 */
	public int getSavedSessionTimeout() {
		String timeout;
		if ((timeout = getExtra(CONF_SAVED_SESSION_TIMEOUT)) == null)
			return 0;
		return Integer.parseInt(timeout);
	}

	/**
	 * Splits on commas and trims each token; null or empty input gives null rather than an empty
	 * array. StringTokenizer skips empty tokens, so "a,,b" gives two entries.
	 */
	private final String[] stringToArray(String str) {
		if (str == null || str.length() == 0)
			return null;

		ArrayList<String> list = new ArrayList<String>();
		StringTokenizer tokens = new StringTokenizer(str, ",");
		while (tokens.hasMoreTokens()) {
			list.add(tokens.nextToken().trim());
		}
		return list.toArray(new String[list.size()]);
	}

	public String[] getSSLProtocols() {
		return stringToArray(getExtra(CONF_SSL_PROTOCOLS));
	}

	public boolean needClientAuth() {
		return getExtra(CONF_NEED_CLIENT_AUTH, false);
	}

	/**
	 * Parses disabledKeys as comma-separated groups of '+'-joined integers, e.g. "1+2+3, 4" gives
	 * {{1,2,3},{4}}. An absent or blank key gives an empty array. The result is cached in the
	 * field, and a non-numeric part throws NumberFormatException.
	 */
	public int[][] getDisableKeys() {
		if (disabledKeys == null) {
			String keys;
			if ((keys = getExtra(CONF_DISABLE_KEYS)) != null && keys.length() > 0) {
				String[] group, keyArray = stringToArray(keys);
				int i, j, keyLen, count = keyArray.length;
				disabledKeys = new int[count][];
				for (i = 0; i < count; i++) {
					group = keyArray[i].split(Pattern.quote("+"));
					keyLen = group.length;
					disabledKeys[i] = new int[keyLen];
					for (j = 0; j < keyLen; j++)
						disabledKeys[i][j] = Integer.parseInt(group[j]);
				}
			} else
				disabledKeys = new int[0][0];
		}
		return disabledKeys;
	}

	/**
	 * Raw lookup with no default or trimming; the typed overloads read prop directly, not through
	 * this method.
	 */
	public String getExtra(String name) {
		return prop.getProperty(name);
	}

	/**
	 * Sets the key in memory only; nothing is written to disk until saveToFile.
	 */
	void setExtra(String key, String value) {
		prop.setProperty(key, value);
	}

	public String getLDAPHost() {
		return prop.getProperty(CONF_LDAP_HOST);
	}

	public String getGatewayId() {
		return getExtra(CONF_GATEWAY_ID);
	}

	/**
	 * Falls back to 40 when the key is absent, blank or not an integer.
	 */
	public int getPauseTime() {
		return getExtra(CONF_PASUE_TIME_UNICODE, 40);
	}

	public int getMinResChange() {
		return getExtra(CONF_MIN_RES_CHANGE, 0);
	}

	public boolean isWebfeedCache() {
		return getExtra(CONF_WEBFEED_CACHE, true);
	}

	/**
	 * Absent or non-numeric values give 0; the parsed number is returned as is, with no unit
	 * conversion.
	 */
	public long getIdleUserSession() {
		String time;
		if ((time = getExtra(CONF_IDLE_USER_SESSION)) == null)
			return 0;
		try {
			return Long.parseLong(time);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean isRemoteFX() {
		return getExtra(CONF_REMOTEFX, false);
	}

	public String getWebAddress() {
		return getExtra(CONF_WEB_ADDRESS);
	}

	public String[] getCipherSuites() {
		return stringToArray(getExtra(CONF_CIPHER_SUITES));
	}

	public String getPrinterDriver() {
		return getExtra(CONF_PRINTER_DRIVER);
	}

	public int getRecording() {
		return getExtra(CONF_RECORDING, 0);
	}

	public String getRecDir() {
		return getExtra(CONF_REC_DIR);
	}

	public String getTag() {
		return getExtra(CONF_TAG);
	}

	/**
	 * A missing or empty value means true; otherwise only the exact text "true" gives true, so
	 * "TRUE" gives false.
	 */
	public boolean isStderrLog() {
		String log;
		if (((log = prop.getProperty(CONF_STDERR_LOG)) == null)
				|| log.length() == 0) {
			return true;
		}

		return "true".equals(log);
	}

	/**
	 * Falls back to the relative name gateway.log when the key is missing or empty.
	 */
	public String getLogFile() {
		String logFile;
		if ((logFile = prop.getProperty(CONF_LOG_FILE)) == null
				|| logFile.length() == 0) {
			logFile = "gateway.log";
		}

		return logFile;
	}

	/**
	 * Falls back to 0x6f when the key is absent, blank or not an integer.
	 */
	public int getPerformanceFlags() {
		return getExtra(CONF_PERFORMANCE, 0x6f);
	}

	public boolean isTouchRemoting() {
		return getExtra(CONF_TOUCH_REMOTING, false);
	}

	public boolean isConfirmJoin() {
		return getExtra(CONF_CONFIRM_JOIN, false);
	}

	/**
	 * licenseAlert is read two ways: below 1 it is a fraction of total, at or above 1 an absolute
	 * count, and 0 turns the alert off. E.g. 0.2 with total 50 alerts once available >= 10, while
	 * 5 alerts once available >= 5. An absent or empty value gives false; a non-numeric one throws
	 * NumberFormatException.
	 */
	public boolean alertLicenseUsage(int available, int total) {
		String alert;
		if ((alert = prop.getProperty(CONF_LICENSE_USE)) != null
				&& alert.length() > 0) {
			float percent;
			if ((percent = Float.parseFloat(alert)) == 0) {
				return false;
			} else if (percent < 1) {
				if (available >= (total * percent)) {
					return true;
				}
			} else if (available >= percent) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the integer value of a key, or def when it is absent, empty or not an integer; a
	 * parse failure prints the stack trace and keeps def. Integer.parseInt does not trim, so
	 * trailing spaces make a value fall back to def.
	 */
	public int getExtra(String name, int def) {
		String value;
		if ((value = prop.getProperty(name)) != null && value.length() > 0) {
			try {
				def = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return def;
	}

	/**
	 * Splits on any character in delim and trims each token; an absent key gives an empty list,
	 * never null, which getPorts, getSSLStatus and getDomainKdcMap rely on.
	 */
	public List<String> getExtra(String name, String delim) {
		String value;
		if ((value = prop.getProperty(name)) != null) {
			List<String> list = new ArrayList<String>();
			StringTokenizer tokens = new StringTokenizer(value, delim);
			while (tokens.hasMoreTokens()) {
				list.add(tokens.nextToken().trim());
			}
			return list;
		}
		return new ArrayList<String>(); // empty
	}

	/**
	 * Boolean.parseBoolean never throws: any text other than a case-insensitive "true" gives
	 * false, so "yes" turns a true default into false. Only an absent or empty value keeps def.
	 */
	public boolean getExtra(String name, boolean def) {
		String value;
		if ((value = prop.getProperty(name)) != null && value.length() > 0) {
			try {
				def = Boolean.parseBoolean(value);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return def;
	}

	/**
	 * Zero or negative values pass through unchanged; positive values are raised to at least 2000,
	 * e.g. 500 gives 2000 and 3000 stays 3000.
	 */
	public int getThumbnailInterval() {
		int switchTime;
		if ((switchTime = getExtra(CONF_THUMBNAIL_INTERVAL, 0)) > 0
				&& (switchTime < 2000))
			switchTime = 2000;
		return switchTime;
	}

	/**
	 * Caps the width at 640; smaller values, including zero or negative ones, pass through
	 * unchanged.
	 */
	public int getThumbnailWidth() {
		int width;
		if ((width = getExtra(CONF_THUMBNAIL_WIDTH, 0)) > 640)
			width = 640;
		return width;
	}

	/**
	 * Falls back to 9000 when the key is absent, blank or not an integer.
	 */
	public int getCopyTimeout() {
		return getExtra(CONF_COPY_TIMEOUT, 9000);
	}

	public boolean allowRemoteManage() {
		return getExtra(CONF_REMOTE_MANAGE, false);
	}

	/**
	 * As in getServerFile, the data folder is created only on the default branch.
	 */
	public String getIPTable() {
		String iptable;
		if ((iptable = getExtra(CONF_IP_TABLE)) == null) {
			File dir;
			if (!(dir = new File(getCurrentDirFile(DATA_DIR))).exists())
				dir.mkdirs();
			iptable = getCurrentDirFile(DEFAULT_IP_TABLE);
		}
		return iptable;
	}

	public boolean enableLookups() {
		return getExtra(CONF_ENABLE_LOOKUPS, false);
	}

	public int getMaxCacheTime() {
		return getExtra(CONF_MAX_CACHE_TIME, 0);
	}

	public boolean isConsole() {
		return getExtra(CONF_CONSOLE, false);
	}

	public boolean isShadowing() {
		return getExtra(CONF_SHADOWING, true);
	}

	public boolean isAccessNotInList() {
		return getExtra(CONF_ACCESS_NOT_IN_LIST, false);
	}

	public boolean getRecWarning() {
		return getExtra(CONF_REC_WARN, true);
	}

	public String getWebfeed() {
		return getExtra(CONF_WEBFEED);
	}

	public String getPrinterName() {
		return getExtra(CONF_PRINTER);
	}

	public String getDiskName() {
		return getExtra(CONF_DISK);
	}

	public String getTmpDir() {
		return getExtra(CONF_TMP_DIR);
	}

	/**
	 * Decrypts with AES when isPasswordEncrypted is true; if decryption throws, the stored text is
	 * returned unchanged.
	 */
	public String getPassword() {
		String password = getExtra(CONF_PASSWORD);
		try {
			if (isPasswordEncrypted())
				password = AES.decrypt(password);
		} catch (Exception e) {
		}
		return password;
	}

	public String getMime() {
		return getExtra(CONF_MIME);
	}

	/**
	 * Falls back to 30720000 bytes, and getLogMaxFiles to 99 files, when the key is unset or not
	 * an integer.
	 */
	public int getLogMaxBytes() {
		return getExtra(CONF_LOG_MAX_BYTES, 30720000);
	}

	public int getLogMaxFiles() {
		return getExtra(CONF_LOG_MAX_FILES, 99);
	}

	/**
	 * Parallel to getPorts: entry i tells whether port i uses SSL, e.g. ssl = true,false with port
	 * = 443,80. Any entry other than a case-insensitive "true" is false.
	 */
	public boolean[] getSSLStatus() {
		List<String> ssl;
		int i, count;
		boolean[] sslStatus = new boolean[count = (ssl = getExtra(CONF_SSL, ","))
				.size()];
		for (i = 0; i < count; i++) {
			sslStatus[i] = ssl.get(i).equalsIgnoreCase("true");
		}
		return sslStatus;
	}

	/**
	 * Looks only at the first ssl entry; an absent key gives false.
	 */
	public boolean isSSL() {
		boolean[] status;
		if ((status = getSSLStatus()).length <= 0) {
			return false;
		}
		return status[0];
	}

	public boolean isRemoteAssistance() {
		return getExtra(CONF_REMOTE_ASSISTANCE, false);
	}

	public boolean isSSH() {
		return getExtra(CONF_SSH, false);
	}

	public boolean isTELNET() {
		return getExtra(CONF_TELNET, false);
	}

	/**
	 * Returned as text, "false" when unset, so callers must parse it themselves.
	 */
	public String getCredSSP() {
		String credSSP;
		if ((credSSP = getExtra(CONF_CREDSSP)) == null) {
			credSSP = "false";
		}
		return credSSP;
	}

	public boolean isLogHttpHeader() {
		return getExtra(CONF_LOG_HTTP_HEADER, true);
	}

	/**
	 * passwordEncryptd is checked first and decides whenever it is present, even if
	 * passwordEncrypted holds a different value; with neither key set the result is false.
	 */
	public boolean isPasswordEncrypted() {
		String value;
		if ((value = getExtra(CONF_PASSWORD_ENCRYPTD)) == null)
			value = getExtra(CONF_PASSWORD_ENCRYPTED);

		if (value == null)
			return false;

		return Boolean.parseBoolean(value);
	}

	public boolean isDataEncrypted() {
		return getExtra(CONF_DATA_ENCRYPTED, false);
	}

	public String getKeyStore() {
		return getExtra(CONF_SSL_KEYSTORE);
	}

	/**
	 * Same decrypt-if-flagged rule as getPassword, including returning the stored text when
	 * decryption throws.
	 */
	public String getKeyStorePassword() {
		String password = getExtra(CONF_SSL_KEYSTORE_PASSWORD);
		try {
			if (isPasswordEncrypted())
				password = AES.decrypt(password);
		} catch (Exception e) {
		}
		return password;
	}

	/**
	 * Creates the temp folder under the web root if it is missing; it relies on getWWWRoot
	 * returning a non-null path.
	 */
	public Path getTempHtmlDir() {
		File dir, www;
		if (!(dir = new File(www = getWWWRoot().toFile(), TMP_DIRECTORY)).exists()) {
			dir.mkdirs();
		}
		return dir.toPath();
	}

	public Path getRDWebDir() {
		File dir, www;
		if (!(dir = new File(www = getWWWRoot().toFile(), RDWEB_DIRECTORY)).exists()) {
			dir.mkdirs();
		}
		return dir.toPath();
	}

	public int getKeepDays() {
		return getExtra(CONF_KEEP_DAYS, 1);
	}

	public String getConverter() {
		return prop.getProperty(CONF_CONVERTER);
	}

	public String getArguments() {
		return prop.getProperty(CONF_ARGS);
	}

	/**
	 * Load gateway configuration file
	 * 
	 * @param conf
	 *            configuration file path
	 * @return the loaded properties, or null if not found or unreadable
	 */
	final static Properties getConfig(String conf) {
		// A null or empty argument means gateway.conf in the working directory.
		String file = (conf != null && conf.length() > 0) ? conf
				: DEFAULT_CONF_FILE;

		File cnf = new File(file);
		logger.info("Searching " + file + "...");
		// An explicit path that does not exist ends loading at once; only the default name goes on
		// to the class path root and then DATA_DIRECTORY.
		if (!cnf.exists()) {
			// An explicitly given path that does not exist ends loading here. Only a null or empty
			// argument goes on to search the class path root and then DATA_DIRECTORY.
			if (conf != null && conf.length() > 0) {
				logger.severe(cnf.getAbsolutePath() + " not found! Application terminated.");
				return null;
			} else {
				logger.warning(cnf.getAbsolutePath() + " not found!");

				// Second candidate is gateway.conf in the directory that the class path root URL
				// points to; a URISyntaxException is logged and leaves cnf at the previous
				// candidate.
				String rootUrl = SparkGateway.class.getResource("/").toString();
				try {
					cnf = new File(new File(new URI(rootUrl)), "gateway.conf");
					if (!cnf.exists()) {
						logger.warning(cnf.getAbsolutePath() + " not found!");

						cnf = new File(DATA_DIRECTORY, "gateway.conf");
						if (!cnf.exists())
							logger.warning(cnf.getAbsolutePath() + " not found!");
					}
				} catch (URISyntaxException e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}

		// Every search branch reaches this check, with cnf holding the last candidate tried.
		if (!cnf.exists()) {
			logger.severe("gateway.conf not found!");
			return null;
		}

		Properties prop = new Properties();

		try {
			FileInputStream in = new FileInputStream(cnf);
			try {
				prop.load(in);
				// configFile is set only after a successful load, so saveToFile targets the file
				// actually read.
				configFile = cnf.getAbsolutePath();
			} finally {
				// The finally block closes the stream even when load throws; any failure,
				// including a malformed escape, makes the method return null.
				in.close();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return null;
		}

		return prop;
	}

	public String getBindAddress() {
		return prop.getProperty(CONF_BIND_ADDR);
	}

	/**
	 * Semicolon-separated list, "rdp.html;index.html" when the key is missing or empty.
	 */
	public String getDefaultPage() {
		String page;
		if ((page = prop.getProperty(CONF_DEFAULT_PAGE)) == null
				|| page.length() == 0)
			page = "rdp.html;index.html";

		return page;
	}

	/**
	 * Falls back to 100 when the key is absent, blank or not an integer.
	 */
	public int getBacklog() {
		return getExtra(CONF_BACKLOG, 100);
	}

	/**
	 * Returns the file separator escaped for a properties file: on Windows one backslash becomes
	 * two, because Properties.load treats a backslash as an escape.
	 */
	private final static String getSeparator() {
		String separator;
		if ((separator = System.getProperty("file.separator")).equals("\\"))
			separator = "\\\\";
		return separator;
	}

	/**
	 * Rewrites known keys to absolute paths under dir, matching only the spelling "key =" with one
	 * space. user and server lines always come out commented, while html, license and logfile
	 * lines come out active. Other lines pass through unchanged, e.g. with dir "/opt/gw/", "#html
	 * = x" becomes "html = /opt/gw/html".
	 */
	private final static String replaceDir(String line, String dir) {
		if (line.startsWith("#user =") || line.startsWith("user ="))
			return "#user = " + dir + "data" + getSeparator() + "users.json";
		else if (line.startsWith("#server =") || line.startsWith("server ="))
			return "#server = " + dir + "data" + getSeparator()
					+ "servers.json";
		else if (line.startsWith("html =") || line.startsWith("#html ="))
			return "html = " + dir + "html";
		else if (line.startsWith("license =") || line.startsWith("#license ="))
			return "license = " + dir + "license";
		else if (line.startsWith("logfile =") || line.startsWith("#logfile ="))
			return "logfile = " + dir + "logs" + getSeparator() + "gateway.log";

		return line;
	}

	/**
	 * Rewrites gateway.conf in the working directory in place: each line goes through replaceDir
	 * with the file's own folder, then the whole text is written back. Returns false if the file
	 * is missing or the write fails.
	 */
	public final static boolean update() {
		File conf = new File(getCurrentDirFile("gateway.conf"));
		Scanner in;
		try {
			in = new Scanner(conf);
		} catch (FileNotFoundException e) {
			return false;
		}

		String separator = System.getProperty("file.separator");
		String dir, path = conf.getAbsolutePath(), replace = null;
		int p;
		// dir keeps its trailing separator, e.g. /opt/gw/gateway.conf gives /opt/gw/, because
		// replaceDir appends names to it directly.
		if ((p = path.lastIndexOf(separator)) > 0)
			dir = path.substring(0, p + 1);
		else
			dir = path;
		// Backslashes in the folder are doubled for the same reason as in getSeparator.
		if (separator.equals("\\"))
			replace = dir.replace("\\", "\\\\");
		else
			replace = dir;

		// Every line is buffered and the Scanner closed before the FileWriter opens, because
		// opening it truncates the file being read.
		StringBuilder sb = new StringBuilder();
		while (in.hasNextLine()) {
			sb.append(replaceDir(in.nextLine(), replace)
					+ System.getProperty("line.separator"));
		}
		in.close();

		BufferedWriter out;
		try {
			out = new BufferedWriter(new FileWriter(conf));
			out.write(sb.toString());
			out.close();
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * On the first call, loads the class named by the plugin key, gives it the ClientManager
	 * instance and then calls initialize with this config. Without a plugin key it returns null on
	 * each call, so the plugin can still be enabled later. Failures are logged and return null.
	 */
	public ManagerInterface getPluginManager() {
		if (plugin == null) {
			String pluginMgr;
			if ((pluginMgr = getExtra(CONF_PLUGIN)) == null
					|| pluginMgr.length() == 0) {
				return null;
			}

			try {
				this.setPluginManager(pluginMgr);
				plugin.setSessionManager(ClientManager.getInstance());
				plugin.initialize(this);
			} catch (Exception e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				return null;
			}
		}

		return plugin;
	}

	public void setPluginManager(ManagerInterface mgr) {
		plugin = mgr;
	}

	/**
	 * Uses a class loader over the pluginFile jar when that key names an existing file ending in
	 * .jar (case-insensitive), else Class.forName; the class needs a public no-argument
	 * constructor. A missing jar file is only logged, and loading falls back to Class.forName.
	 */
	protected void setPluginManager(String className)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, IllegalArgumentException,
			SecurityException, InvocationTargetException,
			NoSuchMethodException {
		String jarFile = getExtra(CONF_PLUGIN_JAR);
		Class<?> cls;
		ClassLoader cl = null;

		if (jarFile != null && jarFile.toLowerCase().endsWith(".jar")) {
			File file = new File(jarFile);
			if (file.exists()) {
				try {
					cl = Jar.getClassLoader(file);
				} catch (Throwable e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
					return;
				}
			} else
				logger.severe("Pluin file not found:" + jarFile);
		}

		if (cl == null) {
			cls = Class.forName(className);
		} else {
			cls = cl.loadClass(className);
		}

		plugin = (ManagerInterface) cls.getConstructor().newInstance();
	}

	/**
	 * Looks up the plugin manager through the shared instance from getInstance(), not through this
	 * object; returns null when none loads.
	 */
	public RemoteAppInterface getRemoteAppPlugin() {
		ManagerInterface pluginMgr;
		if ((pluginMgr = getInstance().getPluginManager()) != null)
			return pluginMgr.getRemoteAppPlugin();

		return null;
	}

	/**
	 * Copies every entry of another over this table; keys found only here remain, and cached
	 * fields such as disabledKeys are not reset.
	 */
	public boolean assign(final Config another) {
		prop.putAll(another.prop);
		return true;
	}

	/**
	 * Copies the current file to the backup name from FileTool.getNextFileName, then overwrites it
	 * with Properties.store, which writes the entries and a timestamp line but not the original
	 * comments or key order.
	 */
	public void saveToFile() throws IOException {
		File bakFile = FileTool.getNextFileName(configFile + ".bak");
		File origin;
		FileTool.copyFile(origin = new File(configFile), bakFile);
		OutputStream os = new FileOutputStream(origin);
		try {
			prop.store(os, null);
		} finally {
			os.close();
		}
	}

	/**
	 * Sends on a new thread and returns at once, so errors are only logged. The subject gets the
	 * gateway id, or else the web address, or else the local host name, appended in parentheses.
	 */
	public void sendEmail(String subject, String content) {
		new Thread(new Runnable() {
			public final void run() {
				String hostname = getGatewayId();
				if (hostname == null) {
					hostname = getWebAddress();
					if (hostname == null)
						try {
							hostname = InetAddress.getLocalHost().getHostName();
						} catch (UnknownHostException e) {
						}
				}

				Properties props;
				boolean auth, starttls;
				int port;
				String host, user, password, mailFrom, mailTo, title;
				// Both mail.smtp.host and mail.to are required; if either is missing it logs a
				// warning and sends nothing.
				if (((host = getExtra(CONF_MAIL_SMTP_HOST)) == null)
						|| ((mailTo = getExtra(CONF_MAIL_TO)) == null)) {
					logger.warning("No email configuration in gateway.conf");
					return;
				}
				// Defaults: SMTP authentication on, STARTTLS on, port 587.
				auth = getExtra(CONF_MAIL_SMTP_AUTH, true);
				starttls = getExtra(CONF_MAIL_SMTP_TLS, true);
				port = getExtra(CONF_MAIL_SMTP_PORT, 587);
				user = getExtra(CONF_MAIL_USER);
				password = getExtra(CONF_MAIL_PASSWORD);
				mailFrom = getExtra(CONF_MAIL_FROM);
				try {
					title = subject + " (" + hostname + ")";
					final String text = content, from = (mailFrom == null) ? "noreply@mail.example"
							: mailFrom;

					props = new Properties();
					props.put(CONF_MAIL_SMTP_AUTH, Boolean.toString(auth));
					props.put(CONF_MAIL_SMTP_TLS, Boolean.toString(starttls));
					props.put(CONF_MAIL_SMTP_HOST, host);
					props.put(CONF_MAIL_SMTP_PORT, Integer.toString(port));
					if (user != null)
						props.put(CONF_MAIL_USER, user);
					if (password != null)
						props.put(CONF_MAIL_PASSWORD, password);
					props.put(CONF_MAIL_FROM, from);

					// An authenticator is created only when both user and password are set;
					// otherwise the session gets none.
					Authenticator auth_ = (user != null && password != null) ? new CredentialsAuthenticator(
							user, password) : null;
					Session session = Session.getInstance(props, auth_);

					Message msg = new MimeMessage(session);
					msg.setFrom(new InternetAddress(from));
					// InternetAddress.parse accepts a comma-separated list, so mail.to can name
					// several recipients.
					msg.setRecipients(Message.RecipientType.TO,
							InternetAddress.parse(mailTo));
					msg.setSubject(title);
					msg.setText(text);
					Transport.send(msg);
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}).start();
	}

	/**
	 * As in getServerFile, the data folder is created only on the default branch.
	 */
	public String getSymlinkFile() {
		String file;
		if ((file = getExtra(CONF_SYMLINK)) == null) {
			File dir;
			if (!(dir = new File(getCurrentDirFile(DATA_DIR))).exists())
				dir.mkdirs();
			file = getCurrentDirFile(RES_FILE);
		}
		return file;
	}

	/**
	 * Adds licenseStatus to the table just for serialization and then removes it; the callback
	 * stays stored in the field. Gson skips static and transient fields, so the JSON carries prop,
	 * isServiceMode and callback.
	 */
	public String toJson(String callback) {
		this.callback = callback;
		prop.put("licenseStatus", SparkGateway.getLicense().toJson(null));
		String json = new Gson().toJson(this, Config.class);
		prop.remove("licenseStatus");
		return json;
	}

	/**
	 * Walks ports and ssl flags together up to the shorter list, e.g. port = 80,8443 with ssl =
	 * false,true gives 8443; with no match it returns sslPort, default 443.
	 */
	public int getSSLPort() {
		int[] ports = getPorts();
		boolean[] ssl = getSSLStatus();
		// The first port that the ssl list marks as SSL; else the default SSL port.
		for (int i = 0; i < ports.length && i < ssl.length; i++) {
			if (ssl[i])
				return ports[i];
		}
		return getExtra("sslPort", DEFAULT_SSL_PORT);
	}

	public String getHeaders() {
		return getExtra("headers");
	}

	public boolean isHttpProxy() {
		return getExtra("httpProxy", false);
	}

	public boolean isRedirectToHttps() {
		return getExtra("redirectToHttps", false);
	}

	public String getTrustStore() {
		return getExtra("trustStore");
	}

	public String getTrustStorePassword() {
		String password = getExtra("trustStorePassword");
		try {
			if (isPasswordEncrypted())
				password = AES.decrypt(password);
		} catch (Exception e) {
		}
		return password;
	}

	public boolean isBasicAuthorization() {
		return getExtra("basicAuthorization", false);
	}

	/** Milliseconds a new connection may take to send its request header; 0 for no limit. */
	public int getConnectingTimeout() {
		return getExtra("connectingTimeout", 20 * 1000);
	}

	public boolean isKeepPrinting() {
		return getExtra("keepPrinting", false);
	}

	public boolean useMemoryMap() {
		return getExtra("memoryMap", true);
	}

	/**
	 * Falls back to 8192 when the key is absent, blank or not an integer.
	 */
	public int getMaxRequestBytes() {
		return getExtra("maxRequestBytes", 8192);
	}

	public String getLogLevel() {
		return getExtra("logLevel");
	}

	public boolean isSimpleFormatter() {
		return getExtra("simpleFormatter", false);
	}

	/** The settings without the values of passwords, for the log. */
	public Properties cloneSafe() {
		Properties safe = new Properties();
		for (String key : prop.stringPropertyNames()) {
			// Any key whose lower-cased name contains "password" is masked, so keyStorePassword,
			// trustStorePassword and mail.password are hidden as well.
			safe.setProperty(key, key.toLowerCase().contains("password") ? "***" : prop.getProperty(key));
		}
		return safe;
	}

	/**
	 * A null value is skipped, because the underlying Hashtable throws on null values.
	 */
	public void put(String key, String value) {
		if (value != null)
			prop.put(key, value);
	}

	public String getBuildTime() {
		return getExtra("buildTime");
	}

	public String getBuildNumber() {
		return getExtra("buildNumber");
	}

	public boolean snmpEnabled() {
		return getExtra("snmp", false);
	}

	public String[] getSSHCiphers() {
		return stringToArray(getExtra("sshCiphers"));
	}

	public String[] getVNCCiphers() {
		return stringToArray(getExtra("vncCiphers"));
	}

	public String[] getCipherSuitesClient() {
		return stringToArray(getExtra("cipherSuitesClient"));
	}

	public boolean isNativeShadowing() {
		return getExtra("nativeShadowing", false);
	}

	public boolean isDeployment() {
		return getExtra("deployment", false);
	}

	public boolean isFileService() {
		return getExtra("fileService", false);
	}

	public int getTwoFA() {
		return getExtra("twoFA", 0);
	}

	public String getAppId() {
		return getExtra("appId");
	}

	public String getOrganization() {
		return getExtra("organization");
	}

	public boolean isTrustLocal() {
		return getExtra("trustLocal", false);
	}

	public boolean isSymlinkOnly() {
		return getExtra("symlinkOnly", false);
	}

	/**
	 * Only presence matters; a key with an empty value still counts.
	 */
	public boolean hasSessionRecordParam() {
		return getExtra("sessionRecord") != null;
	}

	public String getMonitorServerHost() {
		return getExtra("monitorServerHost");
	}

	public int getMonitorServerPort() {
		return getExtra("monitorServerPort", 0);
	}

	public int getDriveWriteDelay() {
		return getExtra("driveWriteDelay", 0);
	}

	public String getSpMetadataFile() {
		String file;
		if ((file = getExtra("spMetadata")) == null)
			file = getCurrentDirFile(DATA_DIR + "sp-metadata.xml");
		return file;
	}

	public String getIdpMetadataFile() {
		String file;
		if ((file = getExtra("idpMetadata")) == null)
			file = getCurrentDirFile(DATA_DIR + "idp-metadata.xml");
		return file;
	}

	public int wakeOnLanTimeout() {
		return getExtra("wakeOnLanTimeout", 0);
	}

	public boolean resetOnJoin() {
		return getExtra("resetOnJoin", false);
	}

	public boolean isTrustCertOnly() {
		return getExtra("trustCertOnly", false);
	}

	public boolean isPreferInteractive() {
		return getExtra("preferInteractive", false);
	}

	public boolean isDelSymlinkServer() {
		return getExtra("delSymlinkServer", false);
	}

	/** Upload filter by file extension; without the setting every file passes. */
	public FileFilter getFileFilter() {
		// null tells the filter the key is absent; a key with an empty value gives an empty list
		// instead.
		return new FileFilter(getExtra("fileFilter") == null ? null : getExtra("fileFilter", ","));
	}

	/** Download filter by file extension; without the setting every file passes. */
	public FileFilter getFileFilterDownload() {
		return new FileFilter(getExtra("fileFilterDownload") == null ? null : getExtra("fileFilterDownload", ","));
	}

	/**
	 * Read through the int overload and widened, so a value beyond Integer.MAX_VALUE fails to
	 * parse and falls back to 0.
	 */
	public long getFileMaxSize() {
		return getExtra("fileMaxSize", 0);
	}

	public long getFileMaxSizeDownload() {
		return getExtra("fileMaxSizeDownload", 0);
	}

	/**
	 * Falls back to 65536 when the key is absent, blank or not an integer.
	 */
	public int getFileBlockSize() {
		return getExtra("fileBlockSize", 65536);
	}

	public String getFilePostHook() {
		return getExtra("filePostHook");
	}

	public boolean isFileViewable() {
		return getExtra("fileViewable", false);
	}

	public boolean canCopyFile() {
		return getExtra("copyFile", true);
	}

	public int getCopySize() {
		return getExtra("copySize", 0);
	}

	public boolean useHttpCookie() {
		return getExtra("httpCookie", false);
	}

	public boolean useMessageAnalyzer() {
		return getExtra("messageAnalyzer", false);
	}

	public boolean isVNC() {
		return getExtra("vnc", false);
	}

	public boolean isVncTransferCredential() {
		return getExtra("vncTransferCredential", false);
	}

	public boolean isSshTransferCredential() {
		return getExtra("sshTransferCredential", false);
	}

	public boolean isTelnetTransferCredential() {
		return getExtra("telnetTransferCredential", false);
	}

	public boolean isTimestampSubDir() {
		return getExtra("timestampSubDir", false);
	}

	public boolean isReverseReview() {
		return getExtra("reverseReview", false);
	}

	public boolean isConnectIf() {
		return getExtra("connectIf", false);
	}

	public boolean isBurstLicenseDisabled() {
		return getExtra("burstLicenseDisabled", false);
	}

	public int getLicenseLimit() {
		return getExtra("licenseLimit", 0);
	}

	/**
	 * Only presence matters, as in hasSessionRecordParam.
	 */
	public boolean hasIPTables() {
		return getExtra(CONF_IP_TABLES) != null;
	}

	public void setIPTables(String file) {
		prop.put(CONF_IP_TABLES, file);
	}

	public String getUserGroupFile() {
		String file;
		if ((file = getExtra("userGroup")) == null)
			file = getCurrentDirFile(DATA_DIR + "usergroups.json");
		return file;
	}

	public String getServerGroupFile() {
		String file;
		if ((file = getExtra("serverGroup")) == null)
			file = getCurrentDirFile(DATA_DIR + "servergroups.json");
		return file;
	}

	public String getToolsDir() {
		String dir;
		if ((dir = getExtra("toolsDir")) == null)
			dir = getCurrentDirFile("/tools/");
		return dir;
	}

	public String getServerAssignmentHandler() {
		return getExtra("serverAssignmentHandler");
	}

	public String getRecBeginExec() {
		return getExtra("recBeginExec");
	}

	public String getRecEndExec() {
		return getExtra("recEndExec");
	}

	public int getPingClient() {
		return getExtra("pingClient", 0);
	}

	public String getPclConverter() {
		return getExtra("pclConverter");
	}

	public String getPclArguments() {
		return getExtra("pclArguments");
	}

	public String getLoadBalanceInfo() {
		return getExtra("loadBalanceInfo");
	}

	public int getKeyDelay() {
		return getExtra("keyDelay", 0);
	}

	public int getHistoryTimeout() {
		return getExtra("historyTimeout", 0);
	}

	public String getDiskSymbolicName() {
		return getExtra("diskSymbolicName");
	}

	public String getDiskSymbolicTarget() {
		return getExtra("diskSymbolicTarget");
	}

	public String getRealmKDC() {
		return getExtra("realmKDC");
	}

	/** "domain=kdc" pairs separated by commas. */
	public Map<String, String> getDomainKdcMap() {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : getExtra("domainKDC", ",")) {
			int i = pair.indexOf('=');
			if (i > 0)
				map.put(pair.substring(0, i).trim().toLowerCase(), pair.substring(i + 1).trim());
		}
		return map;
	}

	public String getAuthTokenName() {
		return getExtra("authTokenName");
	}

	public String getAuthTokenExec() {
		return getExtra("authTokenExec");
	}

	public int getAuthTokenSucessCode() {
		return getExtra("authTokenSuccessCode", 0);
	}

	/** The session log (CSV) if the sessionLog setting names its file, else null. */
	public PacketSink getCSVWrtier() {
		String file;
		if ((file = getExtra("sessionLog")) == null || file.length() == 0)
			return null;
		try {
			return new RotatingFileStore(Paths.get(file), getExtra("sessionLogMaxBytes", getLogMaxBytes()));
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return null;
		}
	}

	public String getSnmpMibFileName() {
		return getExtra("snmp.mib");
	}

	public String getSnmpTableSizeLimitFileName() {
		return getExtra("snmp.tableSizeLimit");
	}

	public String getSnmpDhksPropFileName() {
		return getExtra("snmp.dhks");
	}

	public String getSnmpTlsVersion() {
		return getExtra("snmp.tlsVersion");
	}

	public String getSnmpDtlsVersion() {
		return getExtra("snmp.dtlsVersion");
	}

	public String getSnmpTrustCAs() {
		return getExtra("snmp.trustCAs");
	}

	public String getSnmpTlsPeerID() {
		return getExtra("snmp.tlsPeerID");
	}

	public String getSnmpSecurityName() {
		return getExtra("snmp.securityName");
	}

	public String getSnmpLocalID() {
		return getExtra("snmp.localID");
	}

	public String getSnmpGetSetAddr() {
		return getExtra("snmp.getSetAddr");
	}

	/**
	 * An absent or non-numeric value gives 0.
	 */
	public float getSnmpLicenseWarningPercentage() {
		String value = getExtra("snmp.licenseWarningPercentage");
		try {
			return value == null ? 0 : Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Keys rewritten by encrypt and decrypt; other keys, such as mail.password, are left as they
	 * are.
	 */
	private static final String[] PASSWORD_KEYS = { CONF_PASSWORD, CONF_SSL_KEYSTORE_PASSWORD, "trustStorePassword" };

	/** Encrypts the password settings (to be saved with saveToFile). */
	public void encrypt() {
		for (String key : PASSWORD_KEYS) {
			String value = getExtra(key);
			if (value != null) {
				try {
					prop.setProperty(key, AES.encrypt(value));
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
					return;
				}
			}
		}
		prop.remove(CONF_PASSWORD_ENCRYPTD);
		prop.setProperty(CONF_PASSWORD_ENCRYPTED, "true");
	}

	/** Decrypts the password settings (to be saved with saveToFile). */
	public void decrypt() {
		for (String key : PASSWORD_KEYS) {
			String value = getExtra(key);
			if (value != null) {
				try {
					prop.setProperty(key, AES.decrypt(value));
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
					return;
				}
			}
		}
		prop.remove(CONF_PASSWORD_ENCRYPTD);
		prop.setProperty(CONF_PASSWORD_ENCRYPTED, "false");
	}

}
