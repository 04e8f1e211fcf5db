/*
 * On MSSQL, replaces unique keys declared in table metadata with unique indexes, first dropping
 * the old constraint, or for a single nullable column the old index and trigger. The static block
 * keeps the adapter and SQL generator only when the database type is mssql.
 * recreateUniqueKeyIfApplicable tests a marker index; when the marker is absent, it walks every
 * creatable table, sending non-template tables to executeDropAndCreate and template tables to a
 * SchemaChangeListener. uniqueConstraintOrTriggerToUniqueIndex converts one named table without a
 * listener. executeDropAndCreate drops the referring foreign keys, drops the old key, creates the
 * index and re-adds the foreign keys, restoring them when a step fails.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.adapter.mssql.MssqlSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.template.TemplateUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is for MSSQL DB Server. Which will map all the unique
 * constraints to unique indexes
 * 
 */
public class ConstraintHandler {

    private static final Logger LOGGER = Logger.getLogger(ConstraintHandler.class.getName());
    /**
     * Both are set once in the static block and are null on any database other than mssql.
     * recreateUniqueKeyIfApplicable checks for null, while uniqueConstraintOrTriggerToUniqueIndex
     * and the helpers it reaches assume the fields are set.
     */
    private static MssqlDBAdapter DB_ADAPTER;
    private static MssqlSQLGenerator SQL_GENERATOR;
    static {
        // The database type is read when the class is loaded, so RelationalAPI must already hold
        // its adapter by then.
        final DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
        if (dbAdapter.getDBType().equalsIgnoreCase("mssql")) {
            DB_ADAPTER = (MssqlDBAdapter) dbAdapter;
            SQL_GENERATOR = (MssqlSQLGenerator) dbAdapter.getSQLGenerator();
        } else {
            DB_ADAPTER = null;
            SQL_GENERATOR = null;
        }
    }
    
    /**
     * Runs only when the adapter is set and supports filtered unique indexes. The presence of
     * SB_Applications_UK0 is taken to mean the conversion was already applied, and nothing else
     * runs. The listener class name may be null, in which case template tables are skipped.
     */
    protected static void recreateUniqueKeyIfApplicable (String schemachangeListenerClassName) throws Exception {
        if (DB_ADAPTER != null) {
            if (DB_ADAPTER.isFilteredUniqueIndexSupported()) {
                try (final Connection conn = RelationalAPI.getInstance().getConnection()) { 
                    /*
                     * any one unique index name created using
                     * filtered unique key in one of the AG tables.
                     * If this index is not present then the filter unique key changes will be applied.
                     */
                    final String tableName = "SB_Applications";
                    final String uniqueIndexName = "SB_Applications_UK0";
                    try (final Statement stmt = conn.createStatement()) {
                        final boolean isUniqueIndexCreated = DB_ADAPTER.isUniqueIndexCreated(stmt, tableName, uniqueIndexName);
                        if (isUniqueIndexCreated) {
                            LOGGER.info("Unique Indexes were already created");
                        } else {
                            changeUniqueKeyToUniqueIndex(stmt, schemachangeListenerClassName);                           
                        }
                    }
                    
                }
            } else {
                    LOGGER.info("FilteredUniqueIndex not supported");
            }
        }
    }
    
