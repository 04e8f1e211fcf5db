package com.adventnet.passtrix.spi.linux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskexecutor.TaskRun;

import org.json.JSONArray;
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

    /** Logs in to agadmin first, and from its shell to agreset (a landing server). */
    private static int verifyThroughLandingServer(String password) throws Exception {
        JSONObject admin = credentials("agadmin", "AdminPass1");
        JSONObject landing = new JSONObject().put("RESOURCECOUNT", 1).put("RESOURCEID1", 101)
                .put("credentialsJSONObject", new JSONObject().put("RESOURCEID1_ACCOUNTID1", admin));
        JSONObject sequence = new JSONObject().put("landingServerSequence", new JSONArray().put(landing))
                .put("targetCredentialObject", credentials("agreset", password));
        JSONObject cli = cli("agreset", password, false).put("isResourceAssociatedForLandingServer", true).put("credentialsSequenceJSON", sequence);
        return TaskRun.run("PasswordVerifyLinux", new JSONObject().put("cliSession", cli).put("userName", "agreset")).getInt("syncStatus");
    }

    private static JSONObject credentials(String user, String password) {
        return new JSONObject().put("credList", new JSONArray().put(new JSONObject().put("protocol", "SSH").put("hostName", "127.0.0.1")
                .put("loginName", user).put("password", password).put("port", "22").put("prompts", new JSONArray().put("$"))));
    }

    @Test
    void resetThenVerifyOverSshAndTelnet() throws Exception {
        assertEquals(1, verify(OLD, false));
        JSONObject result = reset("AdminPass1", OLD, NEW);
        try {
            assertTrue(result.getBoolean("isResetDone"), result.optString("EXCEPTION_NAME"));
            assertEquals(1, verify(NEW, false));
            assertEquals(2, verify(OLD, false));
            assertEquals(1, verify(NEW, true));
            assertEquals(2, verify(OLD, true));
            assertEquals(1, verifyThroughLandingServer(NEW));
            assertEquals(2, verifyThroughLandingServer(OLD));
        } finally {
            assertTrue(reset("AdminPass1", NEW, OLD).getBoolean("isResetDone"));
        }
    }

    @Test
    void resourceDiscoveryTriesProfilesUntilOneLogsIn() throws Exception {
        JSONArray profiles = new JSONArray()
                .put(new JSONObject().put("profileId", 1).put("userName", "agreset").put("password", "not-it").put("port", 22))
                .put(new JSONObject().put("profileId", 2).put("userName", "agreset").put("password", OLD).put("port", 22));
        JSONObject result = TaskRun.run("ResourceDiscoveryLinux", new JSONObject().put("hostName", "127.0.0.1").put("discoveryProfiles", profiles)
                .put("linuxDiscoverySshCommandArray", new JSONArray().put("uname -s")));
        assertTrue(result.getBoolean("status"));
        assertEquals("Linux", result.getString("osType"));
        assertEquals(2, result.getInt("profileId"));
        assertTrue(result.getString("reason").startsWith("Authentication failed"));
    }

    @Test
    void accountDiscoveryThroughSudo() throws Exception {
        JSONObject discovery = new JSONObject().put("cliSession", cli("agadmin", "AdminPass1", false)).put("isMac", false).put("syncMode", "600")
                .put("username", "agadmin").put("nLoginName", "agadmin").put("suMode", false).put("removeEnter", false)
                .put("command1", "sudo sh -c 'echo STARTOF''USERACCOUNT; cut -d: -f1 /etc/passwd; echo ENDOF''USERACCOUNT'")
                .put("command2", "AdminPass1").put("promptString", new JSONArray().put("$"));
        JSONObject result = TaskRun.run("AccountDiscoveryLinux", new JSONObject().put("enumurateUsersJson", discovery).put("separator", "\\r?\\n"));
        assertTrue(result.getBoolean("workStatus"));
        JSONArray accounts = result.getJSONArray("accountList");
        assertTrue(accounts.toList().containsAll(java.util.List.of("root", "agadmin", "agreset")), accounts.toString());
    }

    @Test
    void wrongAdminPasswordIsAFailureAndLeavesThePassword() throws Exception {
        JSONObject result = reset("NotTheAdminPass", OLD, NEW);
        assertFalse(result.getBoolean("isResetDone"));
        assertTrue(result.getBoolean("isErrorOrException"));
        assertEquals(1, verify(OLD, false));
    }
}
