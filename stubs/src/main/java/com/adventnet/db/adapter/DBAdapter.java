package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

/** Stand-in for the framework's DBAdapter: one database's connection settings and SQL dialect. */
public interface DBAdapter {
    Properties getDBProps();

    String getDBType();

    SQLGenerator getSQLGenerator();

    /** Names of the tables whose name matches the pattern (null: all) in the connection's schema. */
    List<String> getTableNamesLike(Connection connection, String schema, String pattern) throws SQLException;
}
