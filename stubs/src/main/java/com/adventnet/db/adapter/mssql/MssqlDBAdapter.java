package com.adventnet.db.adapter.mssql;

import com.adventnet.db.adapter.AbstractDBAdapter;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/** Stand-in for the framework's MssqlDBAdapter: SQL Server's unique-index handling. */
public class MssqlDBAdapter extends AbstractDBAdapter {

    public MssqlDBAdapter(Properties dbProps) {
        super(dbProps, new MssqlSQLGenerator());
    }

    public String getDBType() {
        return "mssql";
    }

    /** Filtered indexes came with SQL Server 2008 (major version 10). */
    public boolean isFilteredUniqueIndexSupported() {
        return Integer.parseInt(getDBProps().getProperty("server.majorversion", "10")) >= 10;
    }

    public boolean isUniqueIndexCreated(Statement stmt, String tableName, String indexName) throws SQLException {
        String sql = "SELECT 1 FROM sys.indexes WHERE is_unique = 1 AND is_unique_constraint = 0 AND object_id = OBJECT_ID(?) AND name = ?";
        try (PreparedStatement ps = stmt.getConnection().prepareStatement(sql)) {
            ps.setString(1, tableName);
            ps.setString(2, indexName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    public void executeAndcheck(Statement stmt, String sql) throws SQLException {
        stmt.execute(sql);
    }

    /** A unique index that ignores NULLs, as a unique key on nullable columns needs on SQL Server. */
    public void createUniqueIndex(Statement stmt, TableDefinition td, UniqueKeyDefinition ukd) throws SQLException {
        StringBuilder cols = new StringBuilder();
        StringBuilder filter = new StringBuilder();
        for (String c : ukd.getColumns()) {
            cols.append(cols.length() > 0 ? ", " : "").append('"').append(c).append('"');
            filter.append(filter.length() > 0 ? " AND " : "").append('"').append(c).append("\" IS NOT NULL");
        }
        executeAndcheck(stmt, "CREATE UNIQUE INDEX \"" + ukd.getName() + "\" ON \"" + td.getTableName() + "\" (" + cols + ") WHERE " + filter);
    }
}
