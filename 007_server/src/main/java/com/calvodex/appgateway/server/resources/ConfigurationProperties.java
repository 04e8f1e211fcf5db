/*
 * Keeps a mutable Properties set loaded from conf/configuration.properties under CommonUtils'
 * current parent path, with typed getters, in-memory set, reload and write-back. The static
 * initializer loads it on first use, and reload loads it again by replacing the whole object.
 * updatePropertyInFile writes the current in-memory set, including the injected "app.home" entry,
 * to configuration.properties under that "app.home", but only after FileUtils.isFileAccessAllowed
 * approves the path.
 */
package com.calvodex.appgateway.server.resources;

import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.CommonUtils;
import com.calvodex.appgateway.shared.utils.inout.ConsoleOut;
import com.calvodex.appgateway.shared.utils.inout.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;

public class ConfigurationProperties {
    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(ConfigurationProperties.class.getName());
    static String FILENAME = "configuration.properties";
    static Properties appProps;

    /* Load properties */
    static {
        loadFile();
    }

    public static Object get(String key) {
        return get(key, null);
    }

    public static Object get(String key, String defaultValue) {
        return appProps.getProperty(key, defaultValue);
    }

    public static Properties get() {
        return ConfigurationProperties.appProps;
    }

    public static Long getLong(String key) {
        return getLong(key, 0L);
    }

    public static Long getLong(String key, Long defaultValue) {
        // A missing key with default 60L gives "60" and then 60L; if getString returns null, this
        // returns null rather than a number.
        String value = ConfigurationProperties.getString(key, String.valueOf(defaultValue));
        if (null != value) {
            return Long.valueOf(value);
        }
        return null;
    }

    public static String getString(String key) {
        Object value = getString(key, null);
        if (null != value) {
            return String.valueOf(value);
        }
        return null;
    }

    public static String getString(String key, String defaultValue) {
        Object value = ConfigurationProperties.get(key, defaultValue);
        // A value rejected by CommonUtils.isNonEmptyObj gives null, even when it came from
        // defaultValue, so the default is not returned in that case.
        if (CommonUtils.isNonEmptyObj.test(value)) {
            return String.valueOf(value);
        }
        return null;
    }

    /**
     * The fresh object replaces the old one, so values added with set and not yet written by
     * updatePropertyInFile are dropped.
     */
    public static void reload() {
        loadFile();
    }

    static void loadFile() {
        String path = FileUtils.buildPathString(CommonUtils.getCurrentFileParentPath.get(), "conf", FILENAME);
        ConfigurationProperties.appProps = FileUtils.io.loadPropertiesFromFile(path);
        ConfigurationProperties.appProps.setProperty("app.home", CommonUtils.getCurrentFileParentPath.get());
        ConsoleOut.println("Loaded " + FILENAME + ".");
    }

    public static void set(String key, String value) {
        ConfigurationProperties.appProps.setProperty(key, value);
    }

    public static boolean updatePropertyInFile() {
        // Built from the in-memory "app.home" and a fixed file name rather than from FILENAME and
        // FileUtils.buildPathString as in loadFile.
        final String confPath = appProps.getProperty("app.home") + File.separator + "conf" + File.separator + "configuration.properties";
        // The allowed base comes from the JVM system property, not the loaded "app.home". When
        // access is refused nothing is written and false is returned.
        if (FileUtils.isFileAccessAllowed(System.getProperty("app.home"), confPath, false, false)) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(confPath)) {
                // Properties.store writes every entry, with only a timestamp header since the
                // comment is null; the file's earlier comments and ordering are not kept.
                appProps.store(fileOutputStream, null);
            } catch (IOException exception) {
                ConsoleOut.println("Error writing to properties file " + exception);
                return false;
            }
        } else {
            LOGGER.log(Level.INFO, "Invalid file.File path Not allowed " + confPath);
            return false;
        }
        return true;
    }
}
