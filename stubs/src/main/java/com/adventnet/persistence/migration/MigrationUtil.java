package com.adventnet.persistence.migration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Stand-in for the framework's MigrationUtil: moves the database from one set of data dictionaries
 * to another (creates the tables only the target has, drops those only the source has, adds and
 * drops columns of the others; while the schema browser is ready, the meta tables are kept in step
 * with each table and column created or dropped) and adds or removes the rows of a module's
 * data-object XML files (listed in the module's conf-files.xml).
 */
public class MigrationUtil {
    private static final Logger LOGGER = Logger.getLogger(MigrationUtil.class.getName());

    public static void applyDDLChanges(URL[] fromURLs, URL[] toURLs, DDChangeListener listener) throws Exception {
        List<DataDictionary> from = parse(fromURLs);
        List<DataDictionary> to = parse(toURLs);
        RelationalAPI rel = RelationalAPI.getInstance();
        boolean record = SchemaBrowserUtil.isReady();
        for (DataDictionary dd : to) {
            for (TableDefinition td : dd.getTableDefinitions()) {
                TableDefinition old = find(from, td.getTableName());
                if (old == null) {
                    if (listener.preInvokeForCreateTable(td)) {
                        rel.createTables(null, Collections.singletonList(td), null);
                        if (record) {
                            DataDictionary created = new DataDictionary(dd.getName(), false);
                            created.addTableDefinition(td);
                            DataAccess.addDataDictionary(created);
                        }
                    }
                    continue;
                }
                AlterTableQuery atq = new AlterTableQueryImpl(td.getTableName());
                for (ColumnDefinition cd : td.getColumnList()) {
                    if (old.getColumnDefinitionByName(cd.getColumnName()) == null) {
                        atq.addColumn(cd);
                    }
                }
                if (!atq.getAlterOperations().isEmpty()) {
                    rel.alterTable(atq);
                    if (record) {
                        DataAccess.add(SchemaBrowserUtil.alterTableDefinition(atq));
                    }
                }
                for (ColumnDefinition cd : old.getColumnList()) {
                    if (td.getColumnDefinitionByName(cd.getColumnName()) == null) {
                        rel.execute("ALTER TABLE " + td.getTableName() + " DROP COLUMN " + cd.getColumnName());
                        if (record) {
                            forget(td.getTableName(), cd.getColumnName());
                        }
                    }
                }
            }
        }
        List<DataDictionary> reversed = new ArrayList<>(from);
        Collections.reverse(reversed);
        for (DataDictionary dd : reversed) {
            List<TableDefinition> tables = new ArrayList<>(dd.getTableDefinitions());
            Collections.reverse(tables);
            for (TableDefinition td : tables) {
                if (find(to, td.getTableName()) == null && listener.preInvokeForDropTable(td)) {
                    rel.dropTable(td.getTableName(), false, null);
                    if (record) {
                        forget(td.getTableName(), null);
                    }
                }
            }
        }
        for (DataDictionary dd : to) {
            MetaDataUtil.addDataDictionaryConfiguration(dd);
        }
    }

    /** Removes from the meta tables the column of the table, or for none the table with its columns and foreign keys. */
    private static void forget(String tableName, String columnName) throws Exception {
        DerivedColumn tableId = ids("TableDetails", "TABLE_ID", "TABLE_NAME", tableName);
        Criteria columns = new Criteria(Column.getColumn("ColumnDetails", "TABLE_ID"), tableId, Criteria.IN);
        if (columnName != null) {
            DataAccess.delete(columns.and(Column.getColumn("ColumnDetails", "COLUMN_NAME"), columnName, Criteria.EQUAL));
            return;
        }
        DataAccess.delete(columns);
        if (MetaDataUtil.getTableDefinitionByName("ConstraintDefinition") != null) {
            DataAccess.delete(new Criteria(Column.getColumn("FKDefinition", "FK_CONSTRAINT_ID"), ids("ConstraintDefinition", "CONSTRAINT_ID", "TABLE_ID", tableId), Criteria.IN));
            DataAccess.delete(new Criteria(Column.getColumn("ConstraintDefinition", "TABLE_ID"), tableId, Criteria.IN));
        }
        DataAccess.delete(new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, Criteria.EQUAL));
    }

    /** The values of the table's column in the rows whose other column holds the value (or one of the subquery's), as a subquery. */
    private static DerivedColumn ids(String table, String column, String whereColumn, Object value) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        sq.addSelectColumn(Column.getColumn(table, column));
        sq.setCriteria(new Criteria(Column.getColumn(table, whereColumn), value, Criteria.IN));
        return new DerivedColumn(column, sq);
    }

    public static void applyDDLChanges(DataDictionariesInfo info, DDChangeListener listener) throws Exception {
        if (info.getDDLOperationType() == DDLChanges.DDLOperationType.REVERT) {
            applyDDLChanges(info.getNewURLs(), info.getOldURLs(), listener);
        } else {
            applyDDLChanges(info.getOldURLs(), info.getNewURLs(), listener);
        }
    }

    private static List<DataDictionary> parse(URL[] urls) throws Exception {
        List<DataDictionary> list = new ArrayList<>();
        for (URL u : urls) {
            list.add(DataDictionaryParser.getDataDictionary(u));
        }
        return list;
    }

    private static TableDefinition find(List<DataDictionary> dds, String tableName) {
        for (DataDictionary dd : dds) {
            TableDefinition td = dd.getTableDefinitionByName(tableName);
            if (td != null) {
                return td;
            }
        }
        return null;
    }

    /** The data-object XML files conf-files.xml of the folder lists (ConfFile rows, URL relative to the folder). */
    static List<File> listedFiles(File dir) throws Exception {
        List<File> files = new ArrayList<>();
        File confFiles = new File(dir, "conf-files.xml");
        if (confFiles.exists()) {
            Iterator<Row> it = Xml2DoConverter.transform(confFiles.getPath()).getRows("ConfFile");
            while (it.hasNext()) {
                files.add(new File(dir, (String) it.next().get("URL")));
            }
        }
        return files;
    }

    /** Adds the rows of the module's new data-object XML files that its old files did not have. */
    public static void applyDOChangesForMickeyTOMickeyLite(String moduleName, String oldModulePath, String newModulePath, DOXMLChangeListener listener) throws Exception {
        for (File f : listedFiles(new File(newModulePath))) {
            if (!f.exists() || listener.skipXML(f.getPath())) {
                continue;
            }
            DataObject newDO = Xml2DoConverter.transform(f.getPath());
            File old = new File(oldModulePath, f.getName());
            DataObject oldDO = old.exists() ? Xml2DoConverter.transform(old.getPath()) : new WritableDataObject();
            WritableDataObject added = new WritableDataObject();
            for (String table : newDO.getTableNames()) {
                Iterator<Row> it = newDO.getRows(table);
                while (it.hasNext()) {
                    Row r = it.next();
                    if (!contains(oldDO, r)) {
                        added.addRow(r);
                    }
                }
            }
            LOGGER.info("Adding the new rows of " + f + " for " + moduleName);
            DataAccess.add(added);
        }
    }

    private static boolean contains(DataObject dobj, Row row) throws Exception {
        Iterator<Row> it = dobj.getRows(row.getTableName());
        while (it.hasNext()) {
            if (it.next().getValues().equals(row.getValues())) {
                return true;
            }
        }
        return false;
    }

    /** Deletes from the database the rows of the data-object XML files the module folder lists, children first. */
    public static void removeDOXMLFiles(String moduleDir, String subPath, DOXMLChangeListener listener, boolean ignoreErrors) throws Exception {
        for (File f : listedFiles(new File(moduleDir, subPath))) {
            if (!f.exists() || (listener != null && listener.skipXML(f.getPath().replace('\\', '/')))) {
                continue;
            }
            try {
                DataObject dobj = Xml2DoConverter.transform(f.getPath());
                List<String> tables = PersistenceUtil.sortTables(dobj.getTableNames());
                for (int i = tables.size() - 1; i >= 0; i--) {
                    Iterator<Row> it = dobj.getRows(tables.get(i));
                    while (it.hasNext()) {
                        DataAccess.delete(it.next());
                    }
                }
            } catch (Exception e) {
                if (!ignoreErrors) {
                    throw e;
                }
                LOGGER.warning("Cannot remove the rows of " + f + ": " + e);
            }
        }
    }
}