    /**
     * Loads the listener class through the thread's context class loader and instantiates it with
     * its no-argument constructor. A null name leaves no listener. Tables that are not creatable
     * or have no unique keys are skipped.
     */
    private static void changeUniqueKeyToUniqueIndex (final Statement stmt, final String schemachangeListenerClassName) throws Exception {
        SchemaChangeListener schemaChangeListener = null;
        if (schemachangeListenerClassName != null) {
            schemaChangeListener = ((SchemaChangeListener) Thread.currentThread().getContextClassLoader()
                    .loadClass(schemachangeListenerClassName).newInstance());
        }
        LOGGER.log(Level.INFO, "Going to create Unique index for Unique key in DB");
        // Copying into a new list before reversing leaves the list from MetaDataUtil in its order;
        // tables are then visited in reverse of the defined order.
        final List<String> tables = new ArrayList<String>(MetaDataUtil.getTableNamesInDefinedOrder());
        Collections.reverse(tables);
        for (String tableName : tables) {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            if (!td.creatable()) {
                continue;
            }
            List<UniqueKeyDefinition> ukList = td.getUniqueKeys();
            if (ukList != null && !ukList.isEmpty()) {
                // Template tables are not converted here; the listener does that work, so without
                // a listener they are logged at SEVERE and left unchanged.
                if (td.isTemplate()) {
                    //Special handling for template tables
                    if (schemaChangeListener == null) {
                        LOGGER.log(Level.SEVERE, "Skipping UK alter for template table [{0}] since SchemaChangeListener is not present",
                                tableName);
                        continue;
                    }
                    LOGGER.log(Level.INFO, "Invoking SchemaChangeListener for template table [{0}]",
                            tableName);
                    schemaChangeListener.alterUniqueConstraintOrTriggerToUniqueIndexForTemplateTables(tableName);
                } else {
                    // Non-template tables get the full foreign key drop and re-add (true), with
                    // the listener used for error recovery.
                    executeDropAndCreate(stmt, td, schemaChangeListener, true);
                }
            }
        }
    }
    
    /**
     * Used after the listener's exception handler has run, to see whether the old object is really
     * gone. For a single nullable column it looks in sysobjects for a trigger named table_uk.
     * Otherwise it looks in sys.indexes for a unique-constraint index of that name on the table.
     * It returns true when the query finds no row. Example: table T with key UK0 on one nullable
     * column looks for trigger T_UK0.
     */
    private static boolean isUniqueConstraintDropped(Statement stmt, TableDefinition td, UniqueKeyDefinition ukd) throws SQLException {
        String sql;    
        if (ukd.getColumns().size() == 1
                && td.getColumnDefinitionByName(ukd.getColumns().get(0)).isNullable()) {
            //For unique index on null column, trigger might have been added previous time
            String triggerName = td.getTableName()+"_"+ukd.getName();
            sql = "select * from sysobjects where type = 'TR' and name like '"+triggerName+"'";
        } else {
            sql = "SELECT OBJECT_NAME(object_id) as table_name, name as index_name, is_unique_constraint, is_unique, is_primary_key FROM sys.indexes WHERE is_unique = 1 AND is_unique_constraint = 1 AND object_id = OBJECT_ID('"+td.getTableName() +"') AND name = '"+ukd.getName()+"'";
        }
        try (ResultSet rs = stmt.executeQuery(sql)) {
            //A returned row means the constraint or trigger still exists
            return !rs.next();
        }
    }

    /**
     * Keeps only the foreign keys into this table whose referenced columns include every column of
     * the unique key. Example: for a key on (A,B), a foreign key referencing (A,B) qualifies while
     * one referencing only A does not. Returns an empty list when nothing refers to the table.
     */
    private static List<ForeignKeyDefinition> getParticipatingFKDs(TableDefinition td, UniqueKeyDefinition ukd) throws MetaDataException {
        List<ForeignKeyDefinition> fkds = MetaDataUtil.getReferringForeignKeyDefinitions(td.getTableName());
        if (fkds != null && !fkds.isEmpty()) {
            List<ForeignKeyDefinition> newFkds = new ArrayList<>(fkds.size());
            for (ForeignKeyDefinition fk : fkds) {
                if (fk.getFkRefColumns().containsAll(ukd.getColumns())) {
                    newFkds.add(fk);
                }
            }
            return newFkds;
        }
        return Collections.emptyList();
    }
    
    /**
     * Re-adds each dropped foreign key. A failure on one is logged and attached to the original
     * exception as suppressed, and the loop goes on so the remaining keys are still tried.
     */
    private static void restoreForeignKeys(final List<ForeignKeyDefinition> fkds, final Exception cause) {
        for (ForeignKeyDefinition fk : fkds) {
            try {
                final AlterTableQuery atq = new AlterTableQueryImpl(fk.getSlaveTableName());
                atq.addForeignKey(fk);
                RelationalAPI.getInstance().alterTable(atq);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Could not add back foreign key " + fk.getName(), ex);
                cause.addSuppressed(ex);
            }
        }
    }

