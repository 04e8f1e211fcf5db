/*
 * Runs password checks and changes through a plugin class named by "implClass", loaded by
 * reflection and cast to RemotePasswordReset. The "resetProperties" object is flattened into
 * Properties and passed to the plugin. Verification checks isDeviceAvailable before
 * verifyRemotePassword, and a change stores the plugin's error text in a static field afterwards.
 */
package com.adventnet.passtrix.actions;

import com.adventnet.passtrix.api.RemotePasswordReset;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PluginPasswordActions {

    private static final Logger LOGGER = Logger.getLogger(PluginPasswordActions.class.getName());
    private final JSONObject pluginActionData;
    /**
     * Static, so it is shared by every instance and thread; it holds the message from the most
     * recent change call only, because verification never sets it.
     */
    public static String errorMesaage = "";

    public PluginPasswordActions(org.json.JSONObject pluginActionData) {
        this.pluginActionData = pluginActionData;
    }

    public int isSync() throws Exception {
        return verifyIsSync(pluginActionData);
    }

    public boolean changePassword() throws Exception {
        return changeRemotePassword(pluginActionData);
    }
    
    /**
     * A class that cannot be created throws here, while verifyIsSync returns 2 in that case; a
     * non-string "implClass" fails the cast.
     */
    private boolean changeRemotePassword(JSONObject data) throws Exception {
        boolean isResetDone = false;
        String implClass = (String) data.get("implClass");
        RemotePasswordReset resetHandler = getResetHandlerInstance(implClass);
        if (resetHandler == null) {
            LOGGER.log(Level.INFO, "Class Not Found");
            throw new RuntimeException("Plugin Class Not Found");
        }
        JSONObject jsonData = data.getJSONObject("resetProperties");
        Properties prop = toProperties(jsonData);
        isResetDone = resetHandler.changeRemotePassword(prop);
        errorMesaage = resetHandler.getErrorMessage();
        return isResetDone;
    }

    /**
     * Returns 1 when the plugin confirms the password and 2 when it does not or cannot be created;
     * an unavailable device throws instead.
     */
    private static int verifyIsSync(JSONObject data) throws Exception {
        int syncStatus = 2;
        String implClass = (String) data.get("implClass");
        RemotePasswordReset resetHandler = getResetHandlerInstance(implClass);
        if (resetHandler == null) {
            LOGGER.log(Level.INFO, "Class Not Found");
            return syncStatus;
        }
        JSONObject jsonData = data.getJSONObject("resetProperties");
        Properties prop = toProperties(jsonData);
        boolean isDeviceAvailable = resetHandler.isDeviceAvailable(prop);
        if (isDeviceAvailable) {
            boolean isSync = resetHandler.verifyRemotePassword(prop);
            syncStatus = isSync ? 1 : 2;

            return syncStatus;
        } else {
            LOGGER.log(Level.INFO, "Plugin Device Not Available!!");
            throw new RuntimeException("Verification Failed,DeviceNotAvailable");
        }
    }

    /**
     * Any failure, including a loaded class that is not a RemotePasswordReset, is logged and
     * turned into null.
     */
    public static RemotePasswordReset getResetHandlerInstance(String implClass) {
        RemotePasswordReset resetHandler = null;
        try {
              resetHandler = (RemotePasswordReset) createInstance(implClass);
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, exception.getMessage() + exception);
        }
        return resetHandler;
    }

    /**
     * Loads through the thread's context class loader and needs an accessible no-argument
     * constructor; the cause is dropped, and the message has no space, for example "Error In
     * Creating Classa.B".
     */
    public static Object createInstance(String className) {
        Class pluginClass = null;
        java.lang.Object instance = null;
        try {
            Thread currentThread = Thread.currentThread();
            ClassLoader loader = currentThread.getContextClassLoader();
            pluginClass = loader.loadClass(className);
            instance = pluginClass.newInstance();
            return instance;
        } catch (Exception exception) {
            throw new RuntimeException("Error In Creating Class" + className);
        }
    }

    /**
     * Skips the RESOURCEDETAILS key and stores every other value as text; for example,
     * {"host":"h","port":22,"RESOURCEDETAILS":{}} gives host=h and port=22.
     */
    private static Properties toProperties(JSONObject data) {
        Properties properties = new Properties();
        for (String key : data.keySet()) {
            Object value = data.get(key);
            if (!key.equals("RESOURCEDETAILS")) {
                if (value instanceof JSONObject) {
                    properties.setProperty(key, String.valueOf(value));
                } else {
                    properties.setProperty(key, value.toString());

                }
            }

        }
        return properties;
    }

}
