package com.calvodex.appgateway.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The started server runs the Linux password tasks the primary server sends against the local sshd:
 * agadmin (AdminPass1, sudo) resets agreset (OldPass#1), and the verify task reports the new password in sync
 * and the old one not. A domain JIT task, which runs only in the high-priority bucket, comes back with its result
 * (here the failure of its native connector, which this host lacks).
 */
class AppGatewayPasswordTasksTest {
    private static final String OLD = "OldPass#1";
    private static final String NEW = "NewPass#2";

    private static JSONObject cli(String user, String password) {
        return new JSONObject().put("isTelnet", false).put("remoteHost", "127.0.0.1").put("port", 22).put("userName", user)
                .put("password", password).put("prompts", "$").put("loginTimeOut", 10000).put("syncMode", "600");
    }

    private static JSONObject run(AgServerHome home, String taskType, JSONObject input, boolean highPriority) throws Exception {
        long taskId = home.primary.addTask(taskType, input, highPriority);
        long until = System.currentTimeMillis() + 60000;
        JSONObject task = home.primary.task(taskId);
        while (!task.has("result") && System.currentTimeMillis() < until) {
            Thread.sleep(300);
            task = home.primary.task(taskId);
        }
        assertTrue(task.has("result"), "result posted\n" + home.read("server.log"));
        return task.getJSONObject("result").getJSONObject("resultData").getJSONObject(taskType);
    }

    private static JSONObject reset(AgServerHome home, String adminPassword, String oldPassword, String newPassword) throws Exception {
        return run(home, "PasswordResetLinux", new JSONObject().put("cliSession", cli("agadmin", adminPassword)).put("accUserName", "agreset")
                .put("nPassword", adminPassword).put("oldPassword", oldPassword).put("newPassword", newPassword).put("userprompt", "$")
                .put("rootUserPrompt", "#").put("uName", "root").put("nLoginName", "agadmin").put("resType", "Linux"), false);
    }

    private static int verify(AgServerHome home, String password) throws Exception {
        return run(home, "PasswordVerifyLinux", new JSONObject().put("cliSession", cli("agreset", password)).put("userName", "agreset"), false)
                .getInt("syncStatus");
    }

    @Test
    void resetThenVerifyThroughTheServer() throws Exception {
        try (AgServerHome home = new AgServerHome()) {
            Process install = home.start(AppGatewayStarter.class.getName(), home.home.resolve("install.log").toFile(), Collections.emptyMap());
            assertTrue(AgServerHome.waitFor(install, 60) && install.exitValue() == 0, home.read("install.log"));
            Process server = home.start(AppGatewayStarter.class.getName(), home.home.resolve("server.log").toFile(), Collections.emptyMap());
            try {
                JSONObject jit = run(home, "DomainJITTask", new JSONObject().put("operationName", "group-listAllUserGroups")
                        .put("data", new JSONObject().put("existingGroup", "Admins")), true);
                assertFalse(jit.getBoolean("isJitAccessDone"));
                assertTrue(jit.getBoolean("isErrorOrException"), jit.toString());
                JSONObject wrongAdmin = reset(home, "NotTheAdminPass", OLD, NEW);
                assertFalse(wrongAdmin.getBoolean("isResetDone"));
                assertTrue(wrongAdmin.getBoolean("isErrorOrException"), wrongAdmin.toString());
                JSONObject done = reset(home, "AdminPass1", OLD, NEW);
                try {
                    assertTrue(done.getBoolean("isResetDone"), done.toString());
                    assertEquals(1, verify(home, NEW));
                    assertEquals(2, verify(home, OLD));
                } finally {
                    assertTrue(reset(home, "AdminPass1", NEW, OLD).getBoolean("isResetDone"));
                }
            } finally {
                server.destroy();
                AgServerHome.waitFor(server, 60);
            }
        }
    }
}
