/*
 * Migrates a database from the older framework module layout to the newer one when run as an
 * update post-processor. install splits the old and new application module names from its
 * properties and passes them to initialize, which sets up persistence, detects MySQL or MSSQL and
 * fills the static fields every later method reads. installPatch then runs a fixed sequence: it
 * backs up and drops the old framework tables, loads the new data dictionaries, populates module
 * and configuration rows, replays an SQL script, recreates foreign keys and MSSQL triggers,
 * re-encrypts SCHAR columns, and adds AAA and server status rows. SQL is written with backticks,
 * and execute and executeQuery turn them into double quotes for MSSQL.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.mssql.MssqlSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.DataAccessPopulationHandler;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Post processor that migrates the old framework schema to the new framework schema,
 * <BR><UL>
 * <LI> Back up and drop the old framework tables
 * <LI> Create the new framework module tables
 * <LI> Populate the module table
 * <LI> Populate the default configurations
 * <LI> Restore the data from the backup tables
 * <LI> Convert the SCHAR columns to BLOB for MySQL
 * <LI> Convert the SCHAR columns to VARBINARY for MSSQL
 * <LI> Populate the application default AAA settings
 * <LI> Populate the Server Status table
 * </UL>
 * <BR>
 * To add custom post processing logic, extend this class and override the necessary methods.
 */
public class MicKeyToMickeyLitePostProcessor implements PrePostProcessInterface {

    private static final Logger LOGGER = Logger.getLogger(MicKeyToMickeyLitePostProcessor.class.getName());

    /**
     * Codes stored in dbType. initialize picks MYSQL only when DBName is "mysql" in any case, and
     * MSSQL for every other value.
     */
    protected static final int MYSQL = 1;
    protected static final int MSSQL = 2;
    /**
     * Static and set only by initialize. Until then it is 0, so name() quotes with double quotes
     * and the MSSQL-only trigger methods return early.
     */
    protected static int dbType;

    /**
     * Starts true and is only lowered for MSSQL servers whose major version is 8 or less, so a
     * MySQL run always migrates SCHAR columns.
     */
    private static boolean supportsEncryption = true;
    
    /**
     * Set in initialize after PersistenceInitializer.initializeDB. Every method that opens a
     * connection depends on it, so initialize must run first.
     */
    private static RelationalAPI relAPI = null;
    /**
     * Names used to pick the tables to back up and drop, and to separate application IDs from
     * framework IDs when the old foreign keys are dropped.
     */
    private static String[] frameworkOldModuleNames = new String[] { "MetaPersistence", "Persistence", "DeploymentManager", "CoreContainer", "Security", "Reporting", "WorkEngine", "ClientFramework", "ClientComponents" };
    /**
     * Order matters: createFrameworkModuleTables loads the first two entries from classpath
     * dictionaries and loads the rest from their conf folders by index.
     */
    private static String[] frameworkNewModuleNames = new String[] { "MetaPersistence", "Persistence", "I18n", "Audit", "Authentication", "Authorization", "CustomView", "TaskEngine", "WorkEngine", "ClientFramework", "ClientComponents" };
    /**
     * Defaults only; initialize replaces both arrays with the comma-split values from the install
     * properties.
     */
    private static String []oldApplicationModuleNames = new String[]{"NetFlow", "NBAEngine"};
    private static String []newApplicationModuleNames = new String[]{"netflow", "nba"};

    private enum installFailurePoints {
        NONE
    };

    private static installFailurePoints installFailurePoint = installFailurePoints.NONE;

    /**
     * Filled from the adapter properties only for MSSQL and used in the SCHAR migration SQL to
     * open, use and close the key and certificate.
     */
    private static String symmKeyName = null;
    private static String certificateName = null;

    /**
     * Fills in missing system properties, starts the persistence layer and records the database
     * type and the module names for the rest of the run.
     */
    protected void initialize(String []oldAppModuleNames, String []newAppModuleNames) throws Exception
    	{
        // Each default reads the property set just before it: server.home falls back to
        // jboss.home.dir and then to ".", and server.dir then falls back to server.home. Swapping
        // these lines would give server.dir a null fallback.
        System.setProperty( "server.home", System.getProperty( "server.home", System.getProperty("jboss.home.dir", ".") ) );
        System.setProperty( "server.dir", System.getProperty( "server.dir", System.getProperty("server.home")  ) );
        System.setProperty( "tier-type", System.getProperty("tier-type", "BE") );

        System.setProperty("db.home", System.getProperty("db.home", "../mysql/"));

        LOGGER.log(Level.INFO, "Going to initializeDB");
        // Must come before RelationalAPI.getInstance and the configuration lookups below, which
        // read what initializeDB loaded.
        PersistenceInitializer.initializeDB( System.getProperty("server.home") + File.separator + "conf" );

        relAPI = RelationalAPI.getInstance();

        dbType = PersistenceInitializer.getConfigurationValue("DBName").toLowerCase(Locale.ENGLISH).equals("mysql") ? MYSQL : MSSQL;
        if (dbType == MSSQL) {
            Connection c = null;
            try {
                c = relAPI.getConnection();
                DatabaseMetaData metaData = c.getMetaData();
                int version = metaData.getDatabaseMajorVersion();
                // Example: major version 8 gives false, so migrateSCHARColumns is skipped; major
                // version 9 gives true.
                supportsEncryption = (version > 8);

                String adapterType = PersistenceInitializer.getConfigurationValue("DSAdapter");
                Properties adapterProps = PersistenceInitializer.getConfigurationProps(adapterType);
                // These defaults are used when the adapter properties do not name a key or
                // certificate.
                symmKeyName = adapterProps.getProperty("symmetrickey.name", "ZOHO_SYMM_KEY");
                certificateName = adapterProps.getProperty("certificate.name", "ZOHO_CERT");
            } finally {
                // The connection is only used to read the version, so it is closed even when the
                // metadata calls throw.
                safeClose(c);
            }
        }

        LOGGER.log(Level.INFO, "Initialized RelationalAPI");
        // The arrays come from String.split(",") without trimming, so "netflow, nba" yields " nba"
        // with a leading space, and that exact string is used in every later query.
        oldApplicationModuleNames = oldAppModuleNames;
        newApplicationModuleNames =  newAppModuleNames;
    }

