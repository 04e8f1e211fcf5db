package com.adventnet.passtrix.spi.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskexecutor.TaskRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Windows local account tasks go through the Windows-side native helper; where it can't be loaded (any
 * non-Windows host) each task comes back with the failure result and the helper's error.
 */
class WindowsPasswordTasksTest {
    private static final JSONObject TASK = new JSONObject().put("dnsName", "127.0.0.1").put("userName", "Administrator").put("userPass", "AdminPass1")
            .put("accountName", "svc-backup").put("password", "OldPass#1").put("newPassword", "NewPass#2").put("taskNames", new JSONArray().put("Nightly"));

    @Test
    void resetAndVerifyReportTheUnavailableHelper() throws Exception {
        JSONObject reset = TaskRun.run("WindowsPasswordReset", new JSONObject(TASK.toString()));
        assertFalse(reset.getBoolean("isResetDone"));
        assertTrue(reset.getBoolean("isErrorOrException"));
        assertTrue(reset.getString("EXCEPTION_NAME").startsWith("Windows helper unavailable"), reset.getString("EXCEPTION_NAME"));
        assertEquals(3, TaskRun.run("WindowsPasswordVerify", new JSONObject(TASK.toString())).getInt("syncStatus"));
    }
}
