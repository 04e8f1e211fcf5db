package com.adventnet.passtrix.spi.esxi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskexecutor.TaskRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.vsphere.VSphereStandIn;

/**
 * ESXi/vSphere tasks over the vSphere API (yavijava) against the vSphere stand-in: the local account root
 * (EsxOld#1) gets a new password, and the host is discovered. A wrong password comes back as the host's login fault,
 * which yavijava maps only with java.lang opened to it (surefire's argLine, as in the server's run line).
 */
class EsxiPasswordTasksTest {
    private VSphereStandIn host;
    private int port;

    @BeforeEach
    void start() throws Exception {
        host = new VSphereStandIn("root", "EsxOld#1");
        port = host.start(0);
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    private int verify(String password) throws Exception {
        return TaskRun.run("PasswordVerifyEsxi", new JSONObject().put("protocol", "api").put("url", "https://127.0.0.1:" + port + "/sdk")
                .put("loginName", "root").put("password", password)).getInt("syncStatus");
    }

    @Test
    void resetThenVerify() throws Exception {
        JSONObject reset = TaskRun.run("PasswordResetEsxi", new JSONObject().put("protocol", "api").put("url", "https://127.0.0.1:" + port + "/sdk")
                .put("userName", "root").put("password", "EsxOld#1").put("accountName", "root").put("accountPassword", "EsxNew#2"));
        assertTrue(reset.getBoolean("isResetDone"), reset.optString("EXCEPTION_NAME"));
        assertEquals(1, verify("EsxNew#2"));
        assertEquals(2, verify("EsxOld#1"));
        JSONObject wrongOld = TaskRun.run("PasswordResetEsxi", new JSONObject().put("protocol", "api").put("url", "https://127.0.0.1:" + port + "/sdk")
                .put("userName", "root").put("password", "EsxOld#1").put("accountName", "root").put("accountPassword", "EsxNew#3"));
        assertTrue(wrongOld.getBoolean("isErrorOrException"));
        assertEquals("Cannot complete login due to an incorrect user name or password.", wrongOld.getString("EXCEPTION_NAME"));
        assertEquals(1, verify("EsxNew#2"));
    }

    @Test
    void discoversTheHost() throws Exception {
        JSONObject profile = new JSONObject().put("port", String.valueOf(port)).put("username", "root").put("password", "EsxOld#1").put("profileId", "4");
        JSONObject result = TaskRun.run("VMWareResourceDiscovery", new JSONObject().put("hostName", "127.0.0.1").put("discoveryProfiles", new JSONArray().put(profile)));
        JSONObject data = result.getJSONObject("resultData");
        assertTrue(data.getBoolean("status"));
        assertEquals("VMware VirtualCenter", data.getString("osType"));
        assertEquals("VMware vCenter Server", data.getString("desc"));
    }
}
