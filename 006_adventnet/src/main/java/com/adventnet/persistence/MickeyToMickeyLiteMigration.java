/*
 * Migrates a product database from an older set of persistence framework modules to a newer one,
 * as an update-installer step entered through install. install fixes the server directories,
 * initialize boots the persistence layer and stores the database flavour, connection source and
 * module lists in static fields, and installPatch runs one fixed sequence: back up and drop old
 * framework tables, unpack EEARs, create new framework tables, repopulate conf and UVH data,
 * replay a SQL script over the backups, apply schema and data changes, then restore keys,
 * triggers, personalities and metadata. Raw SQL is written with backticks and rewritten per
 * database by getDBSpecificSQL.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.mssql.MssqlSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ElementTransformer;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.DOXMLChangeListener;
import com.adventnet.persistence.migration.MigrationUtil;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.DataAccessPopulationHandler;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.framework.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Migrates the product database from the old framework modules
 * to the new framework modules.
 */
public class MickeyToMickeyLiteMigration implements PrePostProcessInterface {
    private static final Logger LOGGER = Logger.getLogger(MickeyToMickeyLiteMigration.class.getName());
    
    /**
     * Codes stored in dbType. initialize maps a DBName of mysql to MYSQL and postgres to POSTGRES;
     * any other name, not only an SQL Server one, becomes MSSQL.
     */
    protected static final int MYSQL = 1;
    protected static final int MSSQL = 2;
    protected static final int POSTGRES = 3;
    
    /**
     * Set once by initialize and read by name, getDBSpecificSQL, the trigger methods and the FK
     * re-creation. Before initialize runs it is 0, which matches none of the three codes, so
     * getDBSpecificSQL then returns SQL unchanged and name() wraps names in double quotes.
     */
    protected static int dbType;
    /**
     * Stays true for MySQL and PostgreSQL; for MSSQL initialize replaces it with whether the
     * server's major version is above 8.
     */
    private static boolean supportsEncryption= true;
    
    /**
     * Filled by initialize; every JDBC helper here takes its connection from it, so calling any of
     * them before initialize fails with a NullPointerException.
     */
    private static RelationalAPI relAPI = null;
    
    /**
     * Used only as a set of application names: getTableNamesToBeBackedUp selects the tables of
     * these modules for backup and drop, and dropAppFKsRefFrameworkTables passes it on so every
     * other application counts as an app module.
     */
    private static String [] frameworkOldModuleNames = {"MetaPersistence", "Persistence", "DeploymentManager", "CoreContainer", "Security", "Reporting", "WorkEngine", "ClientFramework", "ClientComponents"};
    /**
     * Order matters here. createFrameworkModuleTables and the personality loop in installPatch
     * start at index 2, because the first two modules are created from the bundled meta-dd and
     * data-dictionary resources, and installPatch loads the bundled personality file for the
     * module at index 1.
     */
    private static String [] frameworkNewModuleNames = {"MetaPersistence", "Persistence", "I18n", "Audit", "Authentication", "Authorization", "CustomView", "TaskEngine", "WorkEngine", "ClientFramework", "ClientComponents"};
    
    /**
     * Parallel to newApplicationModuleNames: entry i names the old module directory inside the
     * extracted EEAR whose data dictionary and conf files pair with new module i. initialize
     * replaces both arrays; installPatch indexes the new array by the old one's length and
     * createFrameworkModuleTables does the reverse, so unequal lengths throw
     * ArrayIndexOutOfBoundsException.
     */
    private static String [] oldApplicationModuleNames =  {"AdventNetAsset.ear", "AdventNetCMDB.ear", "AdventNetHelpDesk.ear", "AdventNetHelpDeskDynamic.ear", "AdventNetServiceDeskWC.ear"};
    private  static String [] newApplicationModuleNames =  {"Asset", "CMDB", "Helpdesk", "HelpDeskDynamic", "ServiceDesk_Client" };

    private enum installFailurePoints{
        NONE
    };

    private static installFailurePoints installFailurePoint = installFailurePoints.NONE;

    /**
     * Read from the data-source adapter properties only for MSSQL, falling back to fixed defaults
     * when the adapter omits symmetrickey.name or certificate.name; they stay null on other
     * databases.
     */
    private static String symmKeyName = null;
    private static String certificateName = null;
    /**
     * Filled by install from the update manager's sub-product lookup and handed to
     * setEEARFileName.
     */
    private String productName = null;
    /**
     * Name of the extracted EEAR directory under ppmtemp from which old application data
     * dictionaries and conf directories are read; setEEARFileName may replace this default before
     * initialize runs.
     */
    private String eearFileName = "AdventNetServiceDesk.eear";

    /**
     * Boots persistence and records the database flavour. For MSSQL it also opens one connection
     * to read the server version and the adapter's key names, closing it in the finally block even
     * if the metadata call throws. The module arrays are replaced last, so a failure earlier
     * leaves the built-in defaults in place.
     */
    protected void initialize(String[] oldAppModuleNames, String[] newAppModuleNames) throws Exception {
        // Each default applies only when the property is unset, so values given on the command
        // line take precedence.
        System.setProperty("tier-type", System.getProperty("tier-type", "BE"));
        System.setProperty("db.home", System.getProperty("db.home", "../pgsql/"));
        LOGGER.log(Level.INFO, "Going to initializeDB :: "+System.getProperty("server.home"));
        // initializeDB must run first: RelationalAPI.getInstance and getConfigurationValue below
        // both depend on the configuration it loads from server.home/conf.
        PersistenceInitializer.initializeDB(System.getProperty("server.home")+File.separator+"conf");
        relAPI = RelationalAPI.getInstance();
        String dbName = PersistenceInitializer.getConfigurationValue("DBName").toLowerCase(Locale.ENGLISH);
                
        dbType = dbName.equals("mysql")?MYSQL:dbName.equals("postgres")?POSTGRES:MSSQL;
        if(dbType == MSSQL) {
            Connection c = null;

            try {
                c = relAPI.getConnection();
                DatabaseMetaData metaData = c.getMetaData();
                int version = metaData.getDatabaseMajorVersion();

                // if connecting to SQL SERVER 2000, disable encryption.
                supportsEncryption= version > 8 ? true : false;

                // The DSAdapter value names the property set holding this adapter's settings, from
                // which the key and certificate names are taken.
                String adapterType = PersistenceInitializer.getConfigurationValue("DSAdapter");
                Properties adapterProps = PersistenceInitializer.getConfigurationProps(adapterType);
                symmKeyName= adapterProps.getProperty("symmetrickey.name","ZOHO_SYMM_KEY");
                certificateName= adapterProps.getProperty("certificate.name","ZOHO_CERT");
            

            }
            finally {
                safeClose(c);
            }
            
        }

        LOGGER.log(Level.INFO, "Initialized RelationalAPI");
        oldApplicationModuleNames = oldAppModuleNames;
        newApplicationModuleNames = newAppModuleNames;
    }

    public static void main(String [] args) throws Exception{
    }    
    
    /**
     * Quotes an identifier for raw SQL: backticks on MySQL, double quotes on MSSQL, and nothing on
     * PostgreSQL, where an unquoted name is folded to lower case. For example, "Foo" becomes `Foo`
     * on MySQL and "Foo" in double quotes on MSSQL, but stays Foo on PostgreSQL.
     */
    protected String name(String name) {
        if(dbType == POSTGRES) {
            return name;
        }
        String quotes = dbType == MYSQL?"`":"\"";
        return quotes+name+quotes;
    }
    
    private String getDBSpecificSQL(Statement stmt, String sql)throws Exception {
        if(dbType == MSSQL) {
            sql = sql.replaceAll("`", "\"");
            LOGGER.log(Level.INFO, "getDBSpecificSQL :: [{0}]", sql);
        }
        else if(dbType == POSTGRES) {
            sql = sql.replaceAll("`", "");
            LOGGER.log(Level.INFO, "getDBSpecificSQL :: [{0}]", sql);
        }
        else if(dbType == MYSQL) {
            sql = sql.replaceAll("'true'", "true");
            sql = sql.replaceAll("'false'", "false");
        
            // The rewrite fires only when ROW_NUMBER appears after the first character. Everything
            // from ROW_NUMBER up to the first ")," after it is replaced, keeping the comma.
            // Example: "SELECT a, ROW_NUMBER() OVER (ORDER BY a), b FROM t" becomes "SELECT a,
            // (@row_number:=@row_number + 1) AS num, b FROM t". If no ")," follows, endIdx is -1
            // and the tail restarts at index 0.
            int row_number_idx = sql.indexOf("ROW_NUMBER");
            if(row_number_idx > 0) {
                stmt.execute("SET @row_number = 0;");
                int endIdx = sql.indexOf("),", row_number_idx);
                sql = sql.substring(0, row_number_idx) + " (@row_number:=@row_number + 1) AS num" + sql.substring(endIdx + 1);
            }
        }
        return sql;
    }
    
