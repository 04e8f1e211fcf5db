package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.AbstractDBAdapter;
import com.adventnet.db.adapter.Ansi92SQLGenerator;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/** Stand-in for the framework's PostgresDBAdapter. */
public class PostgresDBAdapter extends AbstractDBAdapter {

    public PostgresDBAdapter(Properties dbProps) {
        super(dbProps, new Ansi92SQLGenerator());
    }

    public String getDBType() {
        return "postgres";
    }

    /** Creates the extensions the product's columns need (citext, pgcrypto) where they are missing. */
    public void checkAndCreatePostgresExtensions(Connection connection) throws SQLException {
        try (Statement s = connection.createStatement()) {
            s.execute("CREATE EXTENSION IF NOT EXISTS citext");
            s.execute("CREATE EXTENSION IF NOT EXISTS pgcrypto");
        }
    }
}
