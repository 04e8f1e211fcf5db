package com.adventnet.db.adapter.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Finding the password that opens the local PostgreSQL (role mickey / password mickey). */
class PostgresUtilTest {
    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/postgres";

    @Test
    void theFirstPasswordThatConnectsIsTaken() throws Exception {
        Class.forName("org.postgresql.Driver");
        assertEquals("mickey", PostgresUtil.getMatchingDBPassword("mickey", URL, null, "wrong", "mickey", "later"));
    }

    @Test
    void noMatchingPasswordIsAnError() throws Exception {
        Class.forName("org.postgresql.Driver");
        assertThrows(IllegalArgumentException.class, () -> PostgresUtil.getMatchingDBPassword("mickey", URL, "wrong", null));
    }
}
