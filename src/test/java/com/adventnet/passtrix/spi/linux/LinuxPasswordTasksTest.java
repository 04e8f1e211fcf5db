package com.adventnet.passtrix.spi.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskexecutor.TaskRun;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Linux password reset and verify tasks against the local sshd/telnetd: agadmin (AdminPass1, sudo) resets
 * the password of agreset (OldPass#1).
 */
class LinuxPasswordTasksTest {
    private static final String OLD = "OldPass#1";
    private static final String NEW = "NewPass#2";

    private static JSONObject cli(String user, String password, boolean telnet) {
        return new JSONObject().put("isTelnet", telnet).put("remoteHost", "127.0.0.1").put("port", telnet ? 23 : 22)
                .put("userName", user).put("password", password).put("prompts", "$").put("loginTimeOut", 10000).put("syncMode", "600");
    }

    private static JSONObject reset(String adminPassword, String oldPassword, String newPassword) throws Exception {
        JSONObject input = new JSONObject().put("cliSession", cli("agadmin", adminPassword, false)).put("accUserName", "agreset")
                .put("nPassword", adminPassword).put("oldPassword", oldPassword).put("newPassword", newPassword).put("userprompt", "$")
                .put("rootUserPrompt", "#").put("uName", "root").put("nLoginName", "agadmin").put("resType", "Linux");
        return TaskRun.run("PasswordResetLinux", input);
    }

    private static int verify(String password, boolean telnet) throws Exception {
        JSONObject input = new JSONObject().put("cliSession", cli("agreset", password, telnet)).put("userName", "agreset");
        return TaskRun.run("PasswordVerifyLinux", input).getInt("syncStatus");
    }

    @Test
    void resetThenVerifyOverSshAndTelnet() throws Exception {
        assertEquals(1, verify(OLD, false));
        JSONObject result = reset("AdminPass1", OLD, NEW);
        try {
            assertTrue(result.getBoolean("isResetDone"), result.toString());
            assertEquals(1, verify(NEW, false));
            assertEquals(2, verify(OLD, false));
            assertEquals(1, verify(NEW, true));
            assertEquals(2, verify(OLD, true));
        } finally {
            assertTrue(reset("AdminPass1", NEW, OLD).getBoolean("isResetDone"));
        }
    }

    @Test
    void wrongAdminPasswordIsAFailureAndLeavesThePassword() throws Exception {
        JSONObject result = reset("NotTheAdminPass", OLD, NEW);
        assertFalse(result.getBoolean("isResetDone"));
        assertTrue(result.getBoolean("isErrorOrException"));
        assertEquals(1, verify(OLD, false));
    }
}
