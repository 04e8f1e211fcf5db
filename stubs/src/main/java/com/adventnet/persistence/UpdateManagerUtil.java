package com.adventnet.persistence;

import com.adventnet.tools.update.installer.UpdateManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the patch tool's UpdateManagerUtil on the framework side: the context of the patch
 * run (server home, patch version, backup folder) taken from the Properties the tool hands to a
 * hook ("home", "patchversion", "context"), starting and stopping the framework's use of the
 * database, and small process and file helpers. The tool's progress window and its status records
 * are plain stand-ins (the log and the product stats).
 */
public class UpdateManagerUtil {
    private static final Logger LOGGER = Logger.getLogger(UpdateManagerUtil.class.getName());
    /** The patch tool's code for a failed revert that must stop the tool. */
    public static final int HALT = 5;
    private static Properties context = new Properties();
    private static int completedPercentage;

    public static void init(Properties props) {
        context = props;
        System.setProperty("server.home", getServerDir());
    }

    public static String getServerDir() {
        return new File(context.getProperty("home", System.getProperty("server.home", "."))).getAbsolutePath();
    }

    public static String getPatchVersion() {
        return context.getProperty("patchversion");
    }

    /**
     * The patch's backup folder, Patch/VERSION/CONTEXT/backup, relative to the server home: the
     * patch tool runs in the server home, so its callers read it as it is or under the server home.
     */
    public static String getBackUpDir() {
        return "Patch" + File.separator + getPatchVersion() + File.separator + context.getProperty("context") + File.separator + "backup";
    }

    public static void initializeDB() throws Exception {
        PersistenceInitializer.initializeDB(new File(getServerDir(), "conf").getPath());
    }

    /** Starts the framework for an install; true when the hook goes on with its work. */
    public static boolean initializeForInstall(Properties props) throws Exception {
        init(props);
        initializeDB();
        return true;
    }

    /** Starts the framework for a revert; true when the hook goes on with its work. */
    public static boolean initializeForRevert(Properties props) throws Exception {
        init(props);
        initializeDB();
        return true;
    }

    public static void stopDB() {
        PersistenceInitializer.stopDB();
    }

    public static int halt() {
        return HALT;
    }

    /** Records the migration status in the product stats. */
    public static void updateStatus(int status) {
        UpdateManager.setProductStats("MigrationStatus", String.valueOf(status));
    }

    /** Records that the revert's backup was used, in the product stats. */
    public static void addPPMBackupEntry() {
        UpdateManager.setProductStats("PPMBackupEntry", getPatchVersion());
    }

    public static void moveFolder(File src, File dest) throws IOException {
        Files.move(src.toPath(), dest.toPath());
    }

    /** Maps or unmaps a Windows share (net use); there is no such command elsewhere. */
    public static void executeNetUseCommand(String command) throws IOException, InterruptedException {
        if (!System.getProperty("os.name").startsWith("Windows")) {
            throw new IOException("net use needs Windows");
        }
        new ProcessBuilder("cmd", "/c", command).inheritIO().start().waitFor();
    }

    public static String encloseQuotes(String s) {
        return "\"" + s + "\"";
    }

    public static Process executeCommand(List<String> command, Properties env, File dir) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        for (Map.Entry<Object, Object> e : env.entrySet()) {
            pb.environment().put(e.getKey().toString(), e.getValue().toString());
        }
        return pb.start();
    }

    /** Logs the process's output; a line with one of errMsg's texts, and none of ignoreMsg's, sets errFlag. */
    public static void dump(Process process, Logger logger, List<String> errMsg, List<String> ignoreMsg, AtomicBoolean errFlag) throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                logger.info(line);
                boolean error = errMsg != null && errMsg.stream().anyMatch(line::contains);
                boolean ignored = ignoreMsg != null && ignoreMsg.stream().anyMatch(line::contains);
                if (error && !ignored) {
                    errFlag.set(true);
                }
            }
        }
    }

    public static int getCurrentCompletedPercentage() {
        return completedPercentage;
    }

    /** Stand-in for the progress window: the message goes to the log. */
    public static void showProgressMessage(String msg, String status, int percentage, Properties props) {
        completedPercentage = percentage;
        LOGGER.log(Level.INFO, "{0} [{1}] {2}%", new Object[] {msg, status, percentage});
    }
}
