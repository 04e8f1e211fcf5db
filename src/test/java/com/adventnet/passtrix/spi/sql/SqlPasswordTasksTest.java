package com.adventnet.passtrix.spi.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskexecutor.TaskRun;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Database account tasks against the local MariaDB (agdb / DbOld#1, changing its own password) and
 * PostgreSQL (agpgadmin / PgAdmin1 resets agpg / PgOld#1).
 */
class SqlPasswordTasksTest {
    private static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/postgres";

    private static JSONObject connection(String url, String user, String password) {
        return new JSONObject().put("Connection URL", url)
                .put("Connection Properties", new JSONObject().put("user", user).put("password", password));
    }

    private static JSONObject reset(JSONObject connection, String query, String account, String oldPassword, String newPassword, String syncType) throws Exception {
        connection.put("Change Account Password Query", query);
        return TaskRun.run("PasswordResetSql", new JSONObject().put("connectionJson", connection).put("userAccount", account)
                .put("oldPassword", oldPassword).put("newPassword", newPassword).put("DnsName", "127.0.0.1").put("syncType", syncType));
    }

    private static int verify(String url, String user, String password) throws Exception {
        return TaskRun.run("PasswordVerifySql", new JSONObject().put("connectionJson", connection(url, user, password))).getInt("syncStatus");
    }

    @Test
    void mariaDbAccountChangesItsOwnPassword() throws Exception {
        String query = "SET PASSWORD = PASSWORD('%NEWPASSWORD%')";
        assertTrue(reset(connection(MARIADB, "agdb", "DbOld#1"), query, "agdb", "DbOld#1", "DbNew#2", "mysql").getBoolean("isResetDone"));
        try {
            assertEquals(1, verify(MARIADB, "agdb", "DbNew#2"));
            assertEquals(2, verify(MARIADB, "agdb", "DbOld#1"));
            JSONObject wrongOld = reset(connection(MARIADB, "agdb", "DbOld#1"), query, "agdb", "DbOld#1", "DbNew#3", "mysql");
            assertFalse(wrongOld.getBoolean("isResetDone"));
            assertTrue(wrongOld.getBoolean("isErrorOrException"));
        } finally {
            reset(connection(MARIADB, "agdb", "DbNew#2"), query, "agdb", "DbNew#2", "DbOld#1", "mysql");
        }
    }

    @Test
    void postgresAdminResetsAnAccountAndDiscoversIt() throws Exception {
        String query = "ALTER ROLE %USERNAME% PASSWORD '%NEWPASSWORD%'";
        assertTrue(reset(connection(POSTGRES, "agpgadmin", "PgAdmin1"), query, "agpg", "PgOld#1", "PgNew#2", "postgresql").getBoolean("isResetDone"));
        try {
            assertEquals(1, verify(POSTGRES, "agpg", "PgNew#2"));
            assertEquals(2, verify(POSTGRES, "agpg", "PgOld#1"));
        } finally {
            reset(connection(POSTGRES, "agpgadmin", "PgAdmin1"), query, "agpg", "PgNew#2", "PgOld#1", "postgresql");
        }
        JSONObject discovery = connection(POSTGRES, "agpgadmin", "PgAdmin1").put("Accounts Discovery Query", "SELECT usename FROM pg_user");
        JSONObject accounts = TaskRun.run("AccountDiscoverySql", new JSONObject().put("connectionJson", discovery).put("syncType", "postgresql"));
        assertTrue(accounts.getBoolean("workStatus"));
        assertTrue(accounts.getJSONArray("accountList").toList().contains("agpg"), accounts.toString());
    }

    @Test
    void postgresPasswordWithAQuoteIsSetAsGiven() throws Exception {
        String query = "ALTER ROLE %USERNAME% PASSWORD '%NEWPASSWORD%'";
        assertTrue(reset(connection(POSTGRES, "agpgadmin", "PgAdmin1"), query, "agpg", "PgOld#1", "Pg'New#2", "postgresql").getBoolean("isResetDone"));
        try {
            assertEquals(1, verify(POSTGRES, "agpg", "Pg'New#2"));
        } finally {
            reset(connection(POSTGRES, "agpgadmin", "PgAdmin1"), query, "agpg", "Pg'New#2", "PgOld#1", "postgresql");
        }
    }
}
