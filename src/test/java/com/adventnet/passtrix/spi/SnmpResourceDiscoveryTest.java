package com.adventnet.passtrix.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskexecutor.TaskRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * SNMP resource discovery against the local snmpd (udp 127.0.0.1:161, community public, sysName agsnmp-host).
 */
class SnmpResourceDiscoveryTest {

    private static JSONObject discover(int version, String community) throws Exception {
        JSONObject profile = new JSONObject().put("port", 161).put("version", version).put("timeOut", 2)
                .put("readCommunity", community).put("writeCommunity", "").put("profileId", 7);
        return TaskRun.run("SnmpResourceDiscovery", new JSONObject().put("hostName", "127.0.0.1").put("discoveryProfiles", new JSONArray().put(profile)));
    }

    @Test
    void discoversTheAgentOverV1AndV2c() throws Exception {
        for (int version : new int[] {1, 2}) {
            JSONObject result = discover(version, "public");
            assertFalse(result.getBoolean("isErrorOrException"));
            JSONObject data = result.getJSONObject("resultData");
            assertTrue(data.getBoolean("status"));
            assertEquals("agsnmp-host", data.getString("desc"));
            assertEquals("1.3.6.1.4.1.8072.3.2.10", data.getString("oId"));
            assertTrue(data.getString("resourceInfo").startsWith("Linux"), data.toString());
            assertEquals(7, data.getLong("profileId"));
        }
    }

    @Test
    void discoversTheAgentOverV3WithAuthAndPrivacy() throws Exception {
        JSONObject profile = new JSONObject().put("port", 161).put("version", 3).put("timeOut", 2).put("contextName", "")
                .put("userName", "agsnmpv3").put("authProtocol", 2).put("authPassword", "AgAuthPass1").put("privProtocol", 2)
                .put("privPassword", "AgPrivPass1").put("securityLevel", "3").put("password", "").put("driverName", "").put("url", "").put("dbUsername", "");
        JSONObject result = TaskRun.run("SnmpResourceDiscovery", new JSONObject().put("hostName", "127.0.0.1").put("discoveryProfiles", new JSONArray().put(profile)));
        assertEquals("agsnmp-host", result.getJSONObject("resultData").getString("desc"));
    }

    @Test
    void wrongCommunityFindsNothing() throws Exception {
        JSONObject result = discover(2, "not-the-community");
        assertFalse(result.getBoolean("isErrorOrException"));
        assertTrue(result.getJSONObject("resultData").isEmpty());
    }
}
