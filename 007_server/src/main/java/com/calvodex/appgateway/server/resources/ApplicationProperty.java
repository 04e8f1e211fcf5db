/*
 * Holds a process-wide Properties object read from conf/application.properties under the parent
 * path from CommonUtils.getCurrentFileParentPath, and offers typed lookups over it. The file is
 * read once, when the class is first initialized, and after that only set changes the values, in
 * memory alone. Every getter ends in get(key, defaultValue), which calls Properties.getProperty,
 * so only String values are seen. The loaded set also gets an "app.home" entry holding that parent
 * path.
 */
package com.calvodex.appgateway.server.resources;

import com.calvodex.appgateway.shared.utils.CommonUtils;
import com.calvodex.appgateway.shared.utils.inout.ConsoleOut;
import com.calvodex.appgateway.shared.utils.inout.FileUtils;

import java.util.Properties;

public class ApplicationProperty {

    public static final String FILENAME = "application.properties";
    static Properties appProps;

    /* Load properties */
    static {
        // Runs on first use of the class, so the first getter call anywhere triggers the file
        // read.
        loadFile();
    }

    private ApplicationProperty() {
    }

    static void loadFile() {
        ConsoleOut.println("Loading in parent " + FILENAME + " ");
        String path = FileUtils.buildPathString(CommonUtils.getCurrentFileParentPath.get(), "conf", ApplicationProperty.FILENAME);
        ApplicationProperty.appProps = FileUtils.io.loadPropertiesFromFile(path);
        // Set after loading, so it replaces any "app.home" written in the file itself.
        ApplicationProperty.appProps.setProperty("app.home", CommonUtils.getCurrentFileParentPath.get());
        ConsoleOut.println("Loaded " + ApplicationProperty.FILENAME + ".");
    }

    public static Properties get() {
        return ApplicationProperty.appProps;
    }


    /**
     * Boolean.valueOf gives true only for "true" in any case; a value such as "yes" or "1" gives
     * false, and only a missing key gives defaultValue.
     */
    public static Boolean getBoolean(String key, boolean defaultValue) {
        String value = (String) ApplicationProperty.get(key);
        if (null != value) {
            return Boolean.valueOf(value);
        } else {
            return defaultValue;
        }
    }

    public static Object get(String key) {
        return ApplicationProperty.get(key, null);
    }

    public static Integer getInt(String key, int defaultValue) {
        String value = getString(key);
        if (null != value) {
            // Integer.valueOf throws NumberFormatException for text such as "80a"; such a value
            // does not fall back to defaultValue.
            return Integer.valueOf(value);
        } else {
            return defaultValue;
        }
    }

    public static String getString(String key) {
        // A null default means a missing key comes back as null.
        Object value = getString(key, null);
        if (null != value) {
            return String.valueOf(value);
        }
        return null;
    }

    public static String getString(String key, String defaultValue) {
        Object value = ApplicationProperty.get(key, defaultValue);
        if (null != value) {
            return String.valueOf(value);
        }
        return null;
    }

    public static Object get(String key, String defaultValue) {
        return ApplicationProperty.appProps.getProperty(key, defaultValue);
    }

    /**
     * A missing key yields 0.
     */
    public static Integer getInteger(String key) {
        return getInteger(key, 0);
    }

    public static Integer getInteger(String key, int defaultValue) {
        String value = ApplicationProperty.getString(key);
        if (null != value) {
            return Integer.valueOf(value);
        } else {
            return defaultValue;
        }
    }

    public static Long getLong(String key) {
        return getLong(key, 0L);
    }

    public static Long getLong(String key, Long defaultValue) {
        // The default is turned into text and parsed back with the stored value, so a missing key
        // with default 30L yields "30" and then 30L.
        String value = ApplicationProperty.getString(key, String.valueOf(defaultValue));
        if (null != value) {
            return Long.valueOf(value);
        }
        return null;
    }

    public static void set(String key, String value) {
        ApplicationProperty.appProps.setProperty(key, value);
    }
}