    /**
     * Runs a statement whose result is not needed, logging the SQL after dialect translation so
     * the log shows what actually ran.
     */
    protected void execute(Statement stmt, String sql) throws Exception {
        sql = getDBSpecificSQL(stmt, sql);
        LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]", sql);
        stmt.execute(sql);
    }
    
    /**
     * Logs the SQL before translation, unlike execute. The returned ResultSet belongs to stmt, so
     * by JDBC rules the next execute or executeQuery on the same Statement closes it.
     */
    protected ResultSet executeQuery(Statement stmt, String sql) throws Exception{
        LOGGER.log(Level.INFO,"Going to execute the SQL :: [{0}]", sql);
        return stmt.executeQuery(getDBSpecificSQL(stmt, sql));
    }
    
    
    /**
     * Drops, on MSSQL only, the per-table FK trigger for every table in the data dictionary of
     * each new application module. The dictionaries must already be registered with MetaDataUtil,
     * which loadAppDD does during createFrameworkModuleTables. The first failing DROP aborts the
     * loop and the exception propagates after the statement and connection are closed.
     */
    protected void dropFKTriggersInAppTables()throws Exception {
        LOGGER.log(Level.INFO,"dropFKTriggersInAppTables :: Entering");    
        if(dbType != MSSQL) {
            LOGGER.log(Level.INFO,"Returning from dropFKTriggersInAppTables since it is not MsSQL instance");
            return;
        }
        
        Connection conn = null;
        Statement stmt = null;
        
        try {
            MssqlSQLGenerator sqlGen = new MssqlSQLGenerator();
            conn = relAPI.getConnection();
            stmt = conn.createStatement();

            for(String moduleName : newApplicationModuleNames) {
                DataDictionary dd = MetaDataUtil.getDataDictionary(moduleName);

                for(Object o : dd.getTableDefinitions()) {
                    TableDefinition td = (TableDefinition) o;
                    // Trigger names follow the <table>_Trigger convention that
                    // createFKTriggersForAppTables also searches for in sysobjects.
                    String dropFKTrigger = sqlGen.getSQLForDeleteTrigger(td.getTableName()+"_Trigger");
                    execute(stmt, dropFKTrigger);
                }
            }
        }
        finally{
            safeClose(stmt);
            safeClose(conn);
        }
        LOGGER.log(Level.INFO,"dropFKTriggersInAppTables :: Exiting");
    }
    
    /**
     * Recreates, on MSSQL only, one FK trigger per application table that is referenced by at
     * least one foreign key. Tables come from the metadata tables joined to FKDefinition on the
     * referenced table id, limited to the new application modules. A table that already has a
     * trigger of that name is skipped, so running this twice creates no duplicates.
     */
    protected void createFKTriggersForAppTables()throws Exception {
        LOGGER.log(Level.INFO,"createFKTriggersForAppTables :: Entering");    
        if(dbType != MSSQL) {
            LOGGER.log(Level.INFO,"Returning from createFKTriggersForAppTables since it is not MsSQL instance");
            return;
        }
        
        List<String> masterTableNames = new ArrayList<String>();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            StringBuilder sb = new StringBuilder();
            // Builds the quoted IN list, e.g. {"A", "B"} becomes 'A', 'B'; this is the same output
            // getModuleNamesStr would give.
            for(String s : newApplicationModuleNames) {
                if(sb.length() != 0) {
                    sb.append(", ");
                }
                sb.append("'");
                sb.append(s);
                sb.append("'");
            }
            
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            
            // A table referenced by several foreign keys appears once per key, so the loop below
            // keeps only the first occurrence. ORDER BY 1 sorts on TABLE_ID, so triggers are
            // created in table-id order.
            String sql = "SELECT `TABLE_ID`, `TABLE_NAME` FROM `TableDetails` `t` INNER JOIN `FKDefinition` `f` ON `t`.`TABLE_ID` = `f`.`FK_REF_TABLE_ID` INNER JOIN `SB_Applications` `s` ON `t`.`APPL_ID` = `s`.`APPL_ID` WHERE `s`.`APPL_NAME` IN ("+sb.toString()+") ORDER BY 1";
            rs = executeQuery(stmt, sql);
            while(rs.next()) {
                String masterTableName = rs.getString(2);
                if(!masterTableNames.contains(masterTableName)) {
                    masterTableNames.add(masterTableName);
                }
            }
            
            LOGGER.log(Level.INFO,"createFKTriggersForAppTables :: masterTableNames :: {0}", masterTableNames);
            
            MssqlSQLGenerator sqlGen = new MssqlSQLGenerator();
            for(String tableName: masterTableNames) {
                sql = "select * from sysobjects where type = 'TR' and name like '"+tableName+"_Trigger'";
                // Re-executing on the same Statement closes the previous ResultSet, which is why
                // only the last one needs closing in the finally block.
                rs = executeQuery(stmt, sql);
                if(rs.next()) {
                    LOGGER.log(Level.INFO,"Going to Skip FK Trigger creation on the table [{0}] since it already exists.", new Object[]{tableName});
                    continue;
                }
                else {
                    // The trigger body is generated from all foreign keys that refer to this
                    // table, as MetaDataUtil currently knows them, so the application FK
                    // definitions must be loaded before this runs.
                    sql = sqlGen.getSQLForCreateTrigger(tableName, MetaDataUtil.getReferringForeignKeyDefinitions(tableName));
                    execute(stmt, sql);
                }
            }
        }
        finally {
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
        }
        LOGGER.log(Level.INFO,"createFKTriggersForAppTables :: Exiting");
    }
    
    /**
     * Must run after createFrameworkModuleTables has created the Module table and before
     * populateDefaultConfigurations, which reads Module rows back in MODULEORDER. Adding rows that
     * already exist fails with whatever error DataAccess.add raises.
     */
    protected void populateModuleTable() throws Exception{
        // add the entries from module.xml to the Module table also update the MODULEORDER
        // from this xml file.. Even if the module has no conf-files.xml it should find its place in Module table
        File moduleFile = new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+"module.xml");
        DataObject moduleDO = Xml2DoConverter.transform(moduleFile.toURL());
        DataAccess.add(moduleDO);
    }
    
    
    /**
     * Processes the modules listed in Module, in MODULEORDER, from startModName through endModName
     * inclusive. For every ConfFile row in a module's conf-files.xml it either loads the whole
     * file through populateDOXML or creates a fresh ConfFile row, copies the UVH entries recorded
     * for the file's old path from the backup tables, and resolves any UVHValues the file itself
     * carries. Modules without a conf-files.xml are skipped.
     */
    protected void populateDefaultConfigurations(String startModName, String endModName)throws Exception {
        // get the order first, then the rows in order
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Module"));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("Module", "MODULEORDER"), true));
        DataObject moduleDO = DataAccess.get(sq);
        
        Iterator iterator = moduleDO.getRows("Module");
        List<String> populateAllConfFiles = new ArrayList<String>();
        populateAllConfFiles.add("Persistence");
        populateAllConfFiles.add("SQNS");
        populateAllConfFiles.add("I18n");
        populateAllConfFiles.add("CustomView");
        populateAllConfFiles.add("TaskEngine");
        populateAllConfFiles.add("WorkEngine");
        // Both flags latch. If the order were Persistence, I18n, CustomView, TaskEngine, the call
        // with ("Persistence", "CustomView") handles the first three and breaks after CustomView,
        // and the call with ("TaskEngine", null) handles TaskEngine and everything after it,
        // because null never equals a module name. An unknown startModName means nothing is
        // processed.
        boolean start = false, stop = false;
        while(iterator.hasNext()) {
            Row moduleRow = (Row)iterator.next();
            String moduleName = (String) moduleRow.get("MODULENAME");
            start = start || moduleName.equals(startModName);
            stop = stop || moduleName.equals(endModName);
            if (!start)
                continue;
            // The base URL comes from server.dir, while the conf files below are read from
            // server.home; install sets server.dir to server.home when it is unset, so both
            // normally point to the same tree.
            ConfUrlInfo info = new ConfUrlInfo(moduleName, (Long)moduleRow.get("MODULE_ID"), new File(System.getProperty("server.dir")).toURL());
            File confFilesXML = new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+moduleName+File.separator+"conf-files.xml");
            if(! confFilesXML.exists())
                continue;
            DataObject confFileDO = Xml2DoConverter.transform(System.getProperty("server.home")+File.separator+"conf"+File.separator+moduleName+File.separator+"conf-files.xml");
            Iterator confFileIterator = confFileDO.getRows("ConfFile");
            while(confFileIterator.hasNext()) {
                Row confFileRow = (Row)confFileIterator.next();
                String fileName = (String)confFileRow.get("URL");
                // This branch loads the file's data through DataAccessPopulationHandler. It is
                // taken for every file of the modules in populateAllConfFiles, for any bean.xml or
                // service.xml, and for three named files in Authentication or Audit. All other
                // files go down the ConfFile-plus-UVH path below.
                if(populateAllConfFiles.contains(moduleName) || fileName.equals("bean.xml") || fileName.equals("service.xml") || (fileName.equals("pam-conf.xml") && moduleName.equals("Authentication")) || (fileName.equals("DefaultAuditConfig.xml") && moduleName.equals("Audit")) || (fileName.equals("AuditConfig.xml") && moduleName.equals("Authentication"))) {
                    populateDOXML(info, moduleName, fileName);                	
                }
                else {                	
                    // Positions 3 and 4 of the ConfFile row are the handler and populator classes,
                    // the same positions populateConfFileTable writes.
                    DataObject confFileDAO = populateConfFileTable(info,moduleName, fileName, (String)confFileRow.get(3), (String)confFileRow.get(4));
                    // Default old location used as a suffix match against old ConfFile URLs in
                    // addUVHEntries. For module M and file f.xml it is "M.ear/conf/f.xml"; the
                    // cases below override it for modules or files stored elsewhere in the old
                    // layout.
                    String oldDOXMLPath = moduleName+".ear/conf/"+fileName;
                    if(moduleName.equals("ServiceDesk_Client")) {
                         // Old module path corresponding to the module in the eearFileName
                         oldDOXMLPath = "ServiceDeskWC.ear/conf/"+fileName;
                    }
                    else if(moduleName.equals("ClientComponents") || moduleName.equals("ClientFramework")){
                    	//ClientComponents frmaework DO populated in UVHValues table along with pattern value using conf-files.xml of ClientComponents
                        continue;
                    }
                    else if(fileName.equals("auth-policy.xml") && moduleName.equals("Helpdesk")) {
                    	// For this file the old row lives inside the product EEAR rather than the
                    	// module's own EAR, so the current eearFileName is used as the prefix.
                    	oldDOXMLPath = eearFileName+"/conf/"+fileName;
                    }
                    else if(fileName.equals("auth-conf.xml") && moduleName.equals("Helpdesk")) {
                        // For this file the old row lives under the server's own conf directory
                        // rather than inside any EAR.
                        oldDOXMLPath = "server/default/conf/"+fileName;
                    }
                    // Adds UVH rows found in the backups under the new FILEID. The two client
                    // modules never reach this point: their ConfFile row is created above, but
                    // their UVH values are filled later by populateClientUVHValues.
                    addUVHEntries(confFileDAO,oldDOXMLPath);

                    // populate dos of uvhvalues present in conf-files.xml after popuating the conffile table
                   // read the confile.xml file in which conf files from new UI components are present and populate full document in db
                   // populate dao whose mapping is given in uvhvalues
                   long fileId = (Long)confFileDAO.getFirstRow("ConfFile").get("FILEID");
                   // The conf file is parsed a second time in full so that any UVHValues it
                   // carries can be matched to rows that now exist in the database.
                   DataObject clientXMLDO = Xml2DoConverter.transform(System.getProperty("server.home")+File.separator+"conf"+File.separator+moduleName+File.separator+fileName);
                    if(clientXMLDO.containsTable("UVHValues")) {
                        clientXMLDO.set("UVHValues", "FILEID", fileId);
                        addClientTablesUVHToDB(clientXMLDO);
                   }
                }

            }
            // Checked only after the module's files are handled, which is what makes endModName
            // inclusive.
            if (stop)
                break;
        }
    }
    /**
     * Sets NAVIGATIONTYPE on the ACNavigationConfiguration rows for six fixed navigation names and
     * writes them back in one update. installPatch calls it after populateClientConfiguration, so
     * those rows exist by then; names with no row are simply not updated.
     */
    private void clientConfigurationAddedBySDPTeam() throws Exception{
        DataObject navigationConfigDO = DataAccess.get("ACNavigationConfiguration", new Criteria(Column.getColumn("ACNavigationConfiguration","NAME"), new String[]{"PopUpNavigation", "ProjectNavigation", "SDNavigation", "SWNavigation", "TaskNavigation", "UDFNavigation"}, 8));
        navigationConfigDO.set("ACNavigationConfiguration","NAVIGATIONTYPE" , "SDPCUSTOM");
        DataAccess.update(navigationConfigDO);
       
    }
    /**
     * Resolves UVH values for the two client framework modules from their conf-files.xml inside
     * the extracted client EEAR under ppmtemp. The ConfFile table is read once into memory and
     * each listed file is matched to its existing row. The UVH rows of all matched files are
     * merged into one DataObject per module, and each module's DataObject is passed once to
     * addClientTablesUVHToDB.
     */
    private void populateClientUVHValues() throws Exception {
        // Populates the UVH values of the client framework modules from their extracted conf files
       String[] clientModuleNames = {"ClientFramework", "ClientComponents"};

       DataObject getAllRowsOfConfFile = DataAccess.get("ConfFile", (Criteria)null);
       
       LOGGER.info("getallconffile :: "+getAllRowsOfConfFile);
       for (String moduleName:clientModuleNames) {


            // Maps each module to its EAR directory inside the extracted client EEAR; any name
            // other than ClientComponents gets the ClientFramework directory.
            String moduleDir= "ClientComponents".equals(moduleName)?"AdventNetCCComponents.ear":"AdventNetClientFramework.ear";

           String conFileURL = System.getProperty("server.home")+File.separator+"ppmtemp"+File.separator+"AdventNetCC.eear"+File.separator+moduleDir+File.separator+"conf"+File.separator+"conf-files.xml";
             LOGGER.info("CONFFILE URL ::"+conFileURL);
             File confFilesXML = new File(conFileURL);
             if(confFilesXML.exists()) {
               DataObject confFileDO = Xml2DoConverter.transform(conFileURL);
               Iterator<Row> confFileIterator = confFileDO.getRows("ConfFile");
               DataObject clientDO = new WritableDataObject();
               while(confFileIterator.hasNext()) {
                   Row confFileRow = confFileIterator.next();
                   conFileURL = (String)confFileRow.get("URL");
                   // Keeps the last path segment with its leading slash, so "conf/menu.xml"
                   // becomes "/menu.xml" and the criterion value becomes
                   // "*ClientComponents/menu.xml". A URL with no slash makes lastIndexOf return
                   // -1, and substring(-1) throws StringIndexOutOfBoundsException.
                   conFileURL = conFileURL.substring(conFileURL.lastIndexOf("/"));
                   LOGGER.info("conffile url:: "+conFileURL);
                    Criteria crit = new Criteria(Column.getColumn("ConfFile", "URL"), ("*"+moduleName+conFileURL), 2);
                    LOGGER.info("criteria :: "+crit);
                    Row confFileRowFromDB = getAllRowsOfConfFile.getRow("ConfFile", crit);
                    LOGGER.info("CONFFILE ROW from DB :" +confFileRowFromDB);

                    // Files with no ConfFile row in the database are skipped; a row exists only if
                    // populateDefaultConfigurations registered the file earlier.
                    if(confFileRowFromDB != null) {
                        confFileRow.set("FILEID",confFileRowFromDB.get("FILEID"));
                        generateUVHForClientTables(moduleName, confFileRow, clientDO);
                    }
                    LOGGER.info("MERGED DO :"+clientDO);
               }
               addClientTablesUVHToDB(clientDO);
           }
        }
    }

    /*
     * Method to add client tables uvh values
     * @params,DO contains the uvhvalue for client table
     */
     private void addClientTablesUVHToDB(DataObject clientDO) throws DataAccessException{
      // Fills in generated ids for UVHValues rows of client tables. Each map entry pairs a table
      // with its unique name column and its generated id column. For each UVH row, the third
      // ":"-separated part of PATTERN is looked up by that name, and the matching row's id is
      // stored in the UVH row. Map iteration order is unspecified, so tables are handled in no
      // fixed order.
      Map<String, String[]> tableNameVsUniqueColumn = new HashMap<String,String[]>();
            tableNameVsUniqueColumn.put("Menu",new String[]{"MENUID","MENUID_NO"});
            tableNameVsUniqueColumn.put("MenuItem",new String[]{"MENUITEMID","MENUITEMID_NO"});
            tableNameVsUniqueColumn.put("UIComponent",new String[]{"NAME","NAME_NO"});
            tableNameVsUniqueColumn.put("ViewConfiguration",new String[]{"VIEWNAME","VIEWNAME_NO"});
            tableNameVsUniqueColumn.put("Theme",new String[]{"THEMENAME","THEMENAME_NO"});
            tableNameVsUniqueColumn.put("ACElement",new String[]{"NAME","NAME_NO"});
            tableNameVsUniqueColumn.put("ACNavigationConfiguration",new String[]{"NAME","NAME_NO"});
            tableNameVsUniqueColumn.put("ACColumnConfigurationList",new String[]{"NAME","NAME_NO"});
            tableNameVsUniqueColumn.put("ACPSConfigList",new String[]{"NAME","NAME_NO"});
            tableNameVsUniqueColumn.put("TmpViewDetails",new String[]{"VIEWNAME","VIEWNAME_NO"});
            tableNameVsUniqueColumn.put("ACContextHelp",new String[]{"TARGET","TARGET_NO"});
            tableNameVsUniqueColumn.put("ACPSConfigList",new String[]{"NAME","NAME_NO"});
            tableNameVsUniqueColumn.put("ACDropDown",new String[]{"NAME","NAME_NO"});

    Set<String> tableNames = tableNameVsUniqueColumn.keySet();
    Iterator<String> uvhtables = tableNames.iterator();
    while(uvhtables.hasNext()) {
         String tableName = uvhtables.next();
        String[] ukColumns = tableNameVsUniqueColumn.get(tableName);
        Criteria crit = new Criteria(Column.getColumn("UVHValues",
           "TABLE_NAME"), tableName, 0);


        // Only UVHValues rows for the current table are taken; rows for tables missing from the
        // map are never resolved here.
        Iterator<Row> uvhRows = clientDO.getRows("UVHValues", crit);
        Criteria cri = null;
        boolean hasNewUVH = false;
        // The whole table is loaded once per table name, before the loop, and the UVH rows are
        // added into this same DataObject so that a single update writes them.
        DataObject getAllRowsOfTable = DataAccess.get(tableName, ((Criteria)null));
            while(uvhRows.hasNext()){
                Row uvhRow = uvhRows.next();
                // Example: "ViewConfiguration:VIEWNAME_NO:GridCustomization" splits into three
                // parts, so part 2, "GridCustomization", is matched against VIEWNAME and the row's
                // VIEWNAME_NO is taken. A PATTERN with fewer than three parts throws
                // ArrayIndexOutOfBoundsException.
                String[] pattern = ((String)uvhRow.get("PATTERN")).split(":");
                cri = new Criteria(Column.getColumn(tableName, ukColumns[0]), pattern[2], 0);
                // fetch id column value for the unique column name
                Row uvhtableRow = getAllRowsOfTable.getRow(tableName, cri);

                if(uvhtableRow != null) {
                    // Position 4 is GENVALUES in the UVHValues column order that addUVHEntries
                    // selects (UVHID, FILEID, PATTERN, GENVALUES). UVH rows whose name has no
                    // matching table row are left out silently.
                    uvhRow.set(4, uvhtableRow.get(ukColumns[1])); 
                    getAllRowsOfTable.addRow(uvhRow);
                    hasNewUVH = true;

                }
            }
            
            // The update runs only if at least one UVH row was resolved, so tables with nothing to
            // add are not written.
            if(hasNewUVH) {
                LOGGER.info("DO contain data of "+tableName+"    ----"+getAllRowsOfTable);
                DataAccess.update(getAllRowsOfTable);
            }

        }


     }
    
    /**
     * Parses one client conf file from the extracted client EEAR, using its URL as a path relative
     * to the module's EAR directory. If the file has UVHValues, they get the given FILEID and are
     * merged into clientDO. Any failure, including a missing or malformed file, is printed and
     * swallowed, so that file only contributes nothing.
     */
    private void generateUVHForClientTables(String moduleName, Row confFileRow, DataObject clientDO) throws DataAccessException, IOException {
        String confFileName = (String)confFileRow.get("URL");
        LOGGER.info("CONFFILE URL FROM XML :"+confFileName);
        String moduleDir= "ClientComponents".equals(moduleName)?"AdventNetCCComponents.ear":"AdventNetClientFramework.ear";

         File moduleFile = new File(System.getProperty("server.home")+File.separator+"ppmtemp"+File.separator+"AdventNetCC.eear"+File.separator+moduleDir+File.separator+confFileName);
         LOGGER.info("CONFFILE URL :" +moduleFile.getCanonicalPath());
         try{
        DataObject clientXMLDO = Xml2DoConverter.transform(moduleFile.toURL());
        LOGGER.info("xml "+confFileName+"contains uvhvalues ::" +clientXMLDO);

        if(clientXMLDO.containsTable("UVHValues")) {
            clientXMLDO.set("UVHValues", "FILEID", confFileRow.get("FILEID"));
            LOGGER.info("Client DOXML  :::"+clientXMLDO);
            clientDO.merge(clientXMLDO);
            }
         }
         catch (Exception e) {
             e.printStackTrace();
         }
    }
    
    /**
     * Reads data from UI component
     * 1.DO file first then uvh
     */
    private void populateClientConfiguration() throws DataAccessException, Exception {
     String moduleName="ClientComponents";  
     // With isLocalFile false the first argument is ignored and the file is read from
     // server.home/conf/<module>/<filename>.
     populateDOXMLUsingExistingFile(null, "ClientFramework", "validation-files.xml", false);
     populateDOXMLUsingExistingFile(null, moduleName, "template-files.xml", false);
     // With isLocalFile true the data comes from the classpath resource /conf/uicomponent.xml,
     // while "uicomponents.xml" is still used to find the module's ConfFile row for FILEID.
     populateDOXMLUsingExistingFile("uicomponent.xml", moduleName, "uicomponents.xml", true);
            
     SelectQuery subSQ = new SelectQueryImpl(Table.getTable("CustomViewConfiguration"));
     subSQ.addSelectColumn(new Column("CustomViewConfiguration", "CVID"));
     subSQ.addSelectColumn(new Column("CustomViewConfiguration", "CVNAME")); // Name of the custom view
     subSQ.addSelectColumn(new Column("CustomViewConfiguration", "QUERYID"));// Id of the query in this custom view.
            
     DataObject metaDO = DataAccess.get(subSQ);
            
     String [] cvnames = {"ListViewConfigurationsCV","TabChildCV","GridChildCV","TableChildCV", "PSCV","MDSCV","TableDetailsCV","ADList"};
     // get the queryId of the view configuration
     // delete all the queries of views which are updated in viewconfiguration.xml
     LOGGER.info("adding pattern to the existing conf file :"+metaDO);
     List<String> cvConfigList = Arrays.asList(cvnames);
       // Each listed view must exist in CustomViewConfiguration; a missing name leaves
       // customeViewRow null and the get call throws NullPointerException, stopping the migration.
       // The queries go before the bundled ViewConfiguration.xml is loaded further down.
       for (String cvname : cvConfigList) {
           Criteria c = new Criteria(new Column("CustomViewConfiguration", "CVNAME"), cvname, 0);
           Row customeViewRow = metaDO.getRow("CustomViewConfiguration", c);
           DataAccess.delete(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), customeViewRow.get("QUERYID"), 0));
       }
    //delete the views which is deleted from system customizations 
     Criteria deleteViews = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), new String []{"GridCustomization","TableLayoutCustomization","TabCustomization","ADList","ListViewConfigurations"}, 8);
       DataAccess.delete(deleteViews);
    //delete the UVH value for deleted view  
    Criteria deletedViewUVH = new Criteria(Column.getColumn("UVHValues", "PATTERN"), new String[]{"ViewConfiguration:VIEWNAME_NO:GridCustomization","ViewConfiguration:VIEWNAME_NO:TableLayoutCustomization","ViewConfiguration:VIEWNAME_NO:TabCustomization", "ViewConfiguration:VIEWNAME_NO:ADList", "ViewConfiguration:VIEWNAME_NO:ListViewConfigurations"}, 8,false);
        DataAccess.delete(deletedViewUVH);

    // remove the Edit column from the ADList column configuration
        DataObject getAllColumnConfigNames = DataAccess.get("ACColumnConfigurationList", (Criteria)null);
        LOGGER.info( " ACColumnConfigurationList DO :"+getAllColumnConfigNames);
        // Finds the generated NAME_NO of the "ADList" column configuration; the row built next is
        // deleted by its CONFIGNAME and COLUMNALIAS values.
        Object configID = getAllColumnConfigNames.getValue("ACColumnConfigurationList", "NAME_NO", new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), "ADList", 0));
        Row columnConfigRow = new Row("ACColumnConfiguration");
        columnConfigRow.set("CONFIGNAME",configID);
        columnConfigRow.set("COLUMNALIAS","Edit");
        LOGGER.info(" columnConfigRow : "+columnConfigRow);
        DataAccess.delete(columnConfigRow);

        populateDOXMLUsingExistingFile("ViewConfiguration.xml", moduleName, "viewconfigurations.xml", true);
        // Only the NumericTextInput element is patched; if it is absent nothing is updated and no
        // error is raised.
        DataObject acelementDO = DataAccess.get("ACElement", new Criteria(Column.getColumn("ACElement", "NAME"), "NumericTextInput", 0));
        Row acelementRow = acelementDO.getRow("ACElement");
        LOGGER.info("ACElement ROW :"+acelementRow);
        if(acelementRow != null) {
            acelementRow.set("VALIDATIONMETHOD", "isNumeric");
            acelementDO.updateRow(acelementRow);
            DataAccess.update(acelementDO);
        }

        populateDOXMLUsingExistingFile(null, moduleName, "filterrelviews.xml", false);
 // delete existing WebMenuItem for ChooserListTypeInline.cc and ChooserSelectTypeInline.cc and populate the new one   
     Criteria deleteWebMenuitem = new Criteria(Column.getColumn("WebMenuItem", "ACTIONLINK"),new String[]{"ChooserListTypeInline.cc","ChooserSelectTypeInline.cc"} , 8);   
        // The two old menu items are removed first; the bundled menuconfiguration.xml added next
        // supplies them again.
        DataAccess.delete(deleteWebMenuitem);
        populateDOXMLUsingExistingFile("menuconfiguration.xml", moduleName, "menuconfiguration.xml", true);
        populateDOXMLUsingExistingFile(null, moduleName, "quicklinks.xml", false);
        populateDOXMLUsingExistingFile(null, moduleName, "chartkey.xml", false);
        populateDOXMLUsingExistingFile(null, moduleName, "i18nconfigurations.xml", false);
        populateDOXMLUsingExistingFile(null, moduleName, "usermgmt.xml", false);
        populateDOXMLUsingExistingFile(null, moduleName, "proxysettings.xml", false);
        populateDOXMLUsingExistingFile(null, moduleName, "mailsettings.xml", false);
        populateDOXMLUsingExistingFile(null, moduleName, "templatehandlers.xml", false);
        populateDOXMLUsingExistingFile(null, moduleName, "componenti18nmessages.xml", false);

     }

    /*
     * Method  to populate DO using old xml file
     */
