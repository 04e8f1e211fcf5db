package com.calvodex.appgateway.server.admin;

import com.calvodex.appgateway.server.resources.interfaces.AppGatewayServerLifeCycleHook;
import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;
import com.calvodex.appgateway.shared.utils.AgServiceClassLoader;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * AgLifeCycleHook facilitates the integration of user-defined hooks with default code
 * on various lifecycle operations of the application. The lifecycle events include
 * installation, startup, and shutdown.
 */
class AgLifeCycleHook {

    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgLifeCycleHook.class.getName());
    /**
     * Filled once when the class loads; hooks run in the order the service loader returns them.
     */
    static ArrayList<AppGatewayServerLifeCycleHook> hookImplObject = new ArrayList<>();

    static {
        Iterator<AppGatewayServerLifeCycleHook> implIter = AgServiceClassLoader.loadAll(AppGatewayServerLifeCycleHook.class);
        while (implIter.hasNext()) {
            hookImplObject.add(implIter.next());
        }
    }

    // after successful start of the application
    public static void afterApplicationStart() {
        // Each hook runs in its own try block so one failing hook is logged and does not stop the
        // rest.
        hookImplObject.forEach((hookObj) -> {
            try {
                hookObj.afterApplicationStart();
            } catch (Exception exception) {
                LOGGER.exception(exception);
            }
        });
    }

    // before starting the application
    public static void beforeApplicationStart() {
        hookImplObject.forEach((hookObj) -> {
            try {
                hookObj.beforeApplicationStart();
            } catch (Exception exception) {
                LOGGER.exception(exception);
            }
        });
    }

    // periodic checks run by each hook
    public static void doPeriodicChecks() {
        hookImplObject.forEach((hookObj) -> {
            try {
                hookObj.doPeriodicChecks();
            } catch (Exception exception) {
                LOGGER.exception(exception);
            }
        });
    }

    // on closing the application
    public static void onApplicationClose() {
        hookImplObject.forEach((hookObj) -> {
            try {
                hookObj.onApplicationClose();
            } catch (Exception exception) {
                LOGGER.exception(exception);
            }
        });
    }

    // on installation of the application
    public static void onInstall(AGServerDetails installProps) {
        // Install hook failures are only logged, so the install goes on even when a hook throws.
        hookImplObject.forEach((hookObj) -> {
            try {
                hookObj.onInstall(installProps);
            } catch (Exception exception) {
                LOGGER.exception(exception);
            }
        });
    }
}