    /**
     * The table name goes through the generator's DB-specific form and the constraint name is
     * wrapped in double quotes.
     */
    private static void dropUKConstraint(Statement stmt, final String tableName, final String ukName) throws SQLException {
        String query = "ALTER TABLE "+SQL_GENERATOR.getDBSpecificTableName(tableName)+" DROP  CONSTRAINT \"" + ukName + "\"";
        LOGGER.info("Drop unique constraint sql is :: "+query);
        DB_ADAPTER.executeAndcheck(stmt, query);
    }
    
    /**
     * For a single nullable column, the key was kept as an index plus a trigger named table_uk, so
     * both are dropped, index first. A QueryConstructionException while building the drop-index
     * SQL is only logged, so the trigger drop still runs; SQL errors from either statement
     * propagate.
     */
    private static void dropTriggerForUK(Statement stmt, final String tableName, final String ukName) throws SQLException {
        try {
            String dropIdxSql = SQL_GENERATOR.getSQLForDropIndex(tableName, ukName);
            LOGGER.log(Level.FINER, "Dropping for {0} in table {1} : {2}", new Object[] {ukName, tableName, dropIdxSql});
            DB_ADAPTER.executeAndcheck(stmt, dropIdxSql);
        } catch (QueryConstructionException qce) {
            LOGGER.log(Level.WARNING, "Error during drop index for Unique Constraint {0} in table {1}", new Object[] {ukName, tableName});
        }
        String triggerName = tableName+"_"+ukName;
        String dropTriggerSql = SQL_GENERATOR.getSQLForDeleteTrigger(triggerName);
        LOGGER.log(Level.FINER, "Drop trigger SQL is {0}", dropTriggerSql);
        DB_ADAPTER.executeAndcheck(stmt, dropTriggerSql);
    }
    
    /**
     * This method will drop unique constraint if present and create unique index for the same.
     */
    public static void uniqueConstraintOrTriggerToUniqueIndex(final String tableName) throws Exception{
        try (final Connection conn = RelationalAPI.getInstance().getConnection()) {
            try(final Statement stmt = conn.createStatement()) {
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
                // An unknown table is rejected before any SQL runs.
                if (td == null) {
                    throw new IllegalArgumentException("Given table "+tableName+" is not present in meta-data");
                } else {
                    if (td.isTemplate()) {
                        // A template's metadata is turned into the definition of the named
                        // template instance, which executeDropAndCreate requires.
                        td = TemplateUtil.createTableDefnForTemplateInstance(td, TemplateUtil.getTemplateInstaceId(td.getTableName(), tableName));
                    } 
                }
                // Runs with no listener and no foreign key handling, so any failure is rethrown
                // directly; the list of dropped foreign keys stays empty and nothing needs
                // restoring.
                executeDropAndCreate(stmt, td, null, false);
            }                        
        }        
    }
    
