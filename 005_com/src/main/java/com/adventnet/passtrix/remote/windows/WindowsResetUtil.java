package com.adventnet.passtrix.remote.windows;

import com.adventnet.passtrix.CppCsharpConnect;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Password verify and reset of local Windows accounts through the Windows-side native helpers
 * ({@link ADNativeUtils}, {@link CppCsharpConnect}). Keys: dnsName, userName/userPass (the account used
 * to log in to the host), accountName, password (current), newPassword; resetUserName and satimeout for
 * service accounts, taskNames for scheduled tasks. A helper that fails or cannot be loaded gives the
 * failure result with its message.
 */
public class WindowsResetUtil {
    private static final Logger LOGGER = Logger.getLogger(WindowsResetUtil.class.getName());

    private WindowsResetUtil() {
    }

    public static JSONObject verifyIsSync(JSONObject verifyData) {
        JSONObject result = new JSONObject();
        String status = call(() -> ADNativeUtils.isPasswordSync(verifyData.getString("dnsName"), verifyData.getString("accountName"), verifyData.getString("password")));
        result.put("isPasswordSync", "SUCCESS".equals(status));
        result.put("errorMessage", "SUCCESS".equals(status) ? "" : status);
        return result;
    }

    public static JSONObject changeRemotePassword(JSONObject resetData) {
        String status = call(() -> CppCsharpConnect.changeLocalPassword(resetData.getString("dnsName"), resetData.getString("userName"),
                resetData.getString("userPass"), resetData.getString("accountName"), resetData.getString("newPassword")));
        return done("SUCCESS".equals(status), status);
    }

    public static JSONObject resetLocalServiceAccount(JSONObject resetData) {
        String dnsName = resetData.getString("dnsName");
        String status = call(() -> CppCsharpConnect.serviceAccountReset(dnsName, resetData.getString("userName"), resetData.getString("userPass"),
                resetData.getString("newPassword"), true, resetData.getString("accountName"), String.valueOf(resetData.optInt("satimeout", 60)),
                resetData.optString("resetUserName", resetData.getString("accountName")), dnsName, dnsName));
        return done(status != null && status.contains("SUCCESS"), status);
    }

    public static JSONObject resetLocalSchTasks(JSONObject resetData) {
        JSONArray failed = new JSONArray();
        String error = "";
        for (Object taskName : resetData.getJSONArray("taskNames")) {
            String status = call(() -> CppCsharpConnect.resetPwdSchTask(resetData.getString("dnsName"), resetData.getString("userName"), true,
                    resetData.getString("userPass"), (String) taskName, resetData.getString("newPassword")) ? "SUCCESS" : "FAILURE");
            if (!"SUCCESS".equals(status)) {
                failed.put(taskName);
                error = status;
            }
        }
        return done(failed.isEmpty(), error).put("failedTasks", failed);
    }

    private static JSONObject done(boolean isResetDone, String status) {
        JSONObject result = new JSONObject();
        result.put("isResetDone", isResetDone);
        result.put("errorMessage", isResetDone ? "" : String.valueOf(status));
        return result;
    }

    private interface NativeCall {
        String run();
    }

    private static String call(NativeCall nativeCall) {
        try {
            return nativeCall.run();
        } catch (Exception | LinkageError error) {
            LOGGER.log(Level.INFO, "Windows helper call failed: {0}", error.toString());
            return "Windows helper unavailable: " + error;
        }
    }
}