    public static void main(String[] args) throws Exception {
    }

    /**
     * Quotes an identifier for the current database. Example: "Module" becomes `Module` on MySQL
     * and "Module" on MSSQL. Embedded quote characters are not escaped.
     */
    protected String name(String name) {
        String quotes = (dbType == MYSQL) ? "`" : "\"";
        return quotes+name+quotes;
    }
    
    /**
     * Every backtick in the string, including any inside string literals, becomes a double quote
     * on MSSQL. MySQL SQL is returned unchanged.
     */
    protected String getDBSpecificSQL(String sql) {
        if(dbType == MSSQL) {
            sql = sql.replaceAll("`", "\"");
            LOGGER.log(Level.INFO, "getDBSpecificSQL :: [{0}]", sql);
        }
        return sql;
    }
    
    /**
     * Converts the SQL before logging, so the log shows the text actually sent.
     */
    protected void execute(Statement stmt, String sql) throws Exception {
        sql = getDBSpecificSQL(sql);
        LOGGER.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);
        stmt.execute( sql );
    }
    
    /**
     * Logs the SQL before conversion, so on MSSQL the log still shows backticks while the
     * converted form is executed.
     */
    protected ResultSet executeQuery(Statement stmt, String sql) throws Exception{
        LOGGER.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);
        return stmt.executeQuery( getDBSpecificSQL(sql) );
    }

    /**
     * On MSSQL, drops the trigger named tableName + "_Trigger" for every table in each new
     * application module's data dictionary. installPatch calls it before the foreign keys are
     * recreated and the triggers rebuilt. The first failing drop stops the loop and propagates.
     */
    protected void dropFKTriggersInAppTables() throws Exception {
        LOGGER.log(Level.INFO, "dropFKTriggersInAppTables :: Entering");
        if(dbType != MSSQL) {
            LOGGER.log(Level.INFO, "Returning from dropFKTriggersInAppTables since it is not MsSQL instance");
            return;
        }

        Connection conn = null;
        Statement stmt = null;
        try {
            MssqlSQLGenerator sqlGen = new MssqlSQLGenerator();
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            for(String moduleName : newApplicationModuleNames) {
                // Needs the module dictionaries to be loaded, which createFrameworkModuleTables
                // does through loadDD for each application module.
                DataDictionary dd = MetaDataUtil.getDataDictionary(moduleName);
                for(Object o : dd.getTableDefinitions()) {
                    TableDefinition td = (TableDefinition)o;
                    String dropFKTrigger = sqlGen.getSQLForDeleteTrigger(td.getTableName()+"_Trigger");
                    execute(stmt, dropFKTrigger);
                }
            }
        } finally {
            safeClose(stmt);
            safeClose(conn);
        }
        LOGGER.log(Level.INFO, "dropFKTriggersInAppTables :: Exiting");
    }

    /**
     * On MSSQL, finds every application-module table that some foreign key references, and creates
     * one trigger per such table from the definitions of the keys that refer to it.
     */
    protected void createFKTriggersForAppTables() throws Exception {
        LOGGER.log(Level.INFO, "createFKTriggersForAppTables :: Entering");
        if(dbType != MSSQL) {
            LOGGER.log(Level.INFO, "Returning from createFKTriggersForAppTables since it is not MsSQL instance");
            return;
        }
        
        List<String> masterTableNames = new ArrayList<String>();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        try {
            StringBuilder sb = new StringBuilder();
            // Builds a quoted IN list. Example: {"netflow","nba"} gives 'netflow', 'nba'.
            for(String s : newApplicationModuleNames) {
                if(sb.length() != 0) {
                    sb.append(", ");
                }
                sb.append("'").append(s).append("'");
            }
            
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            // The join returns a table once for each foreign key that references it. ORDER BY 1
            // sorts by TABLE_ID, and the duplicate check below keeps each name once, in that
            // order.
            String sql = "SELECT `TABLE_ID`, `TABLE_NAME` FROM `TableDetails` `t` INNER JOIN `FKDefinition` `f` ON `t`.`TABLE_ID` = " +
                "`f`.`FK_REF_TABLE_ID` INNER JOIN `SB_Applications` `s` ON `t`.`APPL_ID` = `s`.`APPL_ID` WHERE `s`.`APPL_NAME` IN (" + 
                sb.toString() + ") ORDER BY 1";
            rs = executeQuery(stmt, sql);
            while(rs.next()) {
                String masterTableName = rs.getString(2);
                if(!masterTableNames.contains(masterTableName)) {
                    masterTableNames.add(masterTableName);
                }
            }
            LOGGER.log(Level.INFO, "createFKTriggersForAppTables :: masterTableNames :: {0}", masterTableNames);
            MssqlSQLGenerator sqlGen = new MssqlSQLGenerator(); 
            for(String tableName : masterTableNames) {
                // The referring keys come from the metadata loaded earlier, so this step must
                // follow createAppFKsRefFrameworkTables and the dictionary loads.
                sql = sqlGen.getSQLForCreateTrigger(tableName, MetaDataUtil.getReferringForeignKeyDefinitions(tableName));
                execute(stmt, sql);
            }
        } finally {
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
        }
        LOGGER.log(Level.INFO, "createFKTriggersForAppTables :: Exiting");
    }

    /**
    *  Populates the module Names and ID's.
    */
    protected void populateModuleTable() throws Exception {
       // Reads server.home/conf/module.xml into a DataObject and adds it.
       // populateDefaultConfigurations reads the Module rows written here, so this must run first.
       File moduleFile = new File( System.getProperty("server.home") +
                        File.separator + "conf" + File.separator + "module.xml" );
       DataObject moduleDO = Xml2DoConverter.transform( moduleFile.toURL() );
       DataAccess.add( moduleDO );
    }

    /** 
     * populates the default configurations available for each module,
     * from startModName up to endModName in the module order.
     */
    protected void populateDefaultConfigurations( String startModName, String endModName ) throws Exception {
        // Sorted ascending by MODULEORDER so that the start and end names mark a window in module
        // order.
        SelectQuery sq = new SelectQueryImpl( Table.getTable( "Module" ) );
        sq.addSelectColumn( Column.getColumn( null, "*" ) );
        sq.addSortColumn( new SortColumn( Column.getColumn("Module", "MODULEORDER"), true) );
        DataObject moduleDO = DataAccess.get( sq );
        Iterator iterator =  moduleDO.getRows( "Module" );
        Row moduleRow;
        // Modules whose every listed conf file goes through the populators. For other modules only
        // the files named in the condition below are populated.
        List<String> populateAllConfFiles = new ArrayList<String>();
        populateAllConfFiles.add("Persistence");
        populateAllConfFiles.add("SQNS");
        populateAllConfFiles.add("I18n");
        populateAllConfFiles.add("CustomView");
        populateAllConfFiles.add("TaskEngine");
        populateAllConfFiles.add("WorkEngine");
        boolean start = false;
        boolean stop = false;
        while( iterator.hasNext() ) {
            moduleRow = ( Row ) iterator.next();
            String moduleName = ( String ) moduleRow.get( "MODULENAME" );

            // Both flags latch once set. Example: with "Persistence" and "CustomView", modules
            // before Persistence are skipped, Persistence through CustomView are processed, and
            // the loop breaks after CustomView. A null end never matches, so the run goes to the
            // last module. An unknown start name processes nothing.
            start = start || moduleName.equals( startModName );
            stop = stop || moduleName.equals( endModName );

            if( !start ) {
                continue;
            }
            
            // Carries the module name, its MODULE_ID and the server.dir URL to the populators.
            ConfUrlInfo info = new ConfUrlInfo( moduleName, ( Long ) moduleRow.get( "MODULE_ID"), new File( System.getProperty("server.dir") ).toURL() );

            File confFilesXML = new File( System.getProperty("server.home") +
                                          File.separator + "conf" + File.separator + moduleName + 
                                          File.separator + "conf-files.xml" ) ;
            // Modules with no conf-files.xml are passed over without error.
            if ( !confFilesXML.exists() ) {
                continue;
            }
            
            DataObject confFileDO = Xml2DoConverter.transform( System.getProperty("server.home") +
                                          File.separator + "conf" + File.separator + moduleName + 
                                          File.separator + "conf-files.xml" );
                                          
            Iterator confFileIterator = confFileDO.getRows( "ConfFile" );
            while ( confFileIterator.hasNext() ) {
                Row confFileRow =  ( Row ) confFileIterator.next();
                String fileName = ( String ) confFileRow.get( "URL" );
                // Routing example: module Audit with DefaultAuditConfig.xml goes to populateDOXML.
                // Module Audit with any other file goes to populateConfFileTable, unless Audit is
                // in the list above or the file is bean.xml or service.xml.
                if( populateAllConfFiles.contains(moduleName) || fileName.equals("bean.xml") 
                    || fileName.equals("service.xml") || (fileName.equals("pam-conf.xml") && moduleName.equals("Authentication")) 
                    || (fileName.equals("DefaultAuditConfig.xml") && moduleName.equals("Audit")) 
                    || (fileName.equals("AuditConfig.xml") && moduleName.equals("Authentication"))) {
                    populateDOXML( info, moduleName, fileName );
                } else {
                    // Columns 3 and 4 of the ConfFile row are taken by position and written to the
                    // same positions in populateConfFileTable.
                    populateConfFileTable( info, moduleName, fileName, ( String )confFileRow.get(3), ( String )confFileRow.get(4) );
                }
            } 
            if( stop ) {
                break;
            }
        }
    }

    /** method to populate the ConfFile table using the given inputs
     * This method is used when the file is not populated using the populators but only
     * registered in the ConfFile table with the given handler and populator classes.
     */
    protected void populateConfFileTable( ConfUrlInfo info, String moduleName, String fileName, String handlerClass, String populatorClass)  throws Exception {
        // Only registers the file. The path is made canonical under server.home/conf/<module> and
        // turned into a relative path for column 2, and the handler and populator class names go
        // into columns 3 and 4.
        DataObject confFileDO = new WritableDataObject();
        Row confFileRow = new Row("ConfFile");
        confFileRow.set( 3, handlerClass );
        confFileRow.set( 4, populatorClass);
        String exactFilePath = new File( System.getProperty("server.home") +
                        File.separator + "conf" + File.separator + moduleName + 
                        File.separator + fileName).getCanonicalPath();    
        confFileRow.set( 2, ConfUrlInfo.getRelativePath( exactFilePath ) );
        confFileDO.addRow( confFileRow );
        DataAccess.add(confFileDO);
    }

    /** 
     * method to populate the config file using the populators and the conf file available */
    protected void populateDOXML( ConfUrlInfo info, String moduleName, String fileName ) throws Exception {
        LOGGER.log(Level.INFO, "populateDOXML :: ConfUrlInfo :: [{0}], moduleName :: [{1}], fileName :: [{2}]", new Object[] { info, moduleName, fileName });
        // Looks under server.dir, while populateDefaultConfigurations found conf-files.xml under
        // server.home. The two agree unless server.dir was set separately. A missing file is
        // skipped with no error.
        String moduleDir = System.getProperty("server.dir") + File.separator + "conf" + File.separator + moduleName;
        File file = new File( moduleDir + File.separator + fileName);
        if ( file.exists() ) { //Adding from xml file
            // A one-row ConfFile object naming the file is what
            // DataAccessPopulationHandler.populate reads, together with the module info.
            DataObject confFileDO = new WritableDataObject();
            Row confFileRow = new Row("ConfFile");
            confFileRow.set( "URL", fileName );
            confFileDO.addRow( confFileRow );
            DataAccessPopulationHandler dapHandler = new DataAccessPopulationHandler();
            dapHandler.populate( info, confFileDO );
        }
        LOGGER.log(Level.INFO, "Exiting from populateDOXML");
    }

    /** method to create backup table and copy all the data */
    protected void doBackUp( List<String> tableNamesToBeBackedUp ) throws Exception {
        LOGGER.log(Level.INFO, "Entering doBackUp() method");
        Connection conn = null;
        Statement stmt = null;
        try{
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            // List in reverse order
            int index = tableNamesToBeBackedUp.size()-1;
            String sql = null;
            String tableName;
            for( ; index >= 0 ; index--) {
                tableName = tableNamesToBeBackedUp.get(index);
                // Each backup is a new table whose name is the original name reversed, built by
                // getSQLToCreateBackupTable.
                sql = getSQLToCreateBackupTable(tableName);
                execute(stmt, sql);
            }
        }finally {
            safeClose(stmt);
            safeClose(conn);
            LOGGER.log(Level.INFO, "Exiting doBackUp() method");
        }
    }

    /**
     * Returns foreign key name mapped to the table that owns it, for keys declared on application
     * tables that reference a non-application table. Application IDs are every SB_Applications row
     * whose name is not in the given list. A key name seen twice keeps the last table read.
     */
    protected Map<String, String> getAppFKsReferringFWTables(String[] frameworkModuleNames) throws Exception {
        List<Integer> appModuleIDs = getAppModuleApplIDs(frameworkModuleNames);

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT `c`.`CONSTRAINT_NAME`, `t`.`TABLE_NAME`, `f`.`FK_REF_TABLE_ID` FROM `ConstraintDefinition` `c` "+
                "INNER JOIN `FKDefinition` `f` on `c`.`CONSTRAINT_ID` = `f`.`FK_CONSTRAINT_ID` INNER JOIN `TableDetails` t "+
                "ON `c`.`TABLE_ID` = `t`.`TABLE_ID` WHERE `f`.`FK_REF_TABLE_ID` IN (SELECT TABLE_ID FROM `TableDetails` WHERE `APPL_ID` NOT IN (");
        // The same ID list appears twice: once to exclude the referenced tables and once to
        // restrict the owning tables.
        for(int index=0; index<appModuleIDs.size(); index++) {
            if(index != 0) {
                sb.append(", ");
            }
            sb.append(appModuleIDs.get(index));
        }
        sb.append(")) AND c.TABLE_ID IN (SELECT TABLE_ID FROM TableDetails WHERE APPL_ID IN (");
        for(int index=0; index<appModuleIDs.size(); index++) {
            if(index != 0) {
                sb.append(", ");
            }
            sb.append(appModuleIDs.get(index));
        }
        sb.append("))");

        Map<String, String> fkNameVsTableName = new HashMap<String, String>();
        String sql = sb.toString();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            rs = executeQuery(stmt, sql);
            while( rs.next() ) {
                fkNameVsTableName.put(rs.getString(1), rs.getString(2));
            }

            return fkNameVsTableName;
        } finally {
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
            LOGGER.log(Level.INFO, "Exiting getAppFKsReferringFWTables() method");
        }
    }

    /**
     * Uses the old framework names, so the keys found are those from application tables into old
     * framework tables. They are dropped before dropOldFrameworkTables because neither MySQL nor
     * MSSQL drops a table that is still referenced by a foreign key.
     */
    protected void dropAppFKsRefFrameworkTables() throws Exception {
        Map<String, String> fkNameVsTableName = getAppFKsReferringFWTables(frameworkOldModuleNames);
        
        //  Drop those FK
        String sql = null;
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            for(String fkName : fkNameVsTableName.keySet()) {
                String tableName = fkNameVsTableName.get(fkName);
                AlterTableQuery atq = new AlterTableQueryImpl( tableName );
                atq.removeForeignKey(fkName);
                if(dbType == MSSQL) {
                    ((AlterOperation)atq.getAlterOperations().get(0)).handleIndexForFK = false;
                }
                sql = relAPI.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                execute(stmt, sql);
            }
        } finally {
            safeClose(stmt);
            safeClose(conn);
            LOGGER.log(Level.INFO, "Exiting getAppFKsReferringFWTables() method");
        }
    }

    /**
     * Uses the new framework names and the freshly loaded metadata to find the application keys
     * into framework tables, then adds each key from its definition looked up by name. On MySQL
     * the generated SQL runs on this statement; on MSSQL relAPI.alterTable performs the change.
     */
    protected void createAppFKsRefFrameworkTables() throws Exception {
        Map<String, String> fkNameVsTableName = getAppFKsReferringFWTables(frameworkNewModuleNames);
        LOGGER.log(Level.INFO, "createAppFKsRefFrameworkTables :: fkNameVsTableName :: {0}", fkNameVsTableName);
        
        //  create those FK
        String sql = null;
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            for(String fkName : fkNameVsTableName.keySet()) {
                String tableName = fkNameVsTableName.get(fkName);
                AlterTableQuery atq = new AlterTableQueryImpl( tableName );
                atq.addForeignKey(MetaDataUtil.getForeignKeyDefinitionByName(fkName));
                LOGGER.log(Level.INFO, "Processing the FK :: {0}, {1}", new Object[]{fkName, MetaDataUtil.getForeignKeyDefinitionByName(fkName)});
                if(dbType == MYSQL) {
                    sql = relAPI.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                    execute(stmt, sql);
                } else {
                    relAPI.alterTable(atq);
                }
            }
        } finally {
            safeClose(stmt);
            safeClose(conn);
            LOGGER.log(Level.INFO, "Exiting createAppFKsRefFrameworkTables() method");
        }
    }

    /**
     * Collects the APPL_ID of every application whose name is not in the given list. Example: with
     * the old list, a row named "Audit" counts as an application because Audit is not among the
     * old names.
     */
    protected List<Integer> getAppModuleApplIDs (String[] frameworkModuleNames) throws Exception {
        List<Integer> appModuleIDs = new ArrayList<Integer>();
        String sql = "SELECT `APPL_ID` FROM `SB_Applications` WHERE APPL_NAME NOT IN (" + getModuleNamesStr(frameworkModuleNames) +")";

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            rs = executeQuery( stmt, sql );
            while( rs.next() ) {
                appModuleIDs.add(rs.getInt(1));
            }

            return appModuleIDs;
        } finally {
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
            LOGGER.log(Level.INFO, "Exiting doBackUp() method");
        }
    }
    
    /**
     * Drops tables in list order, which is descending TABLE_ID when the list comes from
     * getTableNamesToBeBackedUp. The first failing drop stops the loop, and the rest of the tables
     * stay in place.
     */
    protected void dropOldFrameworkTables( List<String> oldFrameworkTableNames ) throws Exception {
        LOGGER.log(Level.INFO, "Entering dropOldFrameworkTables() method");
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            String sql = null;
            for(int index=0; index<oldFrameworkTableNames.size(); index++) {
                String tableName = oldFrameworkTableNames.get(index);
                sql = "DROP TABLE "+name(tableName);
                execute(stmt, sql);
            }
        }finally {
            safeClose(stmt);
            safeClose(conn);
            LOGGER.log(Level.INFO, "Exiting dropOldFrameworkTables() method");
        }
    }

    /** 
     * To create the required tables to load the configurations */
    protected void createFrameworkModuleTables() throws Exception {
        // Loads the meta and persistence dictionaries from the classpath and creates their tables.
        // It then parses the dynamic value handlers and starts the sequence generator and
        // preprocessor, and commits each dictionary's metadata in its own transaction. Only after
        // that are the other framework modules loaded with table creation, and the application
        // modules without it.
        URL ddURL = null;
        
        //Load meta dd
        ddURL = DataDictionary.class.getResource( "conf/meta-dd.xml" );
        LOGGER.log(Level.INFO, "Going to load the DDURL :: [{0}]", ddURL);
        DataDictionary metaDD = MetaDataAccess.loadDataDictionary( ddURL, false );
        DataAccess.createTables( metaDD.getName() );

        //Load persistance dd
        ddURL = DataDictionary.class.getResource( "conf/data-dictionary.xml" );
        LOGGER.log(Level.INFO, "Going to load the DDURL :: [{0}]", ddURL);
        DataDictionary persDD = MetaDataAccess.loadDataDictionary( ddURL, false );
        DataAccess.createTables( persDD.getName() );
        
        URL dynValURL = DataDictionary.class.getResource( "conf/dynamic-value-handlers.xml" );
        DynamicValueHandlerRepositry dynValRep = new DynamicValueHandlerRepositry();
        dynValRep.parse( dynValURL );

        PersistenceInitializer.initializeSeqGenerator();
        LOGGER.log(Level.INFO, "SequenceGenerator initialized.");
        
        PersistenceInitializer.initializePreprocessor();
        LOGGER.log(Level.INFO, "PreProcessor initialized.");
        // Set only after the sequence generator and preprocessor are initialized and before any
        // dictionary is written through DataAccess.
        SchemaBrowserUtil.setReady(true);

        DataAccess.getTransactionManager().begin();
        DataAccess.addDataDictionary(metaDD);
        LOGGER.log(Level.INFO, "Added metaDD details in DB");
        DataAccess.getTransactionManager().commit();
        DataAccess.getTransactionManager().begin();
        DataAccess.addDataDictionary(persDD);
        LOGGER.log(Level.INFO, "Added persDD details in DB");
        DataAccess.getTransactionManager().commit();

        // the first two framework modules are handled above
        for(int index = 2; index < frameworkNewModuleNames.length; index++) {
            LOGGER.log(Level.INFO, "Going to process the framework module :: [{0}]", frameworkNewModuleNames[index]);
            loadDD(frameworkNewModuleNames[index], true);
        }

        // Application tables already hold data, so their dictionaries are loaded without creating
        // tables. The metadata is still needed later for the trigger and foreign key steps.
        for(int index = 0; index < newApplicationModuleNames.length; index++) {
            LOGGER.log(Level.INFO, "Going to process the application module :: [{0}]", newApplicationModuleNames[index]);
            loadDD(newApplicationModuleNames[index], false);
        }

        LOGGER.log(Level.INFO, "Exiting createFrameworkModuleTables() method");
    }

    /**
     * Prefers dd-files.xml over data-dictionary.xml in the module's conf folder. When neither
     * exists, no dictionary is loaded and no error is raised. The dynamic value handlers file is
     * optional too.
     */
    protected void loadDD(String moduleName, boolean createTables) throws Exception {
        // load data dictionary
        File ddFile = new File( System.getProperty("server.home") +
                                File.separator + "conf" + File.separator +
                                moduleName + File.separator + "dd-files.xml" );
        if(!ddFile.exists()) {
            ddFile = new File( System.getProperty("server.home") +
                    File.separator + "conf" + File.separator +
                    moduleName + File.separator + "data-dictionary.xml" );
        }
        if(ddFile.exists()) {
            URL ddURL = ddFile.toURL();
            LOGGER.log(Level.INFO, "Going to load the DDURL :: [{0}]", ddURL);
            MetaDataAccess.loadDataDictionary( ddURL, createTables );
        }
        
        File dvhFile = new File( System.getProperty("server.home") +
                File.separator + "conf" + File.separator +
                moduleName + File.separator + "dynamic-value-handlers.xml" );
        if(dvhFile.exists()) {
            DynamicValueHandlerRepositry dynValRep = new DynamicValueHandlerRepositry();
            LOGGER.log(Level.INFO, "Going to load the DVH URL :: [{0}]", dvhFile.toURL());
            dynValRep.parse( dvhFile.toURL() );
        }
    }
    
    /** method to return the old table names to be backed upped */
    protected List<String> getTableNamesToBeBackedUp() throws Exception {
        LOGGER.log(Level.INFO, "Entering getTableNamesToBeBackedUp() method");

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            // get tables for old framework modules
            String sql = "SELECT `TABLE_NAME` FROM `TableDetails` INNER JOIN `SB_Applications` ON `TableDetails`.`APPL_ID` = `SB_Applications`.`APPL_ID` WHERE `APPL_NAME` IN (" +
                    getModuleNamesStr(frameworkOldModuleNames) + ") ORDER BY `TABLE_ID` DESC"; // make sure ordered by table id in desc order

            List<String> tableNamesToBeBackedUp = new ArrayList<String>();

            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            rs = executeQuery( stmt, sql );
            while( rs.next() ) {
                tableNamesToBeBackedUp.add(rs.getString(1));
            }

            return tableNamesToBeBackedUp;
        }finally {
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
            LOGGER.log(Level.INFO, "Exiting getTableNamesToBeBackedUp() method");
        }
    }
    
    /**
     * Example: {"A","B"} gives 'A', 'B', and an empty array gives an empty string. Names are
     * inserted without escaping.
     */
    protected String getModuleNamesStr(String []moduleNames) {
        StringBuilder sb = new StringBuilder();
        // Put module names in single quotes and comma separated string
        for(String moduleName : moduleNames) {
            if(sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("'").append(moduleName).append("'");
        }
        return sb.toString();
    }
    
    /** method to reverse the name */
    static String reverse( String name ) throws Exception {
        StringBuilder sb = new StringBuilder();
        for( int i = name.length() - 1; i >=  0 ; i-- ) {
            sb.append( name.charAt( i ) );
        }
        return sb.toString();
    }
    
    /** method to return the select from query to create a table and copies data from the old table */
    protected String getSQLToCreateBackupTable(String actualTableName) throws Exception {
        String reverseTableName = reverse( actualTableName );
        String sql = null;
        if( dbType == MYSQL ) {
            // create table
            sql = "CREATE TABLE "+name(reverseTableName)+" SELECT * FROM "+name(actualTableName);
        } else {
            sql = "SELECT * INTO "+name(reverseTableName)+" FROM "+name(actualTableName);
        }
        return sql;
    }

    /**
     * Ignores null and prints close failures instead of throwing them, so cleanup in a finally
     * block cannot replace the exception that caused it.
     */
    protected void safeClose(Connection c) {
        try {
            if(c != null) {
                c.close();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    protected void safeClose(Statement s) {
        try {
            if(s != null) {
                s.close();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    protected void safeClose(ResultSet r) {
        try {
            if(r != null) {
                r.close();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the caller's statement and returns the first matching SERVICE_ID, or null if none
     * exists. Under JDBC rules, running another query on the same statement closes any result set
     * it had open.
     */
    protected String getServiceID (Statement stmt)throws Exception {
        String sql = "SELECT `SERVICE_ID` FROM `AaaService` WHERE NAME = 'System'";
        ResultSet rs  = null;
        try {
            rs = executeQuery(stmt, sql);
            if(rs.next()) {
                return rs.getString(1);
            }
            LOGGER.log(Level.INFO, "Service ID for System is not present and null is returned");
            return null;
        } finally {
            safeClose(rs);
        }
    }

    /**
     * Finds every SCHAR column of the new application modules from the metadata tables and
     * migrates each one. All table and column pairs are read and stored first, and each column is
     * then converted on its own connection.
     */
    protected void migrateSCHARColumns() throws Exception {
        LOGGER.log(Level.INFO, "Entering into migrateSCHARColumns");
        
        if(!supportsEncryption) {
          LOGGER.log(Level.INFO, "This version of DB does not support SCHAR, hence handling for SCHAR conversion is ignored.");
          return;
        }
        
        // select all the SCHAR columns from the meta tables
        String sql = "SELECT `t`.`TABLE_NAME`, `c`.`COLUMN_NAME` FROM `TableDetails` `t` INNER JOIN `ColumnDetails` `c` ON `t`.`TABLE_ID` = `c`.`TABLE_ID` "+
            "INNER JOIN `SB_Applications` `s` ON `t`.`APPL_ID` = `s`.`APPL_ID` WHERE `s`.`APPL_NAME` IN (";
        for(int index = 0; index < newApplicationModuleNames.length; index++) {
            String applName = newApplicationModuleNames[index];
            sql += "'" +applName+"'";
            if(index < newApplicationModuleNames.length-1) {
                sql += ", ";
            }
        }
        // Only columns whose metadata type is SCHAR are selected. Each result is kept as
        // "table:column" and split back into two names below.
        sql += ") AND `c`.`DATA_TYPE` = 'SCHAR'";
        
        Connection c = null;
        Statement s = null;   
        ResultSet r = null;
        List<String> colNames = new ArrayList<String>();
        try {
            c = relAPI.getConnection();
            s = c.createStatement();
            r = executeQuery (s , sql);
            while(r.next()) {
                colNames.add(r.getString(1)+":"+r.getString(2));
            }
            for(String colName : colNames) {
                String []names = colName.split(":");
                migrateSCHARColumn( names[0] , names[1] );
            }
        } finally {
            safeClose(r);
            safeClose(s);
            safeClose(c);
            LOGGER.log(Level.INFO, "Exiting from migrateSCHARColumns");
        }
    }

    /**
     * Hook for the key used to decrypt old MySQL values. It reads the ECTag system property with a
     * default, and subclasses may return a value per column.
     */
    protected String getOldMySQLECTag(String tableName, String columnName) throws Exception {
        return System.getProperty("ECTag", "Mickey");
    }

    /**
     * Hook naming the MySQL function applied to old values in fillPlainDataInTempColumn.
     */
    protected String getOldMySQLDecFunction(String tableName, String columnName) throws Exception {
        return "DECODE";
    }

    /**
     * Copies the decrypted value of each row into the temporary column. Example on MySQL for table
     * Users and column PWD: UPDATE `Users` SET `DWP` = DECODE(`PWD`, '<tag>'). On MSSQL,
     * decryptbykeyautocert with the named certificate is used, and the result is converted to
     * NVARCHAR(4000).
     */
    protected void fillPlainDataInTempColumn(Statement s, String tableName, String columnName, String tempColumnName) throws Exception {
        String sql = null;
        if(dbType == MYSQL) {
            // Update or fill in the value for temp column after decryption from actual column
            sql = "UPDATE `"+tableName+"` SET `"+tempColumnName+"` = "+
                getOldMySQLDecFunction(tableName, columnName)+
                "(`"+columnName+"`, '"+getOldMySQLECTag(tableName, columnName)+"')";
        } else {
            // update value into temp column
            sql = "UPDATE \"" + tableName + "\" SET \"" + tempColumnName +
                    "\" = convert(NVARCHAR(4000),decryptbykeyautocert(cert_id('"
                    + certificateName + "'),NULL,\"" + columnName + "\"))";
            execute(s, sql);
        }
        execute(s, sql);
    }
 
    /**
     * Converts one column in place through a temporary column named with the reversed column name.
     * The plain value is copied out, the column type is changed, and the column is re-encrypted
     * from the copy before the copy is dropped. Each statement runs on its own, so a failure
     * partway leaves the temporary column and any partly converted data behind.
     */
    protected void migrateSCHARColumn(String tableName, String columnName) throws Exception {
        LOGGER.log(Level.INFO, "migrateSCHARColumn :: tableName :: [{0}], columnName :: [{1}]", new Object[] {tableName, columnName});
        Connection c = null;
        Statement s = null;
        try {
            c = relAPI.getConnection();
            s = c.createStatement();
            String sql = null;
            if(dbType == MYSQL) {
                sql = "ALTER TABLE `"+tableName+"` ADD `"+reverse(columnName)+"` BLOB";
                execute(s, sql);
                // The plain values must be copied before the MODIFY below changes the column type.
                fillPlainDataInTempColumn(s, tableName, columnName, reverse(columnName));
                sql = "ALTER TABLE `"+tableName+"` MODIFY `"+columnName+"` BLOB";
                execute(s, sql);
                // Reads the ECTag property directly instead of calling getOldMySQLECTag, so
                // overriding that hook changes only the decryption key.
                sql = "UPDATE `"+tableName+"` SET `"+columnName+"` = AES_ENCRYPT(`"+reverse(columnName)+"`, '"+System.getProperty("ECTag", "Mickey")+"')";
                execute(s, sql);
                sql = "ALTER TABLE `"+tableName+"` DROP `"+reverse(columnName)+"`";
                execute(s, sql);
            } else {
                sql = "ALTER TABLE \"" + tableName + "\" ADD \"" + reverse(columnName) + "\" NVARCHAR(4000)";
                execute(s, sql);
                // The key is opened on this connection's session, because ENCRYPTBYKEY returns
                // NULL unless the symmetric key is open. The key is closed again after the
                // encrypting update.
                sql = "OPEN SYMMETRIC KEY " + symmKeyName + " DECRYPTION BY CERTIFICATE " + certificateName;
                execute(s, sql);
                fillPlainDataInTempColumn(s, tableName, columnName, reverse(columnName));
                // The old contents are already copied to the temporary column, so they are cleared
                // before the type change to VARBINARY(MAX).
                sql = "UPDATE \"" + tableName + "\" SET \"" + columnName
                        + "\" = CONVERT(VARBINARY, '')";
                execute(s, sql);
                sql = "ALTER TABLE \"" + tableName + "\" ALTER COLUMN \""
                        + columnName + "\" VARBINARY(MAX)";
                execute(s, sql);
                sql = "UPDATE \"" + tableName + "\" SET \"" + columnName
                        + "\" = ENCRYPTBYKEY(KEY_GUID('" + symmKeyName + "'), \""
                        + reverse(columnName) + "\")";
                execute(s, sql);
                sql = "CLOSE SYMMETRIC KEY " + symmKeyName;
                execute(s, sql);
                sql = "ALTER TABLE \"" + tableName + "\" DROP COLUMN \"" + reverse(columnName) + "\"";
                execute(s, sql);
            }
            LOGGER.log(Level.INFO, "Successfully migrated the SCHAR column ["+tableName+"].["+columnName+"]");
        } finally {
            safeClose(s);
            safeClose(c);
        }
    }

    /**
     * Populates the application default AAA settings
     */
    protected void populateApplicationAAAEntries() throws Exception {
        // Maps each module name (column 3) to its ID (column 1). For each new application module
        // found, it adds an AaaModuleService row with that ID and 1. When a ServiceProperties row
        // has PROPERTY FGA and VALUE true, it adds AaaDisableAuth rows for the Authentication and
        // Authorization module IDs. Everything is written in one add call.
        LOGGER.log(Level.INFO, "Entering into populateApplicationAAAEntries");
        try {
            DataObject moduleDO = DataAccess.get("Module",(Criteria)null);
            // moduleName , ModuleId
            Properties p = new Properties();
            Iterator iterator = moduleDO.getRows("Module");
            while(iterator.hasNext())
                {
                Row r = (Row)iterator.next();
                p.setProperty(r.get(3).toString(), r.get(1).toString());
                }

            DataObject data = new WritableDataObject();
            for( int index = 0; index < newApplicationModuleNames.length; index++) {
                // Application modules missing from the Module table are skipped, with no row
                // added.
                if(p.getProperty(newApplicationModuleNames[index], null) != null)
                    {
                    Row row = new Row("AaaModuleService");
                    row.set(2, p.getProperty(newApplicationModuleNames[index]));
                    row.set(3, 1);
                    data.addRow(row);
                    }  
            }
            Criteria criteria = new Criteria(Column.getColumn("ServiceProperties", "PROPERTY"), "FGA", 0);
            criteria = criteria.and(Column.getColumn("ServiceProperties", "VALUE"), true, 0);
            DataObject servicePropDO = DataAccess.get("ServiceProperties",criteria);
            if(servicePropDO.getRow("ServiceProperties") != null)
                {
                Row row = new Row("AaaDisableAuth");
                row.set(1, p.getProperty("Authentication"));
                data.addRow(row);
                row = new Row("AaaDisableAuth");
                row.set(1, p.getProperty("Authorization"));
                data.addRow(row);
                }
            LOGGER.log(Level.INFO, "Going to the add the DO :: {0}", data);
            DataAccess.add(data);
        } finally {
            LOGGER.log(Level.INFO, "Exiting from populateApplicationAAAEntries");
        }
    }

    /**
     * Adds one ServerStatus row holding the local host name, or "localhost" if the lookup throws,
     * with 3 in column 3.
     */
    protected void populateServerStatus() throws Exception {
        LOGGER.log(Level.INFO, "Entering into populateServerStatus");

        try{
            DataObject data = new WritableDataObject();
            Row serverRow = new Row("ServerStatus");
            try {
              serverRow.set(2, InetAddress.getLocalHost().getHostName());
            } catch (Exception e) {
              serverRow.set(2, "localhost");
            }
            serverRow.set(3,Integer.valueOf(3));
            data.addRow(serverRow);
            DataAccess.add(data);
        }
        finally{
            LOGGER.log(Level.INFO, "Exiting from populateServerStatus");
        }
    }
    
    /**
     * Replays a script one line at a time, so each statement must fit on one line. Blank lines and
     * lines starting with # or -- are skipped, and one trailing semicolon is removed. A failing
     * statement is logged and skipped, so later lines still run.
     */
    protected void loadDataFromBackupTables(URL sqlFileURL) throws Exception {
    	  URLConnection c = sqlFileURL.openConnection();
    	  Connection conn = null;
        Statement stmt = null;
        try {
        	  conn = relAPI.getConnection();
            stmt = conn.createStatement();
        	  // Looked up once before any script line runs. Each line is then executed through
        	  // execute, so backticks are converted on MSSQL.
        	  String systemServiceID = getServiceID(stmt);
            
        	  BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream()));
            String line = null;
            while( (line = reader.readLine()) != null ) {
          	  line = line.trim();
                if(line.length() ==0 || line.startsWith("#") || line.startsWith("--")) {
                    continue;
                }
                if(line.endsWith(";")) {
              	  line = line.substring(0,  line.length()-1);
                }
                if(line.indexOf("{SERVICE_ID}") >= 0) {
              	  // The placeholder is replaced on every line that contains it, whether or not
              	  // the line ended in ';'. If getServiceID
              	  // returned null, replaceAll throws here, outside the per-line catch, and the
              	  // whole load stops.
              	  line = line.replaceAll("\\{SERVICE_ID\\}", systemServiceID);
                }
                try {
                    execute( stmt, line );
                } catch(Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occured while processing the line [{0}]", line);
                    e.printStackTrace();
                }
            }
        } finally {
            safeClose(stmt);
            safeClose(conn);
        }
    }

    /**
     * The order carries the dependencies: backups before drops, foreign key drops before table
     * drops, and dictionaries before any population. Triggers are dropped before the foreign keys
     * are recreated and are rebuilt afterward. Any exception ends the sequence and reaches
     * install.
     */
    public void installPatch( Properties properties ) throws Exception {
        List<String> tableNamesToBeBackedUp = getTableNamesToBeBackedUp();
        LOGGER.log(Level.INFO, "tableNamesToBeBackedUp :: {0}", tableNamesToBeBackedUp);

        doBackUp(tableNamesToBeBackedUp);
    
        dropAppFKsRefFrameworkTables();
        dropOldFrameworkTables(tableNamesToBeBackedUp);

        createFrameworkModuleTables();

        populateModuleTable();
        // First pass covers Persistence through CustomView in module order. The second pass, after
        // the script, covers TaskEngine to the last module.
        populateDefaultConfigurations( "Persistence", "CustomView" );

        // The script is the classpath resource /conf/ plus the sql.file property. If it is absent,
        // getResource gives null and openConnection throws a NullPointerException, which aborts
        // the install.
        loadDataFromBackupTables(MicKeyToMickeyLitePostProcessor.class.getResource("/conf/"+properties.getProperty("sql.file")) );

        populateDefaultConfigurations( "TaskEngine", null );

        dropFKTriggersInAppTables();
        createAppFKsRefFrameworkTables();
        createFKTriggersForAppTables();
        migrateSCHARColumns();
        populateApplicationAAAEntries();
        populateServerStatus();
    }

    public void stopDB( Properties properties ) throws Exception {
        PersistenceInitializer.stopDB();
    }

    /**
     * Returns 1 after initialize, installPatch and stopDB all succeed, and 9 on any exception. A
     * missing module-names property fails at split, and any failure also skips stopDB.
     */
    public int install( Properties properties ) {
        try {
            initialize(properties.getProperty("old.app.module.names").split(","), properties.getProperty("new.app.module.names").split(","));
            installPatch( properties );
            stopDB( properties );
            return 1;
        } catch( Exception e ) {
            e.printStackTrace();
            return 9;
        }
    }

    /**
     * Performs no work and only returns 5.
     */
    public int revert( Properties properties ) {
        return 5;
    }

    public String getErrorMsg() {
        return "Not handled !!!";
    }

    public Object[] getFilesToModify() {
        // Returns null, so no files are named for modification.
        return null;
    }

    public boolean isFilesToBeBackedUp() {
        return true;
    }
}
