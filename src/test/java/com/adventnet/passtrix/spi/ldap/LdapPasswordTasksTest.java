package com.adventnet.passtrix.spi.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.taskexecutor.TaskRun;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * LDAP password tasks against the local slapd: uid=agldap,ou=agtest,dc=nodomain (LdapOld#1) changes its
 * own password.
 */
class LdapPasswordTasksTest {
    private static final String USER = "uid=agldap,ou=agtest,dc=nodomain";

    private static JSONObject reset(String userPass, String newPassword) throws Exception {
        return TaskRun.run("PasswordResetLdap", new JSONObject().put("userDn", USER).put("userPass", userPass).put("userName", USER)
                .put("ldapURL", "ldap://127.0.0.1:389").put("ldapServerType", "OPENLDAP").put("newPassword", newPassword));
    }

    private static int verify(String password) throws Exception {
        return TaskRun.run("PasswordVerifyLdap", new JSONObject().put("userDn", USER).put("userPass", password)
                .put("ldapURL", "ldap://127.0.0.1:389").put("connection", "")).getInt("syncStatus");
    }

    @Test
    void resetThenVerify() throws Exception {
        assertTrue(reset("LdapOld#1", "LdapNew#2").getBoolean("isResetDone"));
        try {
            assertEquals(1, verify("LdapNew#2"));
            assertEquals(2, verify("LdapOld#1"));
            JSONObject wrongOld = reset("LdapOld#1", "LdapNew#3");
            assertFalse(wrongOld.getBoolean("isResetDone"));
            assertTrue(wrongOld.getBoolean("isErrorOrException"));
        } finally {
            reset("LdapNew#2", "LdapOld#1");
        }
    }
}