    /**
     * This method will drop the unique constraint or the corresponding trigger if not present and create corresponding unique index.
     * The passed in <code>td</code> should be template instance TableDefinition if calling for template tables.
     * 
     * @param dropAndCreateFK <code>true</code>  in case of drop and create FKs which will be referencing the columns of unique key. 
     * If calling for existing UK of filtered unique index creation, pass <code>false</code>.
     */
    private static void executeDropAndCreate(final Statement stmt, final TableDefinition td, final SchemaChangeListener schemaChangeListener, final boolean dropAndCreateFK ) throws Exception{
        final List<UniqueKeyDefinition> ukList = td.getUniqueKeys();
        if (ukList == null || ukList.isEmpty()) {
            return;
        }
        for (UniqueKeyDefinition ukd : ukList) {    
            LOGGER.log(Level.INFO, "Going to create unique index [{0}] for table [{1}]", new Object[]{ukd.getName(), td.getTableName()});
            // A key whose unique index already exists is skipped, so a rerun after a partial
            // failure only works on the keys still left.
            if ( DB_ADAPTER.isUniqueIndexCreated(stmt, td.getTableName(), ukd.getName())) {                   
                //Unique index created
                continue;
            }
            List<ForeignKeyDefinition> fkds = Collections.emptyList();
            // SQL Server will not drop a unique constraint that a foreign key references, so those
            // foreign keys are removed first and remembered for re-adding.
            if (dropAndCreateFK) {
                //Drop the FKs that are bound to this UK
                fkds = getParticipatingFKDs(td, ukd);
                for (ForeignKeyDefinition fk : fkds) {
                    final AlterTableQuery atq = new AlterTableQueryImpl(fk.getSlaveTableName());
                    atq.removeForeignKey(fk.getName());
                    LOGGER.log(Level.INFO, "Going to execute :: "+RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq));
                    RelationalAPI.getInstance().alterTable(atq);
                }
            }
            //Drop the unique constraint or trigger which ever is applicable
            if (schemaChangeListener != null) {
                schemaChangeListener.preInvokeForUniqueKeyRecreation(td.getTableName(), ukd);
            }
            try {
                // The same single-nullable-column test as in isUniqueConstraintDropped picks the
                // trigger path or the constraint path.
                if (ukd.getColumns().size() == 1
                        && td.getColumnDefinitionByName(ukd.getColumns().get(0)).isNullable()) {
                    dropTriggerForUK(stmt, td.getTableName(), ukd.getName());
                } else {
                    dropUKConstraint(stmt, td.getTableName(), ukd.getName());
                }
            } catch (Exception e) {
                // Without a listener, any drop failure stops the run after the dropped FKs are
                // added back.
                if (schemaChangeListener == null) {
                    restoreForeignKeys(fkds, e);
                    throw e;
                }
                // With a listener, the listener gets the chance to finish the drop itself. The run
                // continues only if the check query then finds the constraint or trigger gone;
                // otherwise the foreign keys are restored and the original exception is rethrown.
                LOGGER.log(Level.SEVERE,"Problem while dropping unique constraint [{0}] for table [{1}]. Invoking handleExceptionForUniqueConstraintDeletion to drop the constraint",
                                    new Object[]{ukd.getName(), td.getTableName()});
                schemaChangeListener.handleExceptionOnUniqueConstraintDeletion(td.getTableName(), ukd, e);
                if (!isUniqueConstraintDropped(stmt, td, ukd)) {
                    LOGGER.log(Level.SEVERE,"Unique Constraint or trigger still not dropped from handleExceptionForUniqueConstraintDeletion for {0}.", ukd.getName());
                    restoreForeignKeys(fkds, e);
                    throw e;
                }
            }
            // Index creation failures are handled like drop failures. Without a listener, the
            // foreign keys are restored and the exception is rethrown. With one, the listener's
            // handler runs and the index is checked again.
            try {
                    DB_ADAPTER.createUniqueIndex(stmt, td, ukd);
            } catch (Exception e) {
                if (schemaChangeListener == null) {
                    restoreForeignKeys(fkds, e);
                    throw e;
                }
                LOGGER.log(Level.SEVERE,"Problem while creating unique index [{0}] for table [{1}]. Invoking handleExceptionForUniqueIndexCreation for creating unique index.", new Object[]{ukd.getName(), td.getTableName()});
                schemaChangeListener.handleExceptionOnUniqueIndexCreation(td.getTableName(), ukd, e);
                if (!DB_ADAPTER.isUniqueIndexCreated(stmt, td.getTableName(), ukd.getName())) {
                    LOGGER.log(Level.SEVERE,"Unique Index {0} is not created from handleExceptionForUniqueIndexCreation", ukd.getName());
                    restoreForeignKeys(fkds, e);
                    throw e;
                }
            }
            // The foreign keys are added back only once the new unique index exists. Keys
            // converted earlier in the loop stay converted if a later key fails.
            if (dropAndCreateFK) {
                //Re-create the fks
                for (ForeignKeyDefinition fk : fkds) {
                    final AlterTableQuery atq = new AlterTableQueryImpl(fk.getSlaveTableName());
                    atq.addForeignKey(fk);
                    LOGGER.log(Level.INFO, "Going to execute :: "+RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq));
                    RelationalAPI.getInstance().alterTable(atq);
                }
            }
        }
    }

}
