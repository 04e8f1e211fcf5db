package com.calvodex.appgateway.server.admin;

import com.calvodex.appgateway.server.components.core.engine.AgTaskData;
import com.calvodex.appgateway.shared.utils.CommonUtils;
import com.calvodex.appgateway.shared.utils.inout.ConsoleOut;
import com.calvodex.appgateway.shared.utils.inout.FileUtils;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AppGatewayStarter is the entry point for the application gateway server to start.
 * When an install configuration file is present, the server gets configured from it
 * instead of being started.
 */
public class AppGatewayStarter extends AgControlPanel {

    /**
     * Set true when launched from the installer UI; then main skips the wait and install check,
     * and AgInstaller uses the UI values.
     */
    public static boolean fromInstallerUI = false;

    static {
        System.setProperty("ag.threadpool.name.prefix", "AgServer");
    }

    /**
     * Java class entry point. This is the first call that gets executed moving
     * forward. it triggers the required system configuration on its side before
     * actually initiating the program execution.
     *
     * @param args passed to the java class
     * @throws Exception if any start module fails to execute
     */
    public static void main(String[] args) throws Exception {
        if (!fromInstallerUI) {
            // Waits 5 seconds before checking for an install file on a normal start.
            Thread.sleep(5000);
            if (checkAndCallInstaller()) {
                return;
            }
        }
        Thread.currentThread().setName("Application Gateway Server: main-thread " + Thread.currentThread().getName());
        // Task maps are created before the server starts so modules find them in place.
        AgTaskData.isTaskDataSet = new ConcurrentHashMap<>();
        AgTaskData.taskInputJson = new ConcurrentHashMap<>();
        startServer();
        startMonitorThread();
    }

    private static boolean checkAndCallInstaller() throws Exception {
        // The install file sits in conf beside the running file's parent path.
        File installFile = new File(CommonUtils.getCurrentFileParentPath.get() + File.separator + "conf" + File.separator + "applicationgateway.config");
        if (FileUtils.isFileAccessAllowed(System.getProperty("app.home"), CommonUtils.getCurrentFileParentPath.get(), true, false) && installFile.exists()) {
            // The whole file content is passed as the configuration string and the install runs in
            // the constructor.
            AgInstaller.getInstance(FileUtils.nio.fileReader(installFile));
            // The file is deleted only after a successful install, so a failed install keeps it
            // for the next start.
            installFile.delete();
            ConsoleOut.println("Successfully configured and start the server !!!.");
            LOGGER.info("Successfully configured and start the server !!!.");
            // After an install this run ends without starting the server.
            return true;
        }
        return false;
    }
}
