package com.adventnet.passtrix.spi.cisco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskexecutor.TaskRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Network device tasks (Cisco, HP ProCurve, ...): the reset runs the BeanShell script sent with the task,
 * which drives the device CLI through SshCliInstance; here the "device" is the local sshd account agreset
 * (OldPass#1). The verify logs in with the non-Linux SSH options built from the credentials list.
 */
class DeviceScriptPasswordTasksTest {
    private static final String SCRIPT = "import com.adventnet.passtrix.utils.ssh.SshCliInstance;\n"
            + "RESULT = \"\";\n"
            + "ISRESETDONE = \"FALSE\";\n"
            + "cli = new SshCliInstance().build(resetMap.getJSONObject(\"cliSession\"));\n"
            + "try {\n"
            + "  RESULT = cli.excuteCliCommand(new String[] {\"word:\", \"word:\", \"word:\", \"$\"},\n"
            + "      new String[] {\"passwd\", resetMap.getString(\"oldPassword\"), changepassword, changepassword},\n"
            + "      new String[] {\"passwd\", \"*\", \"*\", \"*\"}, new int[] {5, 5, 5, 5}, false, Boolean.FALSE);\n"
            + "  ISRESETDONE = \"SUCCESS\".equals(RESULT) ? \"TRUE\" : \"FALSE\";\n"
            + "} finally {\n"
            + "  cli.close();\n"
            + "}\n";

    private static JSONObject reset(String oldPassword, String newPassword) throws Exception {
        JSONObject cli = new JSONObject().put("isTelnet", false).put("remoteHost", "127.0.0.1").put("port", 22).put("userName", "agreset")
                .put("password", oldPassword).put("prompts", "$").put("loginTimeOut", 10000);
        JSONObject resetMap = new JSONObject().put("cliSession", cli).put("oldPassword", oldPassword);
        return TaskRun.run("CisoPasswordReset", new JSONObject().put("resourceId", 11).put("accountId", 12).put("newPassword", newPassword)
                .put("bshCode", SCRIPT).put("osType", "Cisco IOS").put("resetMap", resetMap));
    }

    private static int verify(String password) throws Exception {
        JSONObject credential = new JSONObject().put("protocol", "SSH").put("hostName", "127.0.0.1").put("loginName", "agreset")
                .put("password", password).put("port", "22").put("prompts", new JSONArray().put("$"));
        JSONObject cli = new JSONObject().put("isNonLinux", true).put("isTelnet", false).put("remoteHost", "127.0.0.1").put("userSyncMode", "100")
                .put("userName", "agreset").put("loginTimeOut", "10000").put("pkiCredentialsObject", new JSONObject().put("credList", new JSONArray().put(credential)));
        return TaskRun.run("HPprocurvePasswordVerify", new JSONObject().put("cliSession", cli).put("userName", "agreset")).getInt("syncStatus");
    }

    @Test
    void scriptResetsAndNonLinuxLoginVerifies() throws Exception {
        JSONObject result = reset("OldPass#1", "DevNew#2x");
        assertTrue(result.getBoolean("isResetDone"), result.optString("EXCEPTION_NAME"));
        try {
            assertEquals(1, verify("DevNew#2x"));
            assertEquals(2, verify("OldPass#1"));
            JSONObject wrongOld = reset("OldPass#1", "DevNew#3x");
            assertFalse(wrongOld.getBoolean("isResetDone"));
            assertTrue(wrongOld.getBoolean("isErrorOrException"));
        } finally {
            reset("DevNew#2x", "OldPass#1");
        }
    }
}
