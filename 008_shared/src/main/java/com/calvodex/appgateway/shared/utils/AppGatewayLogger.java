package com.calvodex.appgateway.shared.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The gateway's logger over java.util.logging. Debug lines are written only in debug mode;
 * exception traces are cut to "ag.logger.exception.trace.lines" lines unless in debug mode.
 */
public class AppGatewayLogger {

    public static final AtomicBoolean DEBUGMODE = new AtomicBoolean(false);

    private final Logger logger;

    private AppGatewayLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    public static AppGatewayLogger getLogger(String name) {
        return new AppGatewayLogger(name);
    }

    public static AppGatewayLogger getInstance(String name) {
        return getLogger(name);
    }

    public static void setDebugMode(boolean debugMode) {
        DEBUGMODE.set(debugMode);
    }

    /**
     * Sends the standard error stream to logs/error.log under the given home.
     */
    public static void redirectSystemStreams(String homePath) throws IOException {
        File logsDir = new File(homePath, "logs");
        logsDir.mkdirs();
        System.setErr(new PrintStream(new FileOutputStream(new File(logsDir, "error.log"), true), true));
    }

    public boolean isDebugEnabled() {
        return DEBUGMODE.get();
    }

    public void log(Level level, String message) {
        logger.log(level, message);
    }

    public void log(Level level, String message, Throwable throwable) {
        logger.log(level, message, throwable);
    }

    /**
     * The parts are joined with a space.
     */
    public void info(Object... message) {
        logger.log(Level.INFO, join(message));
    }

    public void debug(Object... message) {
        if (isDebugEnabled()) {
            logger.log(Level.INFO, "[DEBUG] " + join(message));
        }
    }

    public void exception(Throwable throwable) {
        exception(throwable, String.valueOf(throwable));
    }

    public void exception(Throwable throwable, String message) {
        StringBuilder builder = new StringBuilder(String.valueOf(message)).append('\n');
        if (isDebugEnabled()) {
            appendFullStackTrace(throwable.getStackTrace(), builder);
        } else {
            appendNStackTrace(throwable.getStackTrace(), builder, Integer.getInteger("ag.logger.exception.trace.lines", 3));
        }
        logger.log(Level.SEVERE, builder.toString());
    }

    public void appendFullStackTrace(StackTraceElement[] trace, StringBuilder builder) {
        appendNStackTrace(trace, builder, trace.length);
    }

    public void appendNStackTrace(StackTraceElement[] trace, StringBuilder builder, int lines) {
        for (int i = 0; i < Math.min(lines, trace.length); i++) {
            builder.append("\tat ").append(trace[i]).append('\n');
        }
    }

    private static String join(Object[] message) {
        return Arrays.stream(message).map(String::valueOf).collect(Collectors.joining(" "));
    }
}
