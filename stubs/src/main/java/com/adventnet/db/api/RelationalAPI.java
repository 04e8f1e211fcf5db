package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/** Stand-in for the framework's RelationalAPI: JDBC connections to the product database and the SQL it runs. */
public class RelationalAPI {
    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
    private static RelationalAPI instance;
    private final DBAdapter dbAdapter;

    private RelationalAPI(DBAdapter dbAdapter) {
        this.dbAdapter = dbAdapter;
    }

    /** Null until the database is initialized. */
    public static synchronized RelationalAPI getInstance() {
        return instance;
    }

    public static synchronized void initialize(DBAdapter dbAdapter) {
        instance = dbAdapter == null ? null : new RelationalAPI(dbAdapter);
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }

    public Connection getConnection() throws SQLException {
        Properties p = dbAdapter.getDBProps();
        return DriverManager.getConnection(p.getProperty("url"), p.getProperty("username"), p.getProperty("password"));
    }

    public void alterTable(AlterTableQuery atq) throws SQLException, QueryConstructionException {
        execute(dbAdapter.getSQLGenerator().getSQLForAlterTable(atq));
    }

    public String getSelectSQL(Query query) {
        return ((SelectQueryImpl) query).toSQL(new ArrayList<>());
    }

    public DataSet executeQuery(Query query, Connection connection) throws SQLException {
        List<Object> params = new ArrayList<>();
        PreparedStatement ps = connection.prepareStatement(((SelectQueryImpl) query).toSQL(params));
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return new DataSet(ps, ps.executeQuery());
    }

    /** Creates the tables that do not exist yet, in the given order; the names of those created go to createdTables. */
    public void createTables(Connection connection, List<TableDefinition> tables, List<String> createdTables) throws SQLException {
        try (Connection c = connection != null ? connection : getConnection(); Statement s = c.createStatement()) {
            for (TableDefinition td : tables) {
                if (td.creatable() && !tableExists(c, td.getTableName())) {
                    String sql = dbAdapter.getSQLGenerator().getSQLForCreateTable(td);
                    LOGGER.info("Going to execute :: " + sql);
                    s.execute(sql);
                    if (createdTables != null) {
                        createdTables.add(td.getTableName());
                    }
                }
            }
        }
    }

    public void dropTable(String tableName, boolean cascade, Connection connection) throws SQLException {
        try (Connection c = connection != null ? connection : getConnection(); Statement s = c.createStatement()) {
            s.execute("DROP TABLE " + dbAdapter.getSQLGenerator().getDBSpecificTableName(tableName) + (cascade ? " CASCADE" : ""));
        }
    }

    public boolean tableExists(Connection c, String tableName) throws SQLException {
        for (String name : new String[] {tableName, tableName.toLowerCase(), tableName.toUpperCase()}) {
            try (ResultSet rs = c.getMetaData().getTables(c.getCatalog(), null, name, new String[] {"TABLE"})) {
                if (rs.next()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void execute(String sql) throws SQLException {
        LOGGER.info("Going to execute :: " + sql);
        try (Connection c = getConnection(); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }
}
