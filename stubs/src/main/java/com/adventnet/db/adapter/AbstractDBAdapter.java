package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Stand-in helper for the framework's adapters: settings and catalog reading shared by them. */
public abstract class AbstractDBAdapter implements DBAdapter {
    private final Properties dbProps;
    private final SQLGenerator generator;

    protected AbstractDBAdapter(Properties dbProps, SQLGenerator generator) {
        this.dbProps = dbProps;
        this.generator = generator;
    }

    public Properties getDBProps() {
        return dbProps;
    }

    public SQLGenerator getSQLGenerator() {
        return generator;
    }

    public List<String> getTableNamesLike(Connection connection, String schema, String pattern) throws SQLException {
        List<String> names = new ArrayList<>();
        try (Connection c = connection;
             ResultSet rs = c.getMetaData().getTables(c.getCatalog(), schema, pattern == null ? "%" : pattern, new String[] {"TABLE"})) {
            while (rs.next()) {
                names.add(rs.getString("TABLE_NAME"));
            }
        }
        return names;
    }
}