private void populateDOXMLUsingExistingFile(String localFileName, String moduleName, String filename, boolean isLocalFile) throws Exception {
    DataObject viewConfigDO = null;
    if(isLocalFile) {
        URL url =  MickeyToMickeyLiteMigration.class.getResource("/conf/"+localFileName);
        viewConfigDO = Xml2DoConverter.transform(url);
    }else{
        viewConfigDO = Xml2DoConverter.transform(System.getProperty("server.home")+File.separator+"conf"+File.separator+moduleName+File.separator+filename);
    
    }
     LOGGER.info("n DO before ::<br>"+viewConfigDO);
    
  if(viewConfigDO.containsTable("ConfFile") || viewConfigDO.containsTable("ConfFileToModule")) {
            // With a null criterion every ConfFile row in the in-memory object is removed,
            // ignoring foreign keys, whichever of the two tables triggered the check.
            viewConfigDO.deleteRowsIgnoreFK("ConfFile", (Criteria)null);
        }

  if(viewConfigDO.containsTable("UVHValues")) {
      //populate corresponding FileID entry in UVHValues table
        Criteria getConfFileRow = new Criteria(Column.getColumn("ConfFile", "URL"), ("*"+moduleName+"/"+filename), 2);
        LOGGER.info("CONF FILE ROW CRITERIA : "+getConfFileRow);
        DataObject confFileDO = DataAccess.get("ConfFile", getConfFileRow);
        LOGGER.info("CONF FILE ROW DO : "+confFileDO);
        long fileId = (Long)confFileDO.getFirstRow("ConfFile").get("FILEID");
        viewConfigDO.set("UVHValues", "FILEID", fileId);
      
        }
  LOGGER.info("populateDOXMLUsingExistingFileID DO FINAL ::<br>"+viewConfigDO);
  DataAccess.add(viewConfigDO);
   
       
  }
    
    /**
     * Copies UVH entries for one conf file out of the reversed-name backup tables made by
     * doBackUp, joined to the backed-up conf-file rows whose URL ends with oldDOXMLURL. Each
     * becomes a new UVHValues row under the new FILEID, keeping PATTERN and GENVALUES as stored in
     * the old database. Rows for Workflow_Unit and Statements are built but never added. The
     * enlarged DataObject is written with one update; any error is printed and rethrown.
     */
    private void addUVHEntries(DataObject newConfFileDO, String oldDOXMLURL) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        long fileId = (Long)newConfFileDO.getFirstRow("ConfFile").get("FILEID");
        try {
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            
            // The backup table names are written unquoted, the same form name() gives on
            // PostgreSQL, where the backups were created unquoted and so folded to lower case.
            String sql = "SELECT seulaVHVU.UVHID, seulaVHVU.FILEID, seulaVHVU.PATTERN, seulaVHVU.GENVALUES, seulaVHVU.TABLE_NAME, seulaVHVU.COLUMN_NAME,"
                    + " eliFfnoC.FILEID, eliFfnoC.URL, eliFfnoC.HANDLERCLASS, eliFfnoC.POPULATORCLASS FROM seulaVHVU LEFT JOIN eliFfnoC ON"
                    + " seulaVHVU.FILEID=eliFfnoC.FILEID WHERE (eliFfnoC.URL LIKE '%"+oldDOXMLURL+"')";
            rs = executeQuery(stmt, sql);
            String tableName = null;
            while(rs.next()) {
                Row uvhRow = new Row("UVHValues");
                uvhRow.set("FILEID", fileId);
                uvhRow.set("PATTERN", rs.getString("PATTERN"));
                uvhRow.set("GENVALUES", rs.getString("GENVALUES"));
                tableName = rs.getString("TABLE_NAME");
                // Ignore UVH for Workflow_Unit and Statements table.
                if(!("Workflow_Unit".equals(tableName) || "Statements".equals(tableName))) {
                    uvhRow.set("TABLE_NAME", tableName);
                    uvhRow.set("COLUMN_NAME", rs.getString("COLUMN_NAME"));

                    newConfFileDO.addRow(uvhRow);
                }
            }
            LOGGER.log(Level.INFO, "Going to add the corresponding UVH entries present in this DO {0}", newConfFileDO);
            DataAccess.update(newConfFileDO);
        }
        catch(Exception x) {
            x.printStackTrace();
            throw x;
        }
        finally {
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
        }
    }
    
    /**
     * Registers one conf file: a ConfFile row with its path relative to the server, as computed by
     * ConfUrlInfo from the canonical path, plus a ConfFileToModule row linking it to the module.
     * Both rows go in one add. The DataObject returned by DataAccess.add is what callers read the
     * new FILEID from.
     */
    protected DataObject populateConfFileTable(ConfUrlInfo info, String moduleName, String fileName, String handlerClass, String populatorClass)throws Exception {
        DataObject confFileDO = new WritableDataObject();
        Row confFileRow = new Row("ConfFile");
        confFileRow.set(3, handlerClass);
        confFileRow.set(4, populatorClass);
        String exactFilePath = new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+moduleName+File.separator+fileName).getCanonicalPath();
        confFileRow.set(2, ConfUrlInfo.getRelativePath(exactFilePath));
        confFileDO.addRow(confFileRow);
        Row confFileToModuleRow = new Row("ConfFileToModule");
        // FILEID is taken from the ConfFile row inside this same DataObject, so both rows carry
        // the same value when they are added together.
        confFileToModuleRow.set("FILEID", confFileDO.getFirstValue("ConfFile", "FILEID"));
        confFileToModuleRow.set("MODULE_ID", info.getModuleId());
        confFileDO.addRow(confFileToModuleRow);
        return DataAccess.add(confFileDO);
    }
    
    protected void populateDOXML(ConfUrlInfo info, String moduleName, String fileName)throws Exception{
        LOGGER.log(Level.INFO, "populateDOXML :: ConfUrlInfo :: [{0}], moduleName :: [{1}], fileName :: [{2}]", new Object[]{info, moduleName, fileName});
        String moduleDir = System.getProperty("server.dir")+File.separator+"conf"+File.separator+moduleName;
        File file = new File(moduleDir+File.separator+fileName);
        if(file.exists()){
            DataObject confFileDO = new WritableDataObject();
            Row confFileRow = new Row("ConfFile");
            confFileRow.set("URL", fileName);
            confFileDO.addRow(confFileRow);
            DataAccessPopulationHandler dapHandler = new DataAccessPopulationHandler();
            dapHandler.populate(info, confFileDO);
        }
        LOGGER.log(Level.INFO, "Exiting from populateDOXML");
    }
    
    /**
     * Creates a backup copy, named as the reversed table name, of each listed table. It walks the
     * list from the end; since getTableNamesToBeBackedUp sorts by TABLE_ID descending, backups are
     * made in ascending table-id order. One Statement is reused, and the first failing copy aborts
     * the rest.
     */
    protected void doBackUp(List<String> tableNamesToBeBackedUp)throws Exception {
        LOGGER.log(Level.INFO, "Entering doBackUp() method");
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            String sql = null;
            for(int index =  tableNamesToBeBackedUp.size()-1; index >= 0; index--) {

                String tableName = tableNamesToBeBackedUp.get(index);
                sql = getSQLToCreateBackupTable(tableName);
                execute(stmt, sql);
            }
        }
        finally {
            safeClose(stmt);
            safeClose(conn);
            LOGGER.log(Level.INFO, "Exiting doBackUp() method");
        }
    }
    
    
    /**
     * Finds foreign keys declared on application tables that point at tables of any other module,
     * returning constraint name mapped to the owning table name. "Application" means any
     * SB_Applications entry not named in frameworkModuleNames. The id list is spliced into both
     * NOT IN and IN clauses, so at least one such application must exist for the SQL to be valid.
     */
    protected Map<String, String> getAppFKsReferringFWTables(String[] frameworkModuleNames) throws Exception{
        List<Integer> appModuleIDs = getAppModuleApplIDs(frameworkModuleNames);
        
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT `c`.`CONSTRAINT_NAME`, `t`.`TABLE_NAME`, `f`.`FK_REF_TABLE_ID` FROM `ConstraintDefinition` `c` INNER JOIN `FKDefinition` `f` on `c`.`CONSTRAINT_ID` = `f`.`FK_CONSTRAINT_ID` INNER JOIN `TableDetails` t ON `c`.`TABLE_ID` = `t`.`TABLE_ID` WHERE `f`.`FK_REF_TABLE_ID` IN (SELECT TABLE_ID FROM `TableDetails` WHERE `APPL_ID` NOT IN (");
        for(int index = 0; index < appModuleIDs.size(); index++) {
            if(index != 0) {
                sb.append(", ");
            }
            sb.append(appModuleIDs.get(index));
        }
        sb.append(")) AND c.TABLE_ID IN (SELECT TABLE_ID FROM TableDetails WHERE APPL_ID IN (");
        for(int index = 0; index < appModuleIDs.size(); index++) {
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
            conn = relAPI.getConnection(); //No I18N
            stmt = conn.createStatement();
            rs = executeQuery(stmt, sql);
            while(rs.next()) {
                fkNameVsTableName.put(rs.getString(1),rs.getString(2));
            }
            return fkNameVsTableName;
        }
        finally {
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
            LOGGER.log(Level.INFO, "Exiting getAppFKsReferringFWTables() method");
        }
        
    }
    
    /**
     * Removes each application foreign key that points into the old framework tables, using SQL
     * from the adapter's generator passed through execute. This must precede
     * dropOldFrameworkTables, since a table still referenced by a foreign key cannot be dropped.
     */
    protected void dropAppFKsRefFrameworkTables() throws Exception {
        Map<String, String> fkNameVsTableName = getAppFKsReferringFWTables(frameworkOldModuleNames);
        
        String sql = null;
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = relAPI.getConnection(); //No I18N
            stmt = conn.createStatement();
            for(String fkName: fkNameVsTableName.keySet()) {
                String tableName = fkNameVsTableName.get(fkName);
                AlterTableQuery atq = new AlterTableQueryImpl(tableName);
                atq.removeForeignKey(fkName);
                sql = relAPI.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                execute(stmt, sql);
            }
        }
        finally {
            safeClose(stmt);
            safeClose(conn);
            LOGGER.log(Level.INFO, "Exiting getAppFKsReferringFWTables() method");
        }
    }
    
    /**
     * Recreates application foreign keys that point into the new framework tables, using
     * definitions MetaDataUtil now holds. Keys already reported by JDBC metadata for the table,
     * compared by name ignoring case, are skipped. MySQL runs generated ALTER SQL through execute;
     * other databases go through relAPI.alterTable.
     */
    protected void createAppFKsRefFrameworkTables() throws Exception {
        Map<String, String> fkNameVsTableName = getAppFKsReferringFWTables(frameworkNewModuleNames);

        LOGGER.log(Level.INFO, "createAppFKsRefFrameworkTables :: fkNameVsTableName :: {0}", fkNameVsTableName);
        
        String sql = null;
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        try {
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            
            DatabaseMetaData dbMeta = conn.getMetaData();
            
            for(String fkName: fkNameVsTableName.keySet()) {
                String tableName = fkNameVsTableName.get(fkName);
                // PostgreSQL stores unquoted identifiers in lower case, so the metadata lookup
                // must use the lower-cased name to find the table.
                if(dbType == POSTGRES) {
                    rs = dbMeta.getImportedKeys(null, null, tableName.toLowerCase());
                }
                else {
                    rs = dbMeta.getImportedKeys(null, null, tableName);
                }
                
                boolean skipFKCreation = false;
                
                // Each table gets a fresh ResultSet, and only the last one is closed in the
                // finally block.
                while(rs.next()) {
                    String fetchedFKName = rs.getString("FK_NAME");
                    if(fetchedFKName.equalsIgnoreCase(fkName)) {
                        skipFKCreation = true;
                        LOGGER.log(Level.INFO, "Skipping FK [{0}] creation for the table [{1}] since it is already exist.", new Object[]{fkName, tableName});
                    }
                }
                
                if(!skipFKCreation) {
                    AlterTableQuery atq = new AlterTableQueryImpl(tableName);
                    atq.addForeignKey(MetaDataUtil.getForeignKeyDefinitionByName(fkName));
                    LOGGER.log(Level.INFO, "Processing the FK :: {0}, {1}", new Object[]{fkName, MetaDataUtil.getForeignKeyDefinitionByName(fkName)});
                    
                    if(dbType == MYSQL) {
                        sql = relAPI.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                        execute(stmt, sql);
                    }
                    else {
                        relAPI.alterTable(atq);
                    }
                }
            }
            
        }
        finally {
            if(rs != null) {
                rs.close();
            }
            safeClose(stmt);
            safeClose(conn);
            LOGGER.log(Level.INFO, "Exiting createAppFKsRefFrameworkTables() method");
        }
        
    }

    
    /**
     * Returns the APPL_ID of every application whose name is not among the given framework names,
     * read in database order.
     */
    protected List<Integer> getAppModuleApplIDs(String[] frameworkModuleNames) throws Exception {
        List<Integer> appModuleIDs = new ArrayList<Integer>();
        String sql = "SELECT `APPL_ID` FROM `SB_Applications` WHERE APPL_NAME NOT IN ("+getModuleNamesStr(frameworkModuleNames)+")";
        
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            rs = executeQuery(stmt, sql);
            while(rs.next()) {
                appModuleIDs.add(rs.getInt(1));
            }
            return appModuleIDs;
        }
        finally {
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
            LOGGER.log(Level.INFO, "Exiting doBackUp() method");
        }
    }
    
    /**
     * Drops the tables in list order, which from getTableNamesToBeBackedUp is highest TABLE_ID
     * first, the reverse of the backup order. Names are quoted through name(). The first failure
     * aborts, leaving earlier tables dropped.
     */
    protected void dropOldFrameworkTables(List<String> oldFrameworkTableNames) throws Exception {
        LOGGER.log(Level.INFO, "Entering dropOldFrameworkTables() method");
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            String sql = null;
            for(int index =  0; index < oldFrameworkTableNames.size(); index++) {
                String tableName = oldFrameworkTableNames.get(index);
                sql = "DROP TABLE "+name(tableName);
                execute(stmt, sql);
            }
        }
        finally {
            safeClose(stmt);
            safeClose(conn);
            LOGGER.log(Level.INFO, "Exiting dropOldFrameworkTables() method");
        }
    }
    
    /**
     * Builds the new framework schema. The two bundled dictionaries next to DataDictionary get
     * their tables created first, then value handlers, sequence generator and preprocessor are
     * initialised. Each dictionary's metadata is recorded in its own transaction. Framework
     * modules from index 2 get their tables created from their conf directories. Application
     * dictionaries are only registered, since their tables already exist.
     */
    protected void createFrameworkModuleTables() throws Exception {
        URL ddURL = DataDictionary.class.getResource("conf/meta-dd.xml");
        LOGGER.log(Level.INFO, "Going to load the DDURL :: [{0}]", ddURL);
        DataDictionary metaDD = MetaDataAccess.loadDataDictionary(ddURL, false);
        DataAccess.createTables(metaDD.getName());

        ddURL = DataDictionary.class.getResource("conf/data-dictionary.xml");
        LOGGER.log(Level.INFO, "Going to load the DDURL :: [{0}]", ddURL);
        DataDictionary persDD = MetaDataAccess.loadDataDictionary(ddURL, false);
        DataAccess.createTables(persDD.getName());

        URL dynValURL = DataDictionary.class.getResource("conf/dynamic-value-handlers.xml");
        DynamicValueHandlerRepositry dynValRep = new DynamicValueHandlerRepositry();
        dynValRep.parse(dynValURL);
        
        PersistenceInitializer.initializeSeqGenerator();
        LOGGER.log(Level.INFO, "SequenceGenerator initialized.");
        
        PersistenceInitializer.initializePreprocessor();
        LOGGER.log(Level.INFO, "PreProcessor initialized.");
        
        SchemaBrowserUtil.setReady(true);
        
        // The dictionaries are recorded only after the sequence generator and preprocessor are
        // initialised and the schema browser is marked ready.
        DataAccess.getTransactionManager().begin();
        DataAccess.addDataDictionary(metaDD);
        LOGGER.log(Level.INFO, "Added metaDD details in DB");
        DataAccess.getTransactionManager().commit();
        
        DataAccess.getTransactionManager().begin();
        DataAccess.addDataDictionary(persDD);
        LOGGER.log(Level.INFO, "Added persDD details in DB");
        DataAccess.getTransactionManager().commit();

        for(int index =  2; index < frameworkNewModuleNames.length; index++) {
            LOGGER.log(Level.INFO, "Going to process the framework module :: [{0}]", frameworkNewModuleNames[index]);
            loadFWDD(frameworkNewModuleNames[index], true);
        }
        
        for(int index = 0; index < newApplicationModuleNames.length; index++) {
            LOGGER.log(Level.INFO, "Going to process the application module :: [{0}]", newApplicationModuleNames[index]);
            // Indexed by the new array's length but reads the old array, since the old module
            // directory inside the extracted EEAR is what loadAppDD opens.
            loadAppDD(oldApplicationModuleNames[index], false);
        }
        LOGGER.log(Level.INFO, "Exiting createFrameworkModuleTables() method");
    }
    
    /**
     * Loads one framework module's data dictionary, preferring dd-files.xml and falling back to
     * data-dictionary.xml, and creates its tables when createTables is true. Its dynamic value
     * handlers are parsed if present. With neither dictionary file the module still gets its
     * handlers.
     */
    private void loadFWDD(String moduleName, boolean createTables) throws Exception{
        File ddFile = new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+moduleName+File.separator+"dd-files.xml");
        if(! ddFile.exists()) { // Just to check whether the dd-files.xml has been named as data-dictionary.xml for any module
            ddFile = new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+moduleName+File.separator+"data-dictionary.xml");
        }
        if(ddFile.exists()) {
            URL ddURL =  ddFile.toURL();
            LOGGER.log(Level.INFO, "Going to load the DDURL :: [{0}]", ddURL);
            MetaDataAccess.loadDataDictionary(ddURL, createTables);
        }
        
        File dvhFile = new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+moduleName+File.separator+"dynamic-value-handlers.xml");
        if(dvhFile.exists()) {
            DynamicValueHandlerRepositry dynValRep = new DynamicValueHandlerRepositry();
            LOGGER.log(Level.INFO, "Going to load the DVH URL :: [{0}]", dvhFile.toURL());
            dynValRep.parse(dvhFile.toURL());
        }
    }
    
    /**
     * Parses an old application data dictionary from the extracted EEAR without validation,
     * registers it with MetaDataUtil and records its metadata; no tables are created. A missing
     * file is skipped.
     */
    private void loadAppDD(String moduleName, boolean createTables) throws Exception{
        File ddFile = new File(System.getProperty("server.home")+File.separator+"ppmtemp"+File.separator+eearFileName+File.separator+moduleName+File.separator+"conf/"+"data-dictionary.xml") ;
        if(ddFile.exists()) {
            URL ddURL =  ddFile.toURL();
            LOGGER.log(Level.INFO, "Going to load the DDURL :: [{0}]", ddURL);
            DataDictionary dd = parseDDWithoutValidation(ddURL);
            MetaDataUtil.addDataDictionaryConfiguration(dd);
            DataAccess.addDataDictionary(dd);
        }
    }
    
    /**
     * Initialises the module's personality configuration from
     * conf/<module>/personality-configuration.xml when that file exists.
     */
    private void loadFWPersonalities(String moduleName) throws Exception {
        File personalityConfFile = new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+moduleName+File.separator+"personality-configuration.xml");
        if(personalityConfFile.exists()) {
            LOGGER.log(Level.INFO, "Going to load the Personality configuration URL :: [{0}]", personalityConfFile.toURI().toURL());
            PersonalityConfigurationUtil.initializePersonalityConfiguration(moduleName,personalityConfFile.toURI().toURL());
        }
    }
   
    /**
     * Same as loadFWPersonalities, but first parses the module's dynamic value handlers when
     * present.
     */
    private void loadAppPersonalities(String moduleName) throws Exception {
        File dvhFile = new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+moduleName+File.separator+"dynamic-value-handlers.xml");
        if(dvhFile.exists()) {
            DynamicValueHandlerRepositry dynValRep = new DynamicValueHandlerRepositry();
            LOGGER.log(Level.INFO, "Going to load the DVH URL :: [{0}]", dvhFile.toURL());
            dynValRep.parse(dvhFile.toURL());
        }
        File personalityConfFile = new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+moduleName+File.separator+"personality-configuration.xml");
        if(personalityConfFile.exists()) {
            LOGGER.log(Level.INFO, "Going to load the Personality configuration URL :: [{0}]", personalityConfFile.toURI().toURL());
            PersonalityConfigurationUtil.initializePersonalityConfiguration(moduleName,personalityConfFile.toURI().toURL());
        }
    }
    
    /**
     * Builds a DataDictionary straight from the DOM, with external DTD loading and external
     * entities switched off so no referenced DTD or entity is fetched. The root must be a
     * data-dictionary element, otherwise null is returned. Only direct description and table
     * children are read. Each text node of a description overwrites the previous one, so the last
     * one wins. Every column of every table is initialised before the table is added, and the
     * input stream is closed in the finally block.
     */
    protected DataDictionary parseDDWithoutValidation(URL ddUrl) throws IOException, MetaDataException, ParserConfigurationException, SAXException {
        LOGGER.info("Going to parse the xml :: " + ddUrl.toString() );
        InputStream io = null;
        try{
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //No I18N
            // do not resolve external entities
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //No I18N
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //No I18N
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            io = ddUrl.openStream();
            Document document=builder.parse(io);
            DataDictionary dd = null;
            Element ddElement=document.getDocumentElement();
            if(ddElement!=null && ddElement.getTagName().equals("data-dictionary")) {
                String ddName=ddElement.getAttribute("name");
                dd=new DataDictionary(ddName,false);
                NodeList nodes=ddElement.getChildNodes();
                for(int i=0;i<nodes.getLength();i++){
                    Node node=nodes.item(i);
                    if(node.getNodeType()==Node.ELEMENT_NODE) {
                        Element nodeElement=(Element)node;
                        if(nodeElement.getTagName().equals("description")) {
                            NodeList innerNodes=nodeElement.getChildNodes();
                            for(int j=0;j<innerNodes.getLength();j++){
                                Node innerNode=innerNodes.item(j);
                                if(innerNode.getNodeType()==Node.TEXT_NODE){
                                    String desc=((Text)innerNode).getData();
                                    dd.setDescription(desc);
                                }
                            }
                        }
                        else if(nodeElement.getTagName().equals("table")) {
                            Element tableElement=nodeElement;
                            TableDefinition td=ElementTransformer.getTableDefinition(tableElement);

                            //initialize columndefinition
                            List<ColumnDefinition> colDefns = td.getColumnList();
                            for (ColumnDefinition cd:colDefns) {
                                cd.init();
                            }

                            dd.addTableDefinition(td);
                        }
                    }
                }
            }
            return dd;
        }finally {
            if(io!=null)
                io.close();
        }

    }

    /**
     * Lists the tables of the old framework modules, highest TABLE_ID first, leaving out any whose
     * name ends in ErrorCode. Those tables are therefore neither backed up nor dropped.
     * installPatch uses the same list for both steps.
     */
    protected List<String> getTableNamesToBeBackedUp() throws Exception{
        LOGGER.log(Level.INFO, "Entering getTableNamesToBeBackedUp() method");
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = null;
        try {
            sql = "SELECT `TABLE_NAME` FROM `TableDetails` INNER JOIN `SB_Applications` ON `TableDetails`.`APPL_ID` = `SB_Applications`.`APPL_ID` WHERE `APPL_NAME` IN ("+getModuleNamesStr(frameworkOldModuleNames)+") ORDER BY `TABLE_ID` DESC";
            List<String> tableNamesToBeBackedUp = new ArrayList<String>();
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            rs = executeQuery(stmt, sql);
            while(rs.next()) {
                String tableName = rs.getString(1);
                if(tableName.endsWith("ErrorCode")) {
                    continue;
                }
                tableNamesToBeBackedUp.add(tableName);
            }
            return tableNamesToBeBackedUp;
        }
        finally {
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
            LOGGER.log(Level.INFO, "Exiting getTableNamesToBeBackedUp() method");
        }
    }
    
    /**
     * Joins names into a quoted SQL list, e.g. {"A", "B"} gives 'A', 'B'; an empty array gives an
     * empty string.
     */
    protected String getModuleNamesStr(String [] moduleNames) {
        StringBuilder sb = new StringBuilder();
        for(String moduleName : moduleNames) {
            if(sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("'");
            sb.append(moduleName);
            sb.append("'");
        }
        return sb.toString();
    }
    
    /**
     * Reverses a name character by character, e.g. "abc" becomes "cba". This is the naming rule
     * for backup tables, which installPatch and the FK lookups rely on when they address backups
     * as reverse(name).
     */
    static String reverse(String name) throws Exception{
        StringBuilder sb = new StringBuilder();
        for(int i = name.length() - 1; i >= 0; i--) {
            sb.append(name.charAt(i));
        }
        return sb.toString();
    }
    
    /**
     * Builds the copy statement for the backup table of actualTableName. For "abc" on MySQL it
     * gives CREATE TABLE `cba` SELECT * FROM `abc`; PostgreSQL uses CREATE TABLE ... AS SELECT and
     * MSSQL uses SELECT * INTO. In all three only columns and rows are copied, not keys or
     * indexes.
     */
    protected String getSQLToCreateBackupTable(String actualTableName) throws Exception{
        String reverseTableName = reverse(actualTableName);
        String sql = null;
        
        if(dbType == MYSQL) {
            sql = "CREATE TABLE "+ name(reverseTableName) +" SELECT * FROM "+ name(actualTableName);
        }
        else if(dbType == POSTGRES) {
            sql = "CREATE TABLE "+ name(reverseTableName) +" AS SELECT * FROM "+ name(actualTableName);
        }
        else {
            sql = "SELECT * INTO "+ name(reverseTableName) +" FROM "+ name(actualTableName);
        }
        return sql;
    }
    
    /**
     * Close helper for finally blocks; a null argument is ignored and a close failure is printed
     * rather than thrown, so it cannot replace the exception already in flight.
     */
    protected void safeClose(Connection c) {
        try {
            if(c != null) {
                c.close();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the Connection variant, for Statements.
     */
    protected void safeClose(Statement s) {
        try {
            if(s != null) {
                s.close();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the Connection variant, for ResultSets.
     */
    protected void safeClose(ResultSet r) {
        try {
            if(r != null) {
                r.close();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns SERVICE_ID of the AaaService row named System using the caller's Statement, or null
     * when no such row exists. Only the ResultSet is closed here.
     */
    protected String getServiceID(Statement stmt) throws Exception {
        String sql = "SELECT `SERVICE_ID` FROM `AaaService` WHERE NAME = 'System'";
        ResultSet rs = null;
        try {
            rs = executeQuery(stmt, sql);
            if(rs.next()) {
                return rs.getString(1);
            }
            return null;
        }
        finally {
            safeClose(rs);
        }
    }

    /**
     * Both arguments are ignored; the tag comes from the ECTag system property, with a fixed
     * default when it is unset.
     */
    protected String getOldMySQLECTag(String tableName, String columnName) throws Exception {
        return System.getProperty("ECTag", "Mickey");
    }

    protected String getOldMySQLDecFunction(String tableName, String columnName) throws Exception {
        return "DECODE";
    }

    /**
     * Reads the same ECTag property as getOldMySQLECTag, but with a different default.
     */
    protected String getPGSQLDecrypKey(){
        return System.getProperty("ECTag", "MLite");
    }

    protected String getPGEncryptionAlgorithm (){
        return System.getProperty("encryption.algo","aes256");
    }
    
    /**
     * Collects AAA rows in one DataObject and adds them together. Module rows are mapped by the
     * value at position 3, looked up here by module name, to the value at position 1. Each new
     * application module present gets an AaaModuleService row. If ServiceProperties has FGA set to
     * true, Authentication and Authorization also get AaaDisableAuth rows.
     */
    protected void populateApplicationAAAEntries() throws Exception {
        LOGGER.log(Level.INFO, "Entering into populateApplicationAAAEntries");
        try {
            DataObject moduleDO = DataAccess.get("Module", (Criteria)null);
            Properties p = new Properties();

            Iterator iterator = moduleDO.getRows("Module");
            while(iterator.hasNext()) {
                Row r = (Row)iterator.next();
                // Duplicate keys overwrite earlier entries, so the last Module row with a given
                // name wins.
                p.setProperty(r.get(3).toString(), r.get(1).toString());
            }
            DataObject data = new WritableDataObject();
            for(int index = 0; index < newApplicationModuleNames.length; index++) {
                if(p.getProperty(newApplicationModuleNames[index], null) != null) {
                    Row row = new Row("AaaModuleService");
                    row.set(2, p.getProperty(newApplicationModuleNames[index]));
                    row.set(3, 1);//No I18N
                    data.addRow(row);
                }
            }
            Criteria criteria = new Criteria(Column.getColumn("ServiceProperties", "PROPERTY"), "FGA", 0); //No I18N
            criteria = criteria.and(Column.getColumn("ServiceProperties", "VALUE"), true, 0);
            DataObject servicePropDO = DataAccess.get("ServiceProperties", criteria);
            if(servicePropDO.getRow("ServiceProperties") != null) {
                Row row = new Row("AaaDisableAuth");
                row.set(1, p.getProperty("Authentication"));
                data.addRow(row);

                row = new Row("AaaDisableAuth");
                row.set(1, p.getProperty("Authorization"));
                data.addRow(row);
            }
            LOGGER.log(Level.INFO, "Going to the add the DO :: {0}", data);
            DataAccess.add(data);
        }
        finally {
            LOGGER.log(Level.INFO, "Exiting from populateApplicationAAAEntries");
        }
    }

    /**
     * Adds one ServerStatus row holding the local host name. Any failure to resolve it falls back
     * to "localhost", and position 3 is set to 3.
     */
    protected void populateServerStatus() throws Exception {
        LOGGER.log(Level.INFO, "Entering into populateServerStatus");
        try {
            DataObject data = new WritableDataObject();
            Row serverRow = new Row("ServerStatus");
            try{
                serverRow.set(2, InetAddress.getLocalHost().getHostName());
            }catch(Exception e) {
                serverRow.set(2,"localhost");
            }
            serverRow.set(3, 3);//No I18N
            data.addRow(serverRow);
            DataAccess.add(data);
        }
        finally {
            LOGGER.log(Level.INFO, "Exiting from populateServerStatus");
        }
    }

    /**
     * Replays an SQL script line by line, each non-blank line as one statement. Lines starting
     * with # or -- are skipped and a trailing semicolon is removed. {SERVICE_ID} is replaced with
     * the System service id. A statement split over several lines is sent as separate fragments.
     * The first failure is rethrown as SQLException, leaving earlier lines applied.
     */
    protected void loadDataFromBackupTables(URL sqlFileURL) throws Exception {
                        
        URLConnection c = sqlFileURL.openConnection();
        Connection conn = null;
        Statement stmt = null;
        
        try {
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            String systemServiceID = getServiceID(stmt);
            BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream()));
            String line = null;
            while((line = reader.readLine()) != null) {
                line = line.trim();
                if(line.length() == 0 || line.startsWith("#") || line.startsWith("--")) {
                    continue;
                }
                else if(line.endsWith(";")) {
                    line = line.substring(0, line.length() - 1);
                }
                if(line.indexOf("{SERVICE_ID}") >= 0) {
                    // replaceAll treats the replacement as a regex replacement string; the id is
                    // inserted as returned by getServiceID.
                    line = line.replaceAll("\\{SERVICE_ID\\}", systemServiceID);
                }
                try {
                    execute(stmt, line);
                }
                catch(Exception e) {
                    throw new SQLException(e);
                }
            }
        }
        finally {
            safeClose(stmt);
            safeClose(conn);
        }
    }

    /**
     * Applies a module's threadpools.xml from server.dir. Each pool's size is updated by name,
     * then the file's UVHValues rows are bound to the module's threadpools ConfFile row and to the
     * pool ids now in the database. If the file is absent, nothing happens.
     */
    private void updateThreadPoolSizeInDB(String moduleName) throws Exception {
        File file = new File(System.getProperty("server.dir")+File.separator+"conf"+File.separator+moduleName+File.separator+"threadpools.xml");
        if(file.exists()) {
            URL url = file.toURI().toURL();
            DataObject threadPoolDO = Xml2DoConverter.transform(url);
            Iterator tpItr = threadPoolDO.getRows("ThreadPool");
            while(tpItr.hasNext()) {
                Row row = (Row)tpItr.next();
                String threadPoolName = (String)row.get("THREADPOOL_NAME");
                int size = (Integer)row.get("THREADPOOL_SIZE");
                UpdateQuery uq = new UpdateQueryImpl("ThreadPool"); //No I18N
                uq.setUpdateColumn("THREADPOOL_SIZE", size);
                uq.setCriteria(new Criteria(Column.getColumn("ThreadPool", "THREADPOOL_NAME"), threadPoolName, 0));
                DataAccess.update(uq);
            }
            DataObject fetchedThreadPoolDO = DataAccess.get("ThreadPool", (Criteria)null);

            DataObject dao = new WritableDataObject();
            DataObject fetchedConfFileDO = DataAccess.get("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), "*"+moduleName+"/threadpools.xml", 2));
            long fileid = (Long)fetchedConfFileDO.getFirstRow("ConfFile").get("FILEID");
            Iterator uvhItr = threadPoolDO.getRows("UVHValues");
            while(uvhItr.hasNext()) {
                Row uvhRow = (Row)uvhItr.next();
                String pattern = (String)uvhRow.get("PATTERN");
                // For a PATTERN like "ThreadPool:THREADPOOL_ID:P1", part 2 is "P1", whose
                // THREADPOOL_ID becomes GENVALUES. A name with no ThreadPool row makes getRow
                // return null and the get call throw NullPointerException.
                String threadPoolName = pattern.split(":")[2];
                long genValues = (Long)fetchedThreadPoolDO.getRow("ThreadPool", new Criteria(Column.getColumn("ThreadPool", "THREADPOOL_NAME"), threadPoolName, 0)).get("THREADPOOL_ID");
                uvhRow.set("FILEID", fileid);
                uvhRow.set("GENVALUES", genValues);
                dao.addRow(uvhRow);
            }
            DataAccess.add(dao);
        }
    }

    /**
     * Rebuilds server.home/ppmtemp from scratch and unpacks every .eear in the applications
     * directory into ppmtemp/<eear name>, where later steps read old dictionaries and conf files.
     * A failed delete is only logged, so stale files may remain.
     */
    private void extractAllEEARs() throws Exception {
        String serverHome = System.getProperty("server.home");
        String ppmTempPath = serverHome+File.separator+"ppmtemp";
        File ppmTempDir = new File(ppmTempPath);
        if(ppmTempDir.exists()) {
            if(!FileUtils.deleteDir(ppmTempDir)){
                LOGGER.warning("ppmtemp directory deletion failed.");
            }
        }
        ppmTempDir.mkdir();

        List<String> eearNames = getAllEEARnames();
        for(String eearName : eearNames) {
            String eearFilePath = serverHome+File.separator+"applications"+File.separator+eearName;
            File eearFile = new File(eearFilePath);
            String extractToPath = ppmTempDir.getCanonicalPath() +File.separator+eearName;
            extract(eearFile, new File(extractToPath));
        }
    }

    /**
     * Wraps the archive file in buffered streams, delegates to the stream variant, and closes both
     * streams even when extraction fails.
     */
    private void extract(File src, File dest) throws Exception {
        LOGGER.info("Extraction for " + src.getAbsolutePath() + "  to " + dest.getAbsolutePath());
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = new FileInputStream(src);
            bis = new BufferedInputStream(fis);
            extract(bis, dest);
        }
        finally {
            if(bis != null) {
                bis.close();
            }
            if(fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Unpacks a zip stream into dest, creating directories and restoring entry timestamps. A
     * leading or trailing slash is stripped and separators are converted, so "/a/b.txt" becomes
     * a\b.txt on Windows. A nested .ear or .war is unpacked recursively into a directory of its
     * own name. An empty name, or one that is just "/", throws StringIndexOutOfBoundsException.
     */
    private void extract(InputStream is, File dest) throws Exception {
        byte[] buffer = new byte[10000];

        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry entry = zis.getNextEntry();
        long time = 0;
        while(entry != null) {
            String fileName = entry.getName();
            if(fileName.charAt(fileName.length() -1) == '/') {
                fileName = fileName.substring(0, fileName.length()-1);
            }
            if(fileName.charAt(0) == '/') {
                fileName = fileName.substring(1);
            }

            if(File.separatorChar != '/') {
                fileName = fileName.replace('/', File.separatorChar);
            }

            File file = new File(dest, fileName);

            if(entry.isDirectory()) {
                file.mkdirs();
                time = entry.getTime();
                file.setLastModified(time);
            }
            else if(fileName.endsWith(".ear") || fileName.endsWith(".war")) {
                // The nested ZipInputStream reads through zis, which returns -1 at the end of the
                // current entry, so it sees only the inner archive. It is never closed, because
                // closing it would also close zis.
                extract(zis, file);
            }
            else {
                File destin = new File(dest, fileName);
                File parent = destin.getParentFile();
                if(!parent.exists()) {
                    parent.mkdirs();
                }

                FileOutputStream fos = null;
                BufferedOutputStream bos = null;
                try {
                    fos = new FileOutputStream(file);
                    bos = new BufferedOutputStream(fos);

                    int len;
                    while ((len = zis.read(buffer, 0, buffer.length)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    bos.flush();
                }
                finally {
                    if(bos != null) {
                        bos.close();
                    }
                    if(fos != null) {
                        fos.close();
                    }
                }
                time = entry.getTime();
                destin.setLastModified(time);
            }
            entry  = zis.getNextEntry();
        }
    }
    
    /**
     * Returns the file names ending in .eear from server.home/applications, without their
     * directory part. It returns an empty list when server.home is unset or the directory is
     * missing.
     */
    private List<String> getAllEEARnames() throws Exception {
        List<String> eearNames = new ArrayList<String>();
        String serverHome = System.getProperty("server.home");

        if(serverHome == null){
            return eearNames;
        }
        File f = new File(serverHome+"/applications");
        if( f.exists() && f.isDirectory()){
            File [] names = f.listFiles();
            for(int i=0; i < names.length; i++){
                String fileName = names[i].toString();
                String fileNameAlone = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
                if(fileName.endsWith(".eear")) {
                 eearNames.add(fileNameAlone);
                }
            }
        }
        LOGGER.info("eearNames :: "+eearNames);
        return eearNames;
    }
    
    /**
     * Runs the whole migration in a fixed order; initialize must have run first. The properties
     * must name the data-object and data-dictionary change listener classes and the SQL script
     * resource. Any exception stops the sequence with earlier steps already applied, including
     * dropped tables.
     */
    public void installPatch(Properties properties) throws Exception {
        // The list is computed once, before anything changes, so the same tables are both backed
        // up and dropped.
        List<String> tableNamesToBeBackedUp =  getTableNamesToBeBackedUp();
        LOGGER.log(Level.INFO, "tableNamesToBeBackedUp :: {0}", tableNamesToBeBackedUp);
        doBackUp(tableNamesToBeBackedUp);
        
        // Holds server.dir, not server.home. The ppmtemp paths built from it match the extraction
        // directory only when both properties point to the same place, which install ensures when
        // server.dir is unset.
        String serverHome = System.getProperty("server.dir");
        
        // The listener class is loaded and instantiated through the context class loader before
        // any table is dropped.
        DOXMLChangeListener doXmlListener = (DOXMLChangeListener) Thread.currentThread().getContextClassLoader().loadClass(properties.getProperty("doxml.listener")).newInstance();
        
        dropAppFKsRefFrameworkTables();
        dropOldFrameworkTables(tableNamesToBeBackedUp);
        extractAllEEARs();
        createFrameworkModuleTables();
        populateModuleTable();
        // Only modules from Persistence through CustomView are populated before the script runs;
        // TaskEngine and later follow after it.
        populateDefaultConfigurations("Persistence","CustomView");
        // The script is a classpath resource under /conf and runs while the reversed-name backup
        // tables still exist.
        loadDataFromBackupTables(MickeyToMickeyLiteMigration.class.getResource("/conf/"+properties.getProperty("sql.file")));
        populateDefaultConfigurations("TaskEngine", null);
        updateThreadPoolSizeInDB("Asset");
        updateThreadPoolSizeInDB("Helpdesk");
        // Needs ConfFile rows for the client modules from populateDefaultConfigurations and the
        // client EEAR unpacked by extractAllEEARs.
        populateClientUVHValues();
        // The FK triggers are dropped before DDL changes and recreated by
        // createFKTriggersForAppTables after the application foreign keys are restored.
        dropFKTriggersInAppTables();
        
        DDChangeListener ddListener = (DDChangeListener)Thread.currentThread().getContextClassLoader().loadClass(properties.getProperty("ddxml.listener")).newInstance();
        
        URL [] existingModuleDDURLs = new URL[oldApplicationModuleNames.length];
        URL [] newModuleDDURLs = new URL[newApplicationModuleNames.length];
        // Pairs old and new dictionary URLs by index: the old one from the extracted product EEAR
        // and the new one from the server conf directory, both compared by applyDDLChanges.
        for(int i=0; i<oldApplicationModuleNames.length; i++) {
            newModuleDDURLs[i] =  new File(serverHome+File.separator+"conf"+File.separator+newApplicationModuleNames[i]+File.separator+"data-dictionary.xml").toURI().toURL();
            existingModuleDDURLs[i] = new File(serverHome+File.separator+"ppmtemp"+File.separator+eearFileName+File.separator+oldApplicationModuleNames[i]+File.separator+"conf"+File.separator+"data-dictionary.xml").toURI().toURL();
        }
        MigrationUtil.applyDDLChanges(existingModuleDDURLs, newModuleDDURLs, ddListener);

        LOGGER.info("DD changes applied successfully");

        // Runs after DDL changes and before clientConfigurationAddedBySDPTeam, which updates rows
        // this step loads.
        populateClientConfiguration();
        
        clientConfigurationAddedBySDPTeam();        
        // Compares against the new framework names, so application keys pointing at the new
        // framework tables are recreated.
        createAppFKsRefFrameworkTables();
        
        
        createFKTriggersForAppTables();
        // Load persoanlity configuration xml for each new framework module.
        URL persURL = DataDictionary.class.getResource("conf/personality-configuration.xml");
        LOGGER.log(Level.INFO, "Going to load the Personality configuration URL :: [{0}]", persURL);
        // The module at index 1 takes the bundled personality configuration; modules from index 2
        // on read theirs from conf.
        PersonalityConfigurationUtil.initializePersonalityConfiguration(frameworkNewModuleNames[1],persURL);

        for(int index =  2; index < frameworkNewModuleNames.length; index++) {
            loadFWPersonalities(frameworkNewModuleNames[index]);
        }
        
        for(int index =  0; index < newApplicationModuleNames.length; index++) {
            loadAppPersonalities(newApplicationModuleNames[index]);
        }
        
                
        // This method has to be called after loading the personality configuration
        populateApplicationAAAEntries();

        
        String existingModulePath = null;
        for(int index = 0; index < oldApplicationModuleNames.length; index++) {
            // For each pair, data-object changes are applied from the old module's conf directory
            // inside the extracted EEAR to the new module's conf directory.
            existingModulePath = serverHome+"/ppmtemp/"+eearFileName+File.separator+oldApplicationModuleNames[index]+"/conf";
            String moduleName = newApplicationModuleNames[index];
            String newModulePath = serverHome+File.separator+"conf/"+newApplicationModuleNames[index];
            MigrationUtil.applyDOChangesForMickeyTOMickeyLite(moduleName, existingModulePath, newModulePath, doXmlListener);
        }
        
        populateServerStatus();
        
        URL url = MickeyToMickeyLiteMigration.class.getResource("/conf/old_meta-dd.xml");
        SchemaBrowserUtil.setReady(false);
        // Loads, without creating tables, the bundled old metadata definitions, with the schema
        // browser switched off first; the SelectQuery below uses them to read the reversed-name
        // backup tables.
        MetaDataAccess.loadDataDictionary(url, false);

        // Joins the backed-up applications, table, column and constraint metadata into one
        // DataObject, so all old rows come from a single query and each table below is read from
        // it by its reversed name.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("snoitacilppA_BS"));
        sq.addSelectColumn(new Column(reverse("TableDetails"), "*"));
        sq.addSelectColumn(new Column("snoitacilppA_BS", "*"));
        sq.addSelectColumn(new Column("sliateDnmuloC", "*"));
        sq.addSelectColumn(new Column("seulaVegnaR", "*"));
        sq.addSelectColumn(new Column("seulaVdewollA", "*"));
        sq.addSelectColumn(new Column("nrettaPdewollA", "*"));
        sq.addSelectColumn(new Column("noitinifeDtniartsnoC", "*"));
        sq.addSelectColumn(new Column("noitinifeDyeKeuqinU", "*"));
        sq.addSelectColumn(new Column("noitinifeDKP", "*"));
        sq.addSelectColumn(new Column("noitinifeDKF", "*"));
        sq.addSelectColumn(new Column("noitinifeDnmuloCKF", "*"));
        sq.addSelectColumn(new Column("noitinifeDxednI", "*"));
        sq.addJoin(new Join("snoitacilppA_BS", reverse("TableDetails"), new String[]{"APPL_ID"}, new String []{"APPL_ID"}, 1));
        sq.addJoin(new Join(reverse("TableDetails"), "sliateDnmuloC", new String[]{"TABLE_ID"}, new String []{"TABLE_ID"}, 1));
        sq.addJoin(new Join("sliateDnmuloC", "seulaVegnaR", new String[]{"COLUMN_ID"}, new String []{"COLUMN_ID"}, 1));
        sq.addJoin(new Join("sliateDnmuloC", "seulaVdewollA", new String[]{"COLUMN_ID"}, new String []{"COLUMN_ID"}, 1));
        sq.addJoin(new Join("sliateDnmuloC", "nrettaPdewollA", new String[]{"COLUMN_ID"}, new String []{"COLUMN_ID"}, 1));
        sq.addJoin(new Join(reverse("TableDetails"), "noitinifeDtniartsnoC", new String[]{"TABLE_ID"}, new String []{"TABLE_ID"}, 1));
        sq.addJoin(new Join("noitinifeDtniartsnoC", "noitinifeDyeKeuqinU", new String[]{"CONSTRAINT_ID"}, new String []{"UNIQUE_CONS_ID"}, 1));
        sq.addJoin(new Join("sliateDnmuloC", "noitinifeDKP", new String[]{"COLUMN_ID"}, new String []{"PK_COLUMN_ID"}, 1));
        sq.addJoin(new Join("noitinifeDtniartsnoC", "noitinifeDKF", new String[]{"CONSTRAINT_ID"}, new String []{"FK_CONSTRAINT_ID"}, 1));
        sq.addJoin(new Join("noitinifeDKF", "noitinifeDnmuloCKF", new String[]{"FK_CONSTRAINT_ID"}, new String []{"FK_CONSTRAINT_ID"}, 1));
        sq.addJoin(new Join("noitinifeDtniartsnoC", "noitinifeDxednI", new String[]{"CONSTRAINT_ID"}, new String []{"INDEX_CONS_ID"}, 1));
        
        // Sub SQ to skip the old tables whose names are already present in the TableDetails table
        SelectQuery subSQ = new SelectQueryImpl(Table.getTable("TableDetails"));
        subSQ.addSelectColumn(new Column("TableDetails", "TABLE_NAME"));
        DerivedColumn dc = new DerivedColumn("TABLE_NAME", subSQ);
        
        Criteria c = new Criteria(new Column(reverse("TableDetails"), "TABLE_NAME"), dc, 9);
        c = c.and(new Criteria(new Column("snoitacilppA_BS", "APPL_NAME"), new String [] {"MetaPersistence", "Persistence", "DeploymentManager", "CoreContainer", "Security", "Reporting", "WorkEngine", "ClientFramework", "ClientComponents", "SQLOneSearch"}, 9));

        sq.setCriteria(c);
        DataObject metaDO = DataAccess.get(sq);
        LOGGER.info("fetched DO :: "+metaDO);

        // Metadata is copied parent first. Tables and columns are added one row at a time so each
        // new generated id can be mapped from the old one. Value and pattern rows go in one batch,
        // constraints one at a time, and key, FK and index rows in a final batch. Every copied row
        // refers to new ids only.
        DataObject newMetaDO = new WritableDataObject();
        
        // Migrate TableDetails
        Map<Long, Long> oldTabId_VS_newTabId =  new HashMap<Long, Long>();
        Iterator tableDetailsItr = metaDO.getRows(reverse("TableDetails"));
        while(tableDetailsItr.hasNext()) {
            DataObject tabDetailsDO = new WritableDataObject();
            Row oldTabDetailsRow  = (Row) tableDetailsItr.next();
            Row newTableDetailsRow = new Row("TableDetails");
            
            // Get the application name from the supporting old frameworks corresponding to the old appl_id of SB_Applications view
            Long appl_id = Long.parseLong(oldTabDetailsRow.get("APPL_ID").toString());
            Row sbRow = metaDO.getRow("snoitacilppA_BS", new Criteria(new Column("snoitacilppA_BS", "APPL_ID"), appl_id, 0));
            String appl_name = (String) sbRow.get("APPL_NAME");
            
            // Get the new appl_id of SB_Applications table corresponding to the application name
            DataObject sbDO = DataAccess.get("SB_Applications", new Criteria(new Column("SB_Applications", "APPL_NAME"), appl_name, 0));
            appl_id = (Long) sbDO.getFirstRow("SB_Applications").get("APPL_ID");
            
            newTableDetailsRow.set("APPL_ID", appl_id);
            newTableDetailsRow.set("TABLE_NAME", oldTabDetailsRow.get("TABLE_NAME"));
            newTableDetailsRow.set("TABLE_DESC", oldTabDetailsRow.get("TABLE_DESC"));
            newTableDetailsRow.set("DISPLAY_NAME", oldTabDetailsRow.get("DISPLAY_NAME"));
            newTableDetailsRow.set("SYSTEM", oldTabDetailsRow.get("SYSTEM"));
            newTableDetailsRow.set("TABLE_ORDER", oldTabDetailsRow.get("TABLE_ORDER"));
            newTableDetailsRow.set("CREATETABLE",oldTabDetailsRow.get("CREATETABLE"));
            
            tabDetailsDO.addRow(newTableDetailsRow);
            DataAccess.add(tabDetailsDO);
            Long oldTabId = Long.parseLong(oldTabDetailsRow.get("TABLE_ID").toString());
            Long newTabId = (Long)tabDetailsDO.getFirstValue("TableDetails", "TABLE_ID");
            oldTabId_VS_newTabId.put(oldTabId, newTabId);
        }
        
        // Migrate ColumnDetails table
        Map oldColId_VS_newColId =  new HashMap();
        Iterator colDetailsItr = metaDO.getRows("sliateDnmuloC");
        while(colDetailsItr.hasNext()) {
            Row oldColDetailsRow = (Row) colDetailsItr.next();
            DataObject colDetailsDO = new WritableDataObject();
            Row colDetailsRow = new Row("ColumnDetails");
            // The old TABLE_ID must belong to a table migrated above; otherwise the map returns
            // null and unboxing it throws NullPointerException. The same holds for every
            // old-to-new lookup below.
            long tableId = oldTabId_VS_newTabId.get(oldColDetailsRow.get("TABLE_ID"));
            colDetailsRow.set("TABLE_ID", tableId);
            colDetailsRow.set("COLUMN_NAME", oldColDetailsRow.get("COLUMN_NAME"));
            colDetailsRow.set("DATA_TYPE", oldColDetailsRow.get("DATA_TYPE"));
            colDetailsRow.set("ISNULLABLE", oldColDetailsRow.get("ISNULLABLE"));
            colDetailsRow.set("GENERATOR_NAME", oldColDetailsRow.get("GENERATOR_NAME"));
            colDetailsRow.set("NAME_COLUMN", oldColDetailsRow.get("NAME_COLUMN"));
            colDetailsRow.set("COLUMN_DESC", oldColDetailsRow.get("COLUMN_DESC"));
            colDetailsRow.set("DEFAULT_VALUE", oldColDetailsRow.get("DEFAULT_VALUE"));
            colDetailsRow.set("MAX_SIZE", oldColDetailsRow.get("MAX_SIZE"));
            colDetailsRow.set("DISPLAY_NAME", oldColDetailsRow.get("DISPLAY_NAME"));
            colDetailsRow.set("SQL_TYPE", oldColDetailsRow.get("SQL_TYPE"));
            colDetailsDO.addRow(colDetailsRow);
            DataAccess.add(colDetailsDO);
            Long oldColId = (Long)oldColDetailsRow.get("COLUMN_ID");
            Long newColId = (Long) colDetailsDO.getFirstValue("ColumnDetails", "COLUMN_ID");
            oldColId_VS_newColId.put(oldColId, newColId);
        }
        
        // Migrate RangeValues table
        Iterator rangeValuesItr = metaDO.getRows("seulaVegnaR");
        while(rangeValuesItr.hasNext()) {
            Row oldRangeValuesRow = (Row) rangeValuesItr.next();
            Row newRangeValuesRow = new Row("RangeValues");
            long colId = (Long) oldColId_VS_newColId.get(oldRangeValuesRow.get("COLUMN_ID"));
            newRangeValuesRow.set("COLUMN_ID", colId);
            newRangeValuesRow.set("RANGE_FROM", oldRangeValuesRow.get("RANGE_FROM"));
            newRangeValuesRow.set("RANGE_TO", oldRangeValuesRow.get("RANGE_TO"));
            newMetaDO.addRow(newRangeValuesRow);
        }
        
        // Migrate AllowedValues table
        Iterator allowedValuesItr = metaDO.getRows("seulaVdewollA");
        while(allowedValuesItr.hasNext()) {
            Row oldAllowedValuesRow = (Row) allowedValuesItr.next();
            Row newAllowedValuesRow = new Row("AllowedValues");
            long colId = (Long) oldColId_VS_newColId.get(oldAllowedValuesRow.get("COLUMN_ID"));
            newAllowedValuesRow.set("COLUMN_ID", colId);
            newAllowedValuesRow.set("VALUE", oldAllowedValuesRow.get("VALUE"));
            newMetaDO.addRow(newAllowedValuesRow);
        }

        // Migrate AllowedPattern table
        Iterator allowedPatterItr = metaDO.getRows("nrettaPdewollA");
        while(allowedPatterItr.hasNext()) {
            Row oldAllowedPatterRow = (Row) allowedPatterItr.next();
            Row newAllowedPatternRow = new Row("AllowedPattern");
            long colId = (Long) oldColId_VS_newColId.get(oldAllowedPatterRow.get("COLUMN_ID"));
            newAllowedPatternRow.set("COLUMN_ID", colId);
            newAllowedPatternRow.set("PATTERN", oldAllowedPatterRow.get("PATTERN"));
            newMetaDO.addRow(newAllowedPatternRow);
        }

        // Written before constraints are migrated; these rows need only the new column ids.
        DataAccess.add(newMetaDO);
        
        // Migrate ConstraintDefinition table
        Map oldConstraintId_VS_newConstraintId =  new HashMap();
        Iterator constraintDefItr = metaDO.getRows("noitinifeDtniartsnoC");
        while(constraintDefItr.hasNext()) {
            DataObject constraintDefDO = new WritableDataObject();
            Row oldConsDefRow = (Row) constraintDefItr.next();
            Row newConsDefRow = new Row("ConstraintDefinition");
            newConsDefRow.set("CONSTRAINT_NAME", oldConsDefRow.get("CONSTRAINT_NAME"));
            long tableId = oldTabId_VS_newTabId.get(oldConsDefRow.get("TABLE_ID"));
            newConsDefRow.set("TABLE_ID", tableId);
            newConsDefRow.set("ACTUAL_CONSTRAINT_NAME", oldConsDefRow.get("ACTUAL_CONSTRAINT_NAME"));
            
            constraintDefDO.addRow(newConsDefRow);
            DataAccess.add(constraintDefDO);
            
            Long oldConstraintId = (Long)oldConsDefRow.get("CONSTRAINT_ID");
            Long newConstraintId = (Long) constraintDefDO.getFirstValue("ConstraintDefinition", "CONSTRAINT_ID");
            oldConstraintId_VS_newConstraintId.put(oldConstraintId, newConstraintId);
        }
        
        // Migrate UniqueKeyDefinition table
        newMetaDO = new WritableDataObject();
        Iterator ukDefItr = metaDO.getRows("noitinifeDyeKeuqinU");
        while(ukDefItr.hasNext()) {
            Row oldUKDefRow = (Row)ukDefItr.next();
            Row newUKDefRow = new Row("UniqueKeyDefinition");
            long uniqueConstId = (Long) oldConstraintId_VS_newConstraintId.get(oldUKDefRow.get("UNIQUE_CONS_ID"));
            newUKDefRow.set("UNIQUE_CONS_ID", uniqueConstId);
            long colId = (Long) oldColId_VS_newColId.get((oldUKDefRow.get("COLUMN_ID")));
            newUKDefRow.set("COLUMN_ID",colId);
            newMetaDO.addRow(newUKDefRow);
        }
        
        // Migrate PKDefinition table
        Iterator pkDefItr = metaDO.getRows("noitinifeDKP");
        while(pkDefItr.hasNext()) {
            Row oldPKDefRow = (Row)pkDefItr.next();
            Row newPKDefItr = new Row("PKDefinition");
            long pkColId = (Long) oldColId_VS_newColId.get((oldPKDefRow.get("PK_COLUMN_ID")));
            newPKDefItr.set("PK_COLUMN_ID",pkColId);
            long pkId = (Long) oldConstraintId_VS_newConstraintId.get(oldPKDefRow.get("PK_ID"));
            newPKDefItr.set("PK_ID", pkId);
            newPKDefItr.set("POSITION", oldPKDefRow.get("POSITION"));
            newMetaDO.addRow(newPKDefItr);
        }
        
        // Migrate FKDefinition table
        Map oldFKConstId_VS_newFKConstId = new HashMap();
        Iterator fkDefItr = metaDO.getRows("noitinifeDKF");
        while(fkDefItr.hasNext()) {
            Row oldFKDefRow = (Row) fkDefItr.next();
            Row newFkDefRow = new Row("FKDefinition");
            long fkConstId = (Long) oldConstraintId_VS_newConstraintId.get(oldFKDefRow.get("FK_CONSTRAINT_ID"));
            newFkDefRow.set("FK_CONSTRAINT_ID", fkConstId);
            // The referenced table may be one that already existed in the new schema rather than
            // one copied here, so it is found by name through getFKRefTableId instead of the map.
            long fk_ref_table_id = getFKRefTableId((Long)oldFKDefRow.get("FK_REF_TABLE_ID"));
            newFkDefRow.set("FK_REF_TABLE_ID", fk_ref_table_id);
            newFkDefRow.set("FK_CONSTRAINT", oldFKDefRow.get("FK_CONSTRAINT"));
            newFkDefRow.set("IS_BIDIRECTIONAL", oldFKDefRow.get("IS_BIDIRECTIONAL"));
            newFkDefRow.set("FK_DESC", oldFKDefRow.get("FK_DESC"));
            newMetaDO.addRow(newFkDefRow);
            Long oldFKConstId = (Long)oldFKDefRow.get("FK_CONSTRAINT_ID");
            // Records the same old-to-new constraint id pairs a second time, for the FK column
            // rows below.
            oldFKConstId_VS_newFKConstId.put(oldFKConstId, fkConstId);
        }
        
        // Migrate FKColumnDefinition
        Iterator fkColDefItr = metaDO.getRows("noitinifeDnmuloCKF");
        while(fkColDefItr.hasNext()) {
            Row oldFKColDefRow = (Row) fkColDefItr.next();
            Row newFKColdefRow = new Row("FKColumnDefinition");
            long fkConstId = (Long) oldFKConstId_VS_newFKConstId.get(oldFKColDefRow.get("FK_CONSTRAINT_ID"));
            newFKColdefRow.set("FK_CONSTRAINT_ID",fkConstId);
            long fk_local_col_id = (Long) oldColId_VS_newColId.get(oldFKColDefRow.get("FK_LOCAL_COL_ID"));
            newFKColdefRow.set("FK_LOCAL_COL_ID", fk_local_col_id);
            // The referenced column is resolved by table and column name through getFKRefColId,
            // for the same reason as the referenced table.
            long fk_ref_col_id = getFKRefColId((Long)oldFKColDefRow.get("FK_REF_COL_ID"));
            newFKColdefRow.set("FK_REF_COL_ID", fk_ref_col_id);
            newFKColdefRow.set("POSITION", oldFKColDefRow.get("POSITION"));
            newMetaDO.addRow(newFKColdefRow); 
        }
       
        // Migrate IndexDefinition table
        Iterator indexDefItr = metaDO.getRows("noitinifeDxednI");
        while(indexDefItr.hasNext()) {
            Row oldIndexDefRow = (Row) indexDefItr.next();
            Row newIndexDefRow = new Row("IndexDefinition");
            long index_cons_id = (Long) oldConstraintId_VS_newConstraintId.get(oldIndexDefRow.get("INDEX_CONS_ID"));
            newIndexDefRow.set("INDEX_CONS_ID", index_cons_id);
            long col_id = (Long) oldColId_VS_newColId.get(oldIndexDefRow.get("COLUMN_ID"));
            newIndexDefRow.set("COLUMN_ID", col_id);
            newMetaDO.addRow(newIndexDefRow);
        }
        
        DataAccess.add(newMetaDO);        
    }
    
    /**
     * Returns the new TABLE_ID of the table whose name equals the name the backup gives for
     * oldTableId, using a subquery. It expects a match and reads the first row; the connection is
     * closed in the finally block.
     */
    private long getFKRefTableId(long oldTableId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("TableDetails"));
        sq.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID"));
        
        SelectQuery subsq = new SelectQueryImpl(Table.getTable(reverse("TableDetails")));
        subsq.addSelectColumn(Column.getColumn(reverse("TableDetails"), "TABLE_NAME"));
        subsq.setCriteria(new Criteria(Column.getColumn(reverse("TableDetails"), "TABLE_ID"), oldTableId, 0));
        
        DerivedColumn dc = new DerivedColumn("TABLE_NAME", subsq);
        
        Criteria cri = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), dc, 0);
        sq.setCriteria(cri);
        
        Connection conn = RelationalAPI.getInstance().getConnection();
        DataSet ds = null;
        long tableid = 0l;
        try {
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            ds.next();
            tableid = ds.getLong("TABLE_ID");
        }
        finally {
            if(ds != null) {
                ds.close();
            }
            if(conn != null) {
                conn.close();
            }
        }
        return tableid;
    }

    /**
     * Maps an old column id to its new one in two queries on one connection. The backup tables
     * give the table and column names for the old id. Those names then select the new COLUMN_ID,
     * within the table id found by name. The connection is closed only after the second query.
     */
    private long getFKRefColId(long oldRefColId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(reverse("TableDetails")));
        sq.addSelectColumn(Column.getColumn(reverse("TableDetails"), "TABLE_NAME"));
        sq.addSelectColumn(Column.getColumn(reverse("ColumnDetails"), "COLUMN_NAME"));
        Join join = new Join(reverse("TableDetails"), reverse("ColumnDetails"), new String[] {"TABLE_ID"}, new String [] {"TABLE_ID"}, 2);
        sq.addJoin(join);
        
        Criteria cri = new Criteria(Column.getColumn(reverse("ColumnDetails"), "COLUMN_ID"), oldRefColId, 0);
        sq.setCriteria(cri);
        
        Connection conn = RelationalAPI.getInstance().getConnection();
        DataSet ds = null;
        String tableName = null, colName = null;
        try {
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            ds.next();
            tableName = ds.getString("TABLE_NAME");
            colName = ds.getString("COLUMN_NAME");
        }
        finally {
            if(ds != null) {
                ds.close();
            }
        }
        
        sq = new SelectQueryImpl(Table.getTable("ColumnDetails"));
        sq.addSelectColumn(Column.getColumn("ColumnDetails", "COLUMN_ID"));
        SelectQuery subSQ = new SelectQueryImpl(Table.getTable("TableDetails"));
        subSQ.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID"));
        subSQ.setCriteria(new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, 0));
        DerivedColumn dc = new DerivedColumn("TABLE_ID", subSQ);
        cri = new Criteria(Column.getColumn("ColumnDetails", "TABLE_ID"), dc, 0);
        cri = cri.and(new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), colName, 0));
        sq.setCriteria(cri);
        long newColId;
        try {
            ds = RelationalAPI.getInstance().executeQuery(sq, conn);
            ds.next();
            newColId = ds.getLong("COLUMN_ID");
        }
        finally {
            if(ds != null) {
                ds.close();
            }
            if(conn != null) {
                conn.close();
            }            
        }
        return newColId;        
    }
    
    /**
     * Shuts down the database started by initialize; install calls it only after installPatch
     * succeeds.
     */
    public void stopDB(Properties properties) throws Exception{
        PersistenceInitializer.stopDB();
    }

    /**
     * Appends ./lib/concurrent.jar, resolved against the working directory, to the system class
     * loader by calling URLClassLoader.addURL reflectively. Any failure is printed and ignored,
     * including the ClassCastException raised when the system loader is not a URLClassLoader.
     */
    public void addConcurrentJarInClassPath() {
        try{
        File jarFile = new File("./lib/concurrent.jar");
        URL u = jarFile.toURI().toURL();
            URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
            Class urlClass = URLClassLoader.class;
            Method method = urlClass.getDeclaredMethod("addURL", new Class[]{URL.class});
            method.setAccessible(true);
            method.invoke(urlClassLoader, new Object[]{u});
        }catch(Exception e) {
           e.printStackTrace();
        }

    }
    /**
     * Two sub-product names, compared ignoring case, select their own EEAR file name; any other
     * value keeps the default.
     */
    private void setEEARFileName(String productName) {
        if(productName.equalsIgnoreCase("AssetExplorer")) {
            eearFileName = "AdventNetAssetExplorer.eear";
        }else if(productName.equalsIgnoreCase("SupportCenter")) {
            eearFileName = "AdventNetSupportCenter.eear";
        }
    }
    
    /**
     * Entry point for the installer. server.home defaults to the application server's home-dir
     * property, or "." if that is also unset, and server.dir defaults to server.home. The old and
     * new module lists are split on commas without trimming, so "A, B" yields " B". It returns 1
     * after a full run and 9 if any step throws, after printing the exception.
     */
    public int install(Properties properties) {
            try {
                System.setProperty("server.home", System.getProperty("server.home", System.getProperty("jboss.home.dir", ".")));
                System.setProperty("server.dir", System.getProperty("server.dir", System.getProperty("server.home")));
                
                productName = UpdateManager.getSubProductName("server/default/conf");
                setEEARFileName(productName);
                
                initialize(properties.getProperty("old.app.module.names").split(","), properties.getProperty("new.app.module.names").split(","));
                installPatch(properties);
                stopDB(properties);
                return 1;
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        return 9;

    }

    public int revert(Properties properties) {
        return 5;        
    }

    public String getErrorMsg() {
        return "Not handled !!!";
    }

    public Object[] getFilesToModify() {
        return null;
    }

    public boolean isFilesToBeBackedUp() { 
        return true;
    }



}
