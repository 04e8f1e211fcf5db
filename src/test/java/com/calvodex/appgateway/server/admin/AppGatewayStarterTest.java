package com.calvodex.appgateway.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The installed server starts, connects both sockets to the primary server, runs the task it
 * is given through its executor, reports the task's states, posts the executor's result and stops
 * through its shutdown hook.
 */
class AppGatewayStarterTest {

    @Test
    void serverRunsATaskFromThePrimaryServer() throws Exception {
        try (AgServerHome home = new AgServerHome()) {
            Process install = home.start(AppGatewayStarter.class.getName(), home.home.resolve("install.log").toFile(), Collections.emptyMap());
            assertTrue(AgServerHome.waitFor(install, 60) && install.exitValue() == 0, home.read("install.log"));

            File log = home.home.resolve("server.log").toFile();
            Process server = home.start(AppGatewayStarter.class.getName(), log, Collections.emptyMap());
            try {
                long until = System.currentTimeMillis() + 60000;
                while (!home.primary.isGatewayConnected() && System.currentTimeMillis() < until) {
                    Thread.sleep(500);
                }
                assertTrue(home.primary.isGatewayConnected(), "both sockets connected\n" + home.read("server.log"));

                // an LDAP verify against a port where no server answers: the executor reports the failure
                JSONObject input = new JSONObject().put("ldapURL", "ldap://127.0.0.1:1").put("userDn", "uid=alice,dc=example,dc=org")
                        .put("userPass", "secret").put("connection", "");
                long taskId = home.primary.addTask("PasswordVerifyLdap", input);
                JSONObject task = home.primary.task(taskId);
                until = System.currentTimeMillis() + 60000;
                while (!task.has("result") && System.currentTimeMillis() < until) {
                    Thread.sleep(500);
                    task = home.primary.task(taskId);
                }
                assertTrue(task.has("result"), "result posted\n" + home.read("server.log"));
                JSONObject result = task.getJSONObject("result");
                assertEquals(taskId, result.getLong("taskId"));
                JSONObject verify = result.getJSONObject("resultData").getJSONObject("PasswordVerifyLdap");
                assertTrue(verify.getBoolean("isErrorOrException"));
                assertTrue(verify.getString("EXCEPTION_NAME").contains("127.0.0.1:1"), verify.toString());
                assertEquals(2, verify.getInt("syncStatus"));

                List<Integer> states = new ArrayList<>();
                JSONArray reported = task.getJSONArray("states");
                for (int i = 0; i < reported.length(); i++) {
                    states.add(reported.getJSONObject(i).getInt("agTaskState"));
                }
                // queued (sent after the engine hands the worker on) and started (sent by the worker) in either
                // order, then in execution, run, completed
                assertEquals(Set.of(1, 2), Set.copyOf(states.subList(0, 2)));
                assertEquals(List.of(3, 4, 5), states.subList(2, states.size()));
            } finally {
                server.destroy();
            }
            assertTrue(AgServerHome.waitFor(server, 60), "stopped");
            String out = home.read("server.log");
            // printed by the socket module's stop, which only the shutdown hook calls
            assertTrue(out.contains("Closing gateway connection"), out.substring(Math.max(0, out.length() - 3000)));
        }
    }
}
