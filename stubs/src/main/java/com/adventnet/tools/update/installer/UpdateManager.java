package com.adventnet.tools.update.installer;

import java.util.Properties;

/**
 * Stand-in for the patch tool's UpdateManager: its product stats (values kept across the hooks of
 * one run), whether it runs with a window (system property "ppm.gui"), and the sub-product name.
 */
public class UpdateManager {
    private static final Properties STATS = new Properties();

    public static synchronized String getProductStat(String key) {
        return STATS.getProperty(key);
    }

    public static synchronized void setProductStats(String key, String value) {
        if (value == null) {
            STATS.remove(key);
        } else {
            STATS.setProperty(key, value);
        }
    }

    public static synchronized void removeProductStat(String key) {
        STATS.remove(key);
    }

    public static boolean isGUI() {
        return Boolean.getBoolean("ppm.gui");
    }

    /** The sub-product of a multi-product installation (system property "ppm.subproduct"); "" when there is none. */
    public static String getSubProductName(String confDir) {
        return System.getProperty("ppm.subproduct", "");
    }
}
