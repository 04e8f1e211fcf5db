package com.adventnet.passtrix.spi.customCli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskexecutor.TaskRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Custom CLI tasks (commands and prompts given by the task) against the local sshd: agreset (OldPass#1)
 * changes its own password with passwd.
 */
class CustomCliPasswordTasksTest {

    private static JSONObject session(String password) {
        return new JSONObject().put("isTelnet", false).put("remoteHost", "127.0.0.1").put("port", 22).put("userName", "agreset")
                .put("password", password).put("prompts", "$").put("loginTimeOut", 10000);
    }

    private static JSONObject step(String prompt, String command) {
        return new JSONObject().put("prompt", prompt).put("command", command).put("rawCommand", command.startsWith("passwd") ? command : "*****").put("timeOut", 5);
    }

    private static JSONObject reset(String oldPassword, String newPassword) throws Exception {
        JSONArray commands = new JSONArray().put(step("word:", "passwd")).put(step("word:", oldPassword)).put(step("word:", newPassword)).put(step("$", newPassword));
        return TaskRun.run("PasswordResetCustomCli", new JSONObject().put("execCliSession", session(oldPassword)).put("removeEnter", false)
                .put("sshCommandSet", new JSONObject().put("commandSet", commands)));
    }

    private static int verify(String password) throws Exception {
        return TaskRun.run("PasswordVerifyCustomCli", new JSONObject().put("connCliSession", session(password))).getInt("syncStatus");
    }

    @Test
    void resetThenVerify() throws Exception {
        assertTrue(reset("OldPass#1", "CliNew#2x").getBoolean("resetStatus"));
        try {
            assertEquals(1, verify("CliNew#2x"));
            assertEquals(2, verify("OldPass#1"));
            JSONObject wrongOld = reset("OldPass#1", "CliNew#3x");
            assertFalse(wrongOld.getBoolean("resetStatus"));
            assertTrue(wrongOld.getBoolean("isErrorOrException"));
        } finally {
            reset("CliNew#2x", "OldPass#1");
        }
        assertEquals(1, verify("OldPass#1"));
    }
}
