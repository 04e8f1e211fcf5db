package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Stand-in for the framework's DataAccess: reads and writes the rows of data objects over JDBC.
 * Columns come from the table's data-dictionary definition, else from the database's catalog;
 * a column with a unique-value generator gets the next value (the table's largest plus one) when it
 * is left empty, and the generator's batch end in SeqGenState is moved past it.
 */
public class DataAccess {
    private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());
    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();
    private static final TransactionManager TRANSACTION_MANAGER = new TransactionManager();

    /** Stand-in for the transaction manager: the calls between begin and commit share one connection. */
    public static class TransactionManager {
        public void begin() throws SQLException {
            Connection c = RelationalAPI.getInstance().getConnection();
            c.setAutoCommit(false);
            TRANSACTION.set(c);
        }

        public void commit() throws SQLException {
            try (Connection c = TRANSACTION.get()) {
                c.commit();
            } finally {
                TRANSACTION.remove();
            }
        }

        public void rollback() throws SQLException {
            try (Connection c = TRANSACTION.get()) {
                if (c != null) {
                    c.rollback();
                }
            } finally {
                TRANSACTION.remove();
            }
        }
    }

    public static TransactionManager getTransactionManager() {
        return TRANSACTION_MANAGER;
    }

    private interface Work<T> {
        T run(Connection c) throws SQLException, DataAccessException;
    }

    private static <T> T withConnection(Work<T> work) throws DataAccessException {
        Connection tx = TRANSACTION.get();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            if (RelationalAPI.getInstance() == null) {
                throw new DataAccessException("The database is not initialized");
            }
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                return work.run(c);
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** The table's columns: its definition's, else the database's, else none. */
    static List<String> getColumnNames(String tableName) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td != null) {
            return td.getColumnNames();
        }
        List<String> names = new ArrayList<>();
        if (RelationalAPI.getInstance() != null) {
            try {
                withConnection(c -> {
                    for (String name : new String[] {tableName, tableName.toLowerCase()}) {
                        try (ResultSet rs = c.getMetaData().getColumns(c.getCatalog(), null, name, "%")) {
                            while (rs.next()) {
                                names.add(rs.getString("COLUMN_NAME").toUpperCase());
                            }
                        }
                        if (!names.isEmpty()) {
                            break;
                        }
                    }
                    return null;
                });
            } catch (DataAccessException e) {
                LOGGER.fine(e.getMessage());
            }
        }
        return names;
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, Row.plain(params.get(i)));
        }
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new com.adventnet.ds.query.Table(tableName));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.setCriteria(criteria);
        return get(sq);
    }

    /** Runs the query and gives one row per table and result line (rows a left join leaves empty are skipped). */
    public static DataObject get(SelectQuery sq) throws DataAccessException {
        List<String> tables = sq.getTableNames();
        List<String[]> selected = new ArrayList<>();
        StringBuilder list = new StringBuilder();
        for (Column c : sq.getSelectColumns()) {
            for (String t : tables) {
                if ("*".equals(c.getColumnName()) && (c.getTableAlias() == null || c.getTableAlias().equalsIgnoreCase(t))) {
                    for (String col : getColumnNames(t)) {
                        selected.add(new String[] {t, col});
                    }
                } else if (t.equalsIgnoreCase(c.getTableAlias()) || (c.getTableAlias() == null && t.equals(tables.get(0)))) {
                    selected.add(new String[] {t, c.getColumnName()});
                }
            }
        }
        for (String[] s : selected) {
            list.append(list.length() > 0 ? ", " : "").append(s[0]).append('.').append(s[1]);
        }
        List<Object> params = new ArrayList<>();
        String sql = ((SelectQueryImpl) sq).toSQL(params, list.toString());
        LOGGER.fine(sql);
        return withConnection(c -> {
            WritableDataObject dobj = new WritableDataObject();
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        for (String t : tables) {
                            Row row = new Row(t);
                            boolean empty = true;
                            for (int i = 0; i < selected.size(); i++) {
                                if (selected.get(i)[0].equals(t)) {
                                    Object v = rs.getObject(i + 1);
                                    row.set(selected.get(i)[1], v);
                                    empty &= v == null;
                                }
                            }
                            if (!empty && dobj.getRow(t, sameAs(row)) == null) {
                                dobj.addExistingRow(row);
                            }
                        }
                    }
                }
            }
            return dobj;
        });
    }

    private static Criteria sameAs(Row row) {
        Criteria c = null;
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            Criteria one = new Criteria(Column.getColumn(row.getTableName(), e.getKey()), e.getValue(), Criteria.EQUAL);
            c = c == null ? one : c.and(one);
        }
        return c;
    }

    /** Inserts the new rows of the data object (empty generated columns are filled first) and gives it back. */
    public static DataObject add(DataObject dobj) throws DataAccessException {
        return update(dobj);
    }

    /** Stores the changes of the data object: new rows inserted, changed rows updated by primary key, deleted rows deleted. */
    public static DataObject update(DataObject dobj) throws DataAccessException {
        WritableDataObject w = (WritableDataObject) dobj;
        withConnection(c -> {
            for (Row r : w.deletedRows()) {
                deleteRow(c, r);
            }
            for (Row r : w.allRows()) {
                if (w.isNew(r)) {
                    fillGeneratedValues(c, r);
                    insert(c, r);
                } else if (r.modified) {
                    updateRow(c, r);
                }
            }
            return null;
        });
        w.clearOperations();
        return dobj;
    }

    public static void fillGeneratedValues(DataObject dobj) throws DataAccessException {
        WritableDataObject w = (WritableDataObject) dobj;
        withConnection(c -> {
            for (Row r : w.allRows()) {
                if (w.isNew(r)) {
                    fillGeneratedValues(c, r);
                }
            }
            return null;
        });
    }

    private static void fillGeneratedValues(Connection c, Row row) throws SQLException, DataAccessException {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
        if (td == null) {
            return;
        }
        for (ColumnDefinition cd : td.getColumnList()) {
            Object value = row.getValues().get(cd.getColumnName());
            if (cd.getUniqueValueGeneration() != null && Row.plain(value) == null) {
                long next;
                try (PreparedStatement ps = c.prepareStatement("SELECT MAX(" + cd.getColumnName() + ") FROM " + td.getTableName());
                     ResultSet rs = ps.executeQuery()) {
                    next = rs.next() ? rs.getLong(1) + 1 : 1;
                }
                if (value instanceof Row.Generated) {
                    ((Row.Generated) value).value = next;
                }
                row.set(cd.getColumnName(), next);
                moveBatchEnd(c, cd.getUniqueValueGeneration().getGeneratorName(), next);
            }
        }
    }

    private static void moveBatchEnd(Connection c, String generatorName, long value) throws SQLException {
        if (!RelationalAPI.getInstance().tableExists(c, "SeqGenState")) {
            return;
        }
        String size = PersistenceInitializer.getConfigurationValue("SeqGenBatchSize");
        long batchEnd = value - 1 + (size != null ? Long.parseLong(size) : 300);
        try (PreparedStatement ps = c.prepareStatement("UPDATE SeqGenState SET CURRENTBATCHEND = ? WHERE SEQNAME = ? AND CURRENTBATCHEND < ?")) {
            ps.setLong(1, batchEnd);
            ps.setString(2, generatorName);
            ps.setLong(3, value);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO SeqGenState (SEQNAME, CURRENTBATCHEND) SELECT ?, ? WHERE NOT EXISTS (SELECT 1 FROM SeqGenState WHERE SEQNAME = ?)")) {
            ps.setString(1, generatorName);
            ps.setLong(2, batchEnd);
            ps.setString(3, generatorName);
            ps.executeUpdate();
        }
    }

    private static void insert(Connection c, Row r) throws SQLException {
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> e : r.getValues().entrySet()) {
            cols.append(cols.length() > 0 ? ", " : "").append(e.getKey());
            marks.append(marks.length() > 0 ? ", " : "").append('?');
            params.add(e.getValue());
        }
        String sql = "INSERT INTO " + r.getTableName() + " (" + cols + ") VALUES (" + marks + ")";
        LOGGER.fine(sql + " " + params);
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            ps.executeUpdate();
        }
    }

    private static List<String> keyColumns(Row r) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(r.getTableName());
        if (td != null && td.getPrimaryKey() != null && !td.getPrimaryKey().getColumnList().isEmpty()) {
            return td.getPrimaryKey().getColumnList();
        }
        return new ArrayList<>(r.getValues().keySet());
    }

    private static void updateRow(Connection c, Row r) throws SQLException {
        List<String> keys = keyColumns(r);
        StringBuilder set = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> e : r.getValues().entrySet()) {
            if (!keys.contains(e.getKey())) {
                set.append(set.length() > 0 ? ", " : "").append(e.getKey()).append(" = ?");
                params.add(e.getValue());
            }
        }
        if (set.length() == 0) {
            return;
        }
        String sql = "UPDATE " + r.getTableName() + " SET " + set + " WHERE " + where(r, keys, params);
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            ps.executeUpdate();
        }
    }

    private static String where(Row r, List<String> columns, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        for (String k : columns) {
            Object v = r.get(k);
            sb.append(sb.length() > 0 ? " AND " : "").append(k).append(v == null ? " IS NULL" : " = ?");
            if (v != null) {
                params.add(v);
            }
        }
        return sb.toString();
    }

    private static int deleteRow(Connection c, Row r) throws SQLException {
        List<Object> params = new ArrayList<>();
        List<String> cols = new ArrayList<>();
        for (Map.Entry<String, Object> e : r.getValues().entrySet()) {
            if (e.getValue() != null) {
                cols.add(e.getKey());
            }
        }
        String sql = "DELETE FROM " + r.getTableName() + " WHERE " + where(r, cols.isEmpty() ? keyColumns(r) : cols, params);
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }

    /** Deletes the rows whose set values all match the row's. */
    public static void delete(Row row) throws DataAccessException {
        withConnection(c -> deleteRow(c, row));
    }

    /** Deletes the rows of the criteria's table that match it. */
    public static int delete(Criteria criteria) throws DataAccessException {
        return delete(criteria.getColumn().getTableAlias(), criteria);
    }

    /** Deletes the rows of the table that match the criteria (all rows for none). */
    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + tableName + (criteria != null ? " WHERE " + criteria.toSQL(params) : "");
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static int update(UpdateQuery uq) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        StringBuilder set = new StringBuilder();
        for (Map.Entry<String, Object> e : uq.getUpdateColumns().entrySet()) {
            set.append(set.length() > 0 ? ", " : "").append(e.getKey()).append(" = ?");
            params.add(e.getValue());
        }
        String sql = "UPDATE " + uq.getTableName() + " SET " + set + (uq.getCriteria() != null ? " WHERE " + uq.getCriteria().toSQL(params) : "");
        LOGGER.fine(sql + " " + params);
        return withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    /** Creates the module's tables that do not exist yet. */
    public static void createTables(String moduleName) throws DataAccessException {
        DataDictionary dd = MetaDataUtil.getDataDictionary(moduleName);
        if (dd == null) {
            throw new DataAccessException("No data dictionary for the module " + moduleName);
        }
        withConnection(c -> {
            RelationalAPI.getInstance().createTables(c, dd.getTableDefinitions(), null);
            return null;
        });
    }

    /** Drops the module's tables, last defined first. */
    public static void dropTables(String moduleName) throws DataAccessException {
        DataDictionary dd = MetaDataUtil.getDataDictionary(moduleName);
        if (dd == null) {
            throw new DataAccessException("No data dictionary for the module " + moduleName);
        }
        List<TableDefinition> tables = new ArrayList<>(dd.getTableDefinitions());
        java.util.Collections.reverse(tables);
        withConnection(c -> {
            for (TableDefinition td : tables) {
                if (RelationalAPI.getInstance().tableExists(c, td.getTableName())) {
                    RelationalAPI.getInstance().dropTable(td.getTableName(), false, c);
                }
            }
            return null;
        });
    }

    /**
     * Records a data dictionary in the meta tables: its module in SB_Applications, each table in
     * TableDetails, each column in ColumnDetails and each foreign key in ConstraintDefinition and
     * FKDefinition with the referenced table's TABLE_ID, where the meta dictionary defines those
     * tables (rows already there are kept).
     */
    public static void addDataDictionary(DataDictionary dd) throws DataAccessException {
        DataObject app = get("SB_Applications", new Criteria(Column.getColumn("SB_Applications", "APPL_NAME"), dd.getName(), Criteria.EQUAL));
        if (app.isEmpty()) {
            Row r = new Row("SB_Applications");
            r.set("APPL_NAME", dd.getName());
            app.addRow(r);
            add(app);
        }
        Object applId = app.getFirstValue("SB_Applications", "APPL_ID");
        for (TableDefinition td : dd.getTableDefinitions()) {
            DataObject table = get("TableDetails", new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), td.getTableName(), Criteria.EQUAL));
            if (table.isEmpty()) {
                Row r = new Row("TableDetails");
                r.set("APPL_ID", applId);
                r.set("TABLE_NAME", td.getTableName());
                table.addRow(r);
                add(table);
            }
            DataObject columns = SchemaBrowserUtil.columnDetailsRows(table.getFirstValue("TableDetails", "TABLE_ID"), td.getColumnList());
            add(columns);
        }
        if (MetaDataUtil.getTableDefinitionByName("ConstraintDefinition") == null) {
            return;
        }
        for (TableDefinition td : dd.getTableDefinitions()) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                DataObject constraint = get("ConstraintDefinition", new Criteria(Column.getColumn("ConstraintDefinition", "CONSTRAINT_NAME"), fk.getName(), Criteria.EQUAL));
                if (constraint.isEmpty()) {
                    Row c = new Row("ConstraintDefinition");
                    c.set("CONSTRAINT_NAME", fk.getName());
                    c.set("TABLE_ID", tableId(td.getTableName()));
                    constraint.addRow(c);
                    Row f = new Row("FKDefinition");
                    f.set("FK_CONSTRAINT_ID", add(constraint).getFirstValue("ConstraintDefinition", "CONSTRAINT_ID"));
                    f.set("FK_REF_TABLE_ID", tableId(fk.getMasterTableName()));
                    WritableDataObject fkDO = new WritableDataObject();
                    fkDO.addRow(f);
                    add(fkDO);
                }
            }
        }
    }

    private static Object tableId(String tableName) throws DataAccessException {
        DataObject table = get("TableDetails", new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, Criteria.EQUAL));
        return table.isEmpty() ? null : table.getFirstValue("TableDetails", "TABLE_ID");
    }
}
