package com.calvodex.appgateway.server.admin;

import com.calvodex.appgateway.server.resources.comparo.ModuleComparator;
import com.calvodex.appgateway.server.resources.interfaces.AppGatewayModule;
import com.calvodex.appgateway.shared.utils.AgServiceClassLoader;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.CommonUtils;
import com.calvodex.appgateway.shared.utils.inout.ConsoleOut;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ServiceLoader;

import org.json.JSONObject;

/**
 * Manages the application module lifecycle. The application is group of different
 * functional program object which are initialized, started, stopped,
 * and monitored by this class to execute appropriate actions.
 */
public class AgModules {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgModules.class.getName());
    /**
     * Filled once when the class loads; initModules sorts it and stopModules reverses it in place.
     */
    private static final ArrayList<AppGatewayModule> MODULES_LIST = new ArrayList<>();

    static {
        loadModulesFromSPI();
    }

    static JSONObject getModuleStats() {
        return null;
    }

    /**
     * Initialize all the modules loaded into the application. The modules get
     * sorted as per the module implementation. Each module has specific order
     * of its own to dictate initialization order.
     * @throws Exception if any module fails to load
     */
    static void initModules () throws Exception {
        // Sorting happens here, so start order follows load order only when initModules ran first.
        Collections.sort(MODULES_LIST, new ModuleComparator());
        LOGGER.info("Loading application gateway modules.");
        for (AppGatewayModule moduleObj : MODULES_LIST) {
            try {
                moduleObj.load();
                LOGGER.info(CommonUtils.formatString("{0} | Loaded", moduleObj.getModuleDisplayName()));
            } catch (Exception exception) {
                // The first load failure stops loading, and later modules are not loaded.
                throw new Exception(exception);
            }
        }
    }

    /**
     * Monitor module state that are currently active in the system. If a module
     * reports that it is not in working state, it gets restarted. This helps to
     * ensure that the modules are in working state and are going to be available
     * to perform their respective functionality.
     *
     */
    static void monitorModules () {
        try {
            // The stop signal is checked again for each module so a shutdown during the loop ends
            // it early.
            if (!AgControlPanel.stopSignalReceived()) {
                for (AppGatewayModule moduleObj : MODULES_LIST) {
                    if (AgControlPanel.stopSignalReceived()) {
                        return;
                    }
                    // A null result means the module skips monitoring; only an explicit false
                    // triggers a restart.
                    if (null != moduleObj.onMonitor() && !moduleObj.onMonitor()) {
                        ConsoleOut.println("Restarting the module "+ moduleObj.getModuleDisplayName());
                        moduleObj.restart();
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.exception(exception);
        }
    }

    /**
     * Start module by calling its start method in order. The required modules
     * get enabled and made available to perform its functionality.
     *
     * @throws Exception if any module fails to start
     */
    static void startModules () throws Exception {

        LOGGER.info("Starting application gateway modules.");
        for (AppGatewayModule moduleObj : MODULES_LIST) {
            try {
                LOGGER.info(CommonUtils.formatString("{0} | Starting", moduleObj.getModuleDisplayName()));
                moduleObj.start();
                LOGGER.info(CommonUtils.formatString("{0} | Started", moduleObj.getModuleDisplayName()));

            } catch (Exception exception) {
                LOGGER.info(CommonUtils.formatString("{0} | Failed to start", moduleObj.getModuleDisplayName()));
                // A start failure is rethrown, so later modules in the list do not start.
                throw new Exception(exception);
            }
        }
    }

    /**
     * Stops the modules in reverse order by calling their respective
     * implemented stop method. This appropriately disables the modules
     * and the further functionality of the modules.
     *
     * @throws Exception if any module fails to stop
     */
    static void stopModules () throws Exception {
        LOGGER.info("Stopping application gateway modules.");

        // Reversal changes the shared list, so a second call stops modules in the original order.
        Collections.reverse(MODULES_LIST);
        for (AppGatewayModule moduleObj : MODULES_LIST) {
            try {
                LOGGER.info(String.format("%s | Stopping", moduleObj.getModuleDisplayName()));
                moduleObj.stop();
                LOGGER.info(String.format("%s | Stopped", moduleObj.getModuleDisplayName()));
            } catch (Exception exception) {
                LOGGER.exception(exception, String.format("%s | Exception %s", moduleObj.getModuleDisplayName(), exception.getMessage()));
                // The first stop failure ends the loop, and remaining modules are not stopped.
                throw new Exception(exception);
            }
        }
    }

    /**
     * Load all the modules which implement the AppGatewayModule interface
     * through the service class loader.
     *
     */
    protected static void loadModulesFromSPI() {
        ServiceLoader<AppGatewayModule> loader = ServiceLoader.load(AppGatewayModule.class);
        Iterator<AppGatewayModule> iterator = AgServiceClassLoader.loadAll(AppGatewayModule.class);
        while (iterator.hasNext()) {
            MODULES_LIST.add(iterator.next());
        }
    }

}
