package com.adventnet.persistence;

/** Stand-in for the framework's PostgresPreProcessor: whether the patch runs on Windows. */
public class PostgresPreProcessor {
    public static final boolean isWindows = System.getProperty("os.name").startsWith("Windows");
}
