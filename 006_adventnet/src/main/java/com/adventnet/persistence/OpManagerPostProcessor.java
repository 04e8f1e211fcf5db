/*
 * Moves the server's database from the older single data dictionary and conf/do layout to the
 * Persistence jar's dictionaries and per-module (OpManager) configuration, and can undo that move.
 * install and revert first derive server path properties from the working directory. They then
 * start the database, run installPatch or revertPatch, and stop the database whatever the outcome.
 * installPatch runs a fixed chain of stages: meta tables, the Persistence dictionary diff, module
 * rows, Persistence data, then the module groups in MODULEORDER, with the OpManager stage between
 * the upper and lower framework groups. Each stage's progress is recorded as a "true"/"false" JVM
 * system property, and revertPatch walks the stages backwards, undoing each one whose flag reads
 * "true" or is unset. Two inner listeners keep the SeqGenState table out of drops and creates and
 * skip Authorization do-xml files during removal.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ElementTransformer;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataEntityResolver;
import com.adventnet.db.persistence.metadata.MetaDataErrorHandler;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.ConfPopulator;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.internal.Operation;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.DDLChanges;
import com.adventnet.persistence.migration.DOXMLChangeListener;
import com.adventnet.persistence.migration.DataDictionariesInfo;
import com.adventnet.persistence.migration.DefaultDDChangeListener;
import com.adventnet.persistence.migration.DefaultDOXMLChangeListener;
import com.adventnet.persistence.migration.MigrationUtil;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.ConfigurationPopulationException;
import com.adventnet.persistence.xml.ConfigurationPopulator;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Pre post processor class for AdventNetPersistence.jar
 */
public class OpManagerPostProcessor implements PrePostProcessInterface {
    
    private static final Logger LOG = Logger.getLogger(OpManagerPostProcessor.class.getName());
    
    /**
     * Migration listener for data-dictionary changes, created by initListener from the
     * "ddxml.listener" property. applyOpManagerDDChanges and revertOpManagerDDChanges both call
     * it, so initListener must have run on this instance before either is called.
     */
    private DDChangeListener ddListener;
    
    /**
     * Listener passed to MigrationUtil.removeDOXMLFiles by removeModule; initListener always sets
     * it to a MickeyDoXmlListener.
     */
    private DOXMLChangeListener doXmlListener;
    
    /**
     * Stage flags kept as JVM system properties. initializeSystemProps sets every one to "false",
     * and installPatch sets each to "true" once its stage returns. revertPatch reads them with
     * "true" as the default, so a stage whose flag was never set in this JVM is treated as done
     * and gets undone.
     */
    private static final String META_DD_POPULATED = "META_DD_POPULATED";
    private static final String PERS_DD_XML_CHANGES_DONE = "PERS_DD_XML_CHANGES_DONE";
    private static final String PERS_DO_XML_POPULATED = "PERS_DO_XML_POPULATED";
    
    private static final String UPPER_FRAMEWORK_MODULES_POPULATED = "UPPER_FRAMEWORK_MODULES_POPULATED";
    
    private static final String OPMANAGER_CHANGES_APPLIED = "OPMANAGER_CHANGES_APPLIED";
    
    private static final String LOWER_FRAMEWORK_MODULES_POPULATED = "LOWER_FRAMEWORK_MODULES_POPULATED";
    
    private static final String NON_FRAMEWORK_MODULES_POPULATED = "NON_FRAMEWORK_MODULES_POPULATED";
    
    /**
     * Failure flags for the module-group stages: installPatch sets one when its group throws, so
     * revertPatch also cleans up a group that was only partly populated.
     */
    private static final String UPPER_FRAMEWORK_MODULES_POPULATION_FAILED = "UPPER_FRAMEWORK_MODULES_POPULATION_FAILED";
    
    private static final String OPMANAGER_CHANGES_APPLYING_FAILED = "OPMANAGER_CHANGES_APPLYING_FAILED";
    
    private static final String LOWER_FRAMEWORK_MODULES_POPULATION_FAILED = "LOWER_FRAMEWORK_MODULES_POPULATION_FAILED";
    
    private static final String NON_FRAMEWORK_MODULES_POPULATION_FAILED = "NON_FRAMEWORK_MODULES_POPULATION_FAILED";
    
    /**
     * Flags for the stages inside applyOpManagerModuleChanges, read back by
     * revertOpManagerModuleChanges in reverse order.
     */
    private static final String OPM_DD_POPULATED = "OPM_DD_POPULATED";
    
    private static final String OPM_DD_FK_CREATED = "OPM_DD_FK_CREATED";
    
    private static final String OPM_DD_CHANGES_DONE = "OPM_DD_CHANGES_DONE";
    
    private static final String OPM_CONFFILE_URL_UPDATED = "OPM_CONFFILE_URL_UPDATED";
    
    private static final String OPM_UVH_ENTRIES_POPULATED = "OPM_UVH_ENTRIES_POPULATED";
    
    private static final String OPM_DO_XML_POPULATED = "OPM_DO_XML_POPULATED";
    
    private static final String OPM_DO_XML_CHANGES_DONE = "OPM_DO_XML_CHANGES_DONE";
        
    /**
     * Returns 1 unconditionally; install treats any other value as a result to hand back at once,
     * without touching the database.
     */
    @Override
    public int preInstall(Properties properties) throws Exception {
        return 1;
    }

    /**
     * Sets up server path properties, starts the database, runs installPatch and stops the
     * database in every case. Returns 1 on success, the preInstall value when that is not 1, and 9
     * when preInstall or any later step throws.
     */
    @Override
    public int install(Properties properties) {
        LOG.info("Entering into OpManagerPostProcessor class.");
        try
        {
            LOG.info("Invoking preInstall() method.");
            int preReturn = preInstall(properties);
            if (preReturn != 1) {
                return preReturn;
            }
        }catch( Exception e){
            e.printStackTrace();
            return 9;
        }
        try {
            // server.home is the current directory, and server.dir is its canonical form with
            // backslashes turned into forward slashes, e.g. C:\srv\app becomes C:/srv/app. Later
            // paths in this class are built from server.dir.
            System.setProperty("server.home", ".");
            System.setProperty("server.dir",new File(System.getProperty("server.home"))
                    .getCanonicalPath().replaceAll("\\\\", "/"));
            System.setProperty("server.conf",new File(System.getProperty("server.dir") + "/conf/").getAbsolutePath());
            LOG.info("server.home : " + System.getProperty("server.home"));
            LOG.info("server.dir : " + System.getProperty("server.dir"));
            LOG.info("server.conf : " + System.getProperty("server.conf"));
            // conf/system_properties.conf has to exist under server.home; if it can't be read,
            // load throws and install returns 9 before the database is started.
            File propsFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + 
                    "system_properties.conf");
            Properties systemProperties = new Properties();
            systemProperties.load(new FileInputStream(propsFile));
            // A config path found in system_properties.conf is taken as relative to the bin
            // directory. When a key is absent, the default file under conf is used instead.
            String updateManagerRelativePath = System.getProperty("server.home") + File.separator + "bin" + File.separator;
            if (systemProperties.containsKey("product.config")) {
                System.setProperty("product.config", updateManagerRelativePath + systemProperties.getProperty("product.config"));
            } else {
                System.setProperty("product.config", System.getProperty("server.home") + File.separator + "conf" + File.separator + "product-config.xml");
            }
            if (systemProperties.containsKey("customer.config")) {
                System.setProperty("customer.config", updateManagerRelativePath + systemProperties.getProperty("customer.config"));
            } else {
                System.setProperty("customer.config", System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml");
            }

            LOG.info("Initializing DB");
            String confFileDir = System.getProperty("server.dir") + File.separator + "conf";
            // The database has to be up before installPatch, since every stage reads or writes
            // through DataAccess or RelationalAPI.
            PersistenceInitializer.initializeDB(confFileDir);
            
            // The exception is printed and rethrown, so the outer handler turns it into return
            // code 9, while finally still stops the database.
            try {
                installPatch(properties);
            } catch ( Exception e) {
                e.printStackTrace();
                throw e;
            }finally {
                LOG.info("Going to stop DB.");
                PersistenceInitializer.stopDB();
            }
            return 1;
        } 
        catch (Exception e) {
            e.printStackTrace();
            return 9;
        }
    }
    
    /**
     * Returns 1 unconditionally; revert only continues on 1.
     */
    @Override
    public int preRevert(Properties properties) throws Exception {
        return 1;
    }

    /**
     * Counterpart of install for undoing the migration, with the same path and config setup. The
     * database and Mickey are initialized before revertPatch, and the database is stopped
     * afterwards. Returns 5 rather than 9 when a step after preRevert throws.
     */
    @Override
    public int revert(Properties properties) {
        LOG.info("Entering into OpManagerPostProcessor class.");
        try
        {
            LOG.info("Invoking preRevert() method.");
            int preReturn = preRevert(properties);
            if (preReturn != 1) {
                return preReturn;
            }
        }catch( Exception e){
            e.printStackTrace();
            return 9;
        }
        
        try {
            System.setProperty("server.home", ".");
            System.setProperty("server.dir",new File(System.getProperty("server.home"))
                    .getCanonicalPath().replaceAll("\\\\", "/"));
            System.setProperty("server.conf",new File(System.getProperty("server.dir") + "/conf/").getAbsolutePath());
            LOG.info("server.home : " + System.getProperty("server.home"));
            LOG.info("server.dir : " + System.getProperty("server.dir"));
            LOG.info("server.conf : " + System.getProperty("server.conf"));
            File propsFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + 
                    "system_properties.conf");
            Properties systemProperties = new Properties();
            systemProperties.load(new FileInputStream(propsFile));
            String updateManagerRelativePath = System.getProperty("server.home") + File.separator + "bin" + File.separator;
            if (systemProperties.containsKey("product.config")) {
                System.setProperty("product.config", updateManagerRelativePath + systemProperties.getProperty("product.config"));
            } else {
                System.setProperty("product.config", System.getProperty("server.home") + File.separator + "conf" + File.separator + "product-config.xml");
            }
            if (systemProperties.containsKey("customer.config")) {
                System.setProperty("customer.config", updateManagerRelativePath + systemProperties.getProperty("customer.config"));
            } else {
                System.setProperty("customer.config", System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml");
            }

            LOG.info("Initializing DB");
            String confFileDir = System.getProperty("server.dir") + File.separator + "conf";
            PersistenceInitializer.initializeDB(confFileDir);
            LOG.info("Initializing Mickey");
            PersistenceInitializer.initializeMickey(true);
            
            try {
                revertPatch(properties);
            } catch ( Exception e) {
                e.printStackTrace();
                throw e;
            } finally{
                LOG.info("Going to stop DB.");
                PersistenceInitializer.stopDB();
            }
            return 1;
        } 
        catch (Exception e) {
            e.printStackTrace();
            return 5;
        }
    }
    
    /**
     * Resets every stage flag to "false". If revertPatch later runs in this JVM, it then only
     * undoes stages that installPatch actually reached.
     */
    protected void initializeSystemProps(){
        System.setProperty(META_DD_POPULATED, "false" );
        System.setProperty(PERS_DD_XML_CHANGES_DONE, "false" );
        System.setProperty(PERS_DO_XML_POPULATED, "false" );
        System.setProperty(UPPER_FRAMEWORK_MODULES_POPULATED, "false" );
        System.setProperty(OPMANAGER_CHANGES_APPLIED, "false" );
        System.setProperty(LOWER_FRAMEWORK_MODULES_POPULATED, "false" );
        System.setProperty(NON_FRAMEWORK_MODULES_POPULATED, "false" );
        System.setProperty(UPPER_FRAMEWORK_MODULES_POPULATION_FAILED, "false" );
        System.setProperty(OPMANAGER_CHANGES_APPLYING_FAILED, "false" );
        System.setProperty(LOWER_FRAMEWORK_MODULES_POPULATION_FAILED, "false" );
        System.setProperty(NON_FRAMEWORK_MODULES_POPULATION_FAILED, "false" );
        System.setProperty(OPM_DD_POPULATED, "false" );
        System.setProperty(OPM_DD_FK_CREATED, "false" );
        System.setProperty(OPM_DD_CHANGES_DONE, "false" );
        System.setProperty(OPM_CONFFILE_URL_UPDATED, "false" );
        System.setProperty(OPM_UVH_ENTRIES_POPULATED, "false" );
        System.setProperty(OPM_DO_XML_POPULATED, "false" );
        System.setProperty(OPM_DO_XML_CHANGES_DONE, "false" );
    }

    /**
     * Runs the migration stages in a fixed order in which later stages rely on earlier ones. Meta
     * tables and the Persistence dictionary come first, and the sequence generator and Module rows
     * are set up before any module data is loaded. The schema and operation handler are ready
     * before Persistence DOs are populated. Any exception stops the run, and the flags show how
     * far it got.
     */
    public void installPatch(Properties properties) throws Exception {
        // Initialize the system properties to false...
        initializeSystemProps();

        // Populating Meta-DD entries..
        populateMetaDDXml();
        // Each flag is set only after its stage returns, so a stage that throws leaves its flag at
        // "false".
        System.setProperty(META_DD_POPULATED, "true");
        
        // Persistence DD changes..
        applyPersistenceDDChanges();
        System.setProperty(PERS_DD_XML_CHANGES_DONE, "true");
        
        // Initializing SeqGenerator for Persistence module.
        initializeSeqGenerator();
        
        // Populating module.xml
        populateModuleXml();
            
        // Loading Persistence DVHs and personality-configuration.xml file..
        loadPersistenceDVHAndPersonality();
        
        // Creating Schema for Persistence module..
        PersistenceInitializer.initializeCreateSchema();
        
        // Initializing OperationHandler.
        Operation.setOperationHandler("OperationHandler");
            
        // Populating Persistence DOs..
        populatePersistenceModuleDos();
        System.setProperty(PERS_DO_XML_POPULATED, "true");
        
        // For each module group, success sets the POPULATED flag and failure sets the FAILED flag
        // before rethrowing; revertPatch undoes the group when either is "true".
        try {
            // Populating Upper Framework Modules
            populateUpperFrameworkModules();
            System.setProperty(UPPER_FRAMEWORK_MODULES_POPULATED, "true");
        } catch( Exception e){
            System.setProperty(UPPER_FRAMEWORK_MODULES_POPULATION_FAILED, "true");
            throw e;
        }
        
        // Initializing dd and do-xml change listeners...
        initListener(properties);
        
        // initListener must have run just before this stage, because applyOpManagerDDChanges uses
        // ddListener. The OpManager changes run after the upper framework group and before the
        // lower one.
        try {
            // Populating OpManager Module
            applyOpManagerModuleChanges();
            System.setProperty(OPMANAGER_CHANGES_APPLIED, "true");
        } catch( Exception e){
            System.setProperty(OPMANAGER_CHANGES_APPLYING_FAILED, "true");
            throw e;
        }
        
        try {
            // Populating Lower Framework Modules
            populateLowerFrameworkModules();
            System.setProperty(LOWER_FRAMEWORK_MODULES_POPULATED, "true");
        } catch( Exception e){
            System.setProperty(LOWER_FRAMEWORK_MODULES_POPULATION_FAILED, "true");
            throw e;
        }
        
        try {
            // Populating other Modules
            populateOtherModules();
            System.setProperty(NON_FRAMEWORK_MODULES_POPULATED, "true");
        } catch( Exception e){
            System.setProperty(NON_FRAMEWORK_MODULES_POPULATION_FAILED, "true");
            throw e;
        }
        
        // Cleanup the ISPOPULATED column of Modules..
        cleanUpIsPopulatedEntries();
            
        // Update the ServerStatus..
        updateServerStatus();
    }
    
    /**
     * Undoes installPatch stages in reverse order. Each flag is read with default "true", so in a
     * JVM where installPatch never ran, every stage is reverted. After a failed installPatch in
     * the same JVM, only completed stages and module groups that were started are reverted.
     */
    public void revertPatch(Properties properties) throws Exception {
        
        if ( (System.getProperty(NON_FRAMEWORK_MODULES_POPULATED, "true").equals("true")) || (System.getProperty(NON_FRAMEWORK_MODULES_POPULATION_FAILED, "true").equals("true"))) {
            // Remove other Modueles..
            removeOtherModules();
        }
        if ( (System.getProperty(LOWER_FRAMEWORK_MODULES_POPULATED, "true").equals("true")) || (System.getProperty(LOWER_FRAMEWORK_MODULES_POPULATION_FAILED, "true").equals("true"))) {
            // Remove Lower Framework Modues..
            removeLowerFrameworkModules();
        }
        // Both listeners are set here, right before the OpManager revert, which needs ddListener
        // for revertOpManagerDDChanges.
        if ( (System.getProperty(OPMANAGER_CHANGES_APPLIED, "true").equals("true")) || (System.getProperty(OPMANAGER_CHANGES_APPLYING_FAILED, "true").equals("true"))) {
            // Initializing dd and do-xml change listeners...
            initListener(properties);
            
            // Revert OpManager Module Changes..
            revertOpManagerModuleChanges();
        }
        if ( (System.getProperty(UPPER_FRAMEWORK_MODULES_POPULATED, "true").equals("true")) || (System.getProperty(UPPER_FRAMEWORK_MODULES_POPULATION_FAILED, "true").equals("true"))) {
            // Remove Upper Framework Modules...
            removeUpperFrameworkModules();
        }
        // Persistence data, the Persistence dictionary and the meta tables have no failure flags.
        // They are undone only when their stage finished or their flag was never set.
        if (System.getProperty(PERS_DO_XML_POPULATED, "true").equals("true")) {
            // Remove Persistence Module Dos..
            removePersistenceModuleDos();
        }
        if (System.getProperty(PERS_DD_XML_CHANGES_DONE, "true").equals("true")) {
            // Revert Persistence DD Changes..
            revertPersistenceDDChanges();
        }
        if (System.getProperty(META_DD_POPULATED, "true").equals("true")) {
            // Remove Meta-DD Tables..
            removeMetaDDTables();
        }
    }
    
    /**
     * Loads the dictionary listener class named by "ddxml.listener" through the thread's context
     * class loader, falling back to DefaultDDChangeListener. The class needs a public no-argument
     * constructor, and loading or instantiation errors propagate to the caller. The do-xml
     * listener is always a MickeyDoXmlListener.
     */
    private void initListener(Properties properties) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        String ddListenerClass = properties.getProperty("ddxml.listener","com.adventnet.persistence.migration.DefaultDDChangeListener");
        ddListener = (DDChangeListener) Thread.currentThread().getContextClassLoader().loadClass(ddListenerClass).newInstance();
        doXmlListener = new MickeyDoXmlListener();
    }
            
    /**
     * Runs last in installPatch. Setting ISPOPULATED to null on every Module row lets the remove
     * methods, which pick rows whose ISPOPULATED is true or null, treat all modules as populated
     * after a finished install.
     */
    protected void cleanUpIsPopulatedEntries() throws DataAccessException {
        UpdateQuery uq = new UpdateQueryImpl("Module");
        uq.setUpdateColumn("ISPOPULATED", null );
        DataAccess.update(uq);
        LOG.info("Cleanedup Module.ISPOPULATED column.");
    }
    
    /**
     * Adds one ServerStatus row for this host with STATUS 7. The name "localhost" is used when the
     * local host name cannot be resolved.
     */
    protected void updateServerStatus() throws DataAccessException{
        String serverName= null;
        try {
            serverName = InetAddress.getLocalHost().getHostName();
        } catch(UnknownHostException uhe) {
            serverName = "localhost";
        }
        Row status = new Row("ServerStatus");
        status.set("SERVERNAME", serverName);
        status.set("STATUS", Integer.valueOf(7));
        DataObject dobj = new WritableDataObject();
        dobj.addRow(status);
       
        DataAccess.add(dobj);
    }
    
    /**
     * Both resources are resolved relative to the DataDictionary class's package on the classpath,
     * so they come from the jar or folder holding that class.
     */
    protected void loadPersistenceDVHAndPersonality() throws DataAccessException, SAXException {
        DynamicValueHandlerRepositry dvhrep = new DynamicValueHandlerRepositry();
        URL dvhURL = DataDictionary.class.getResource("conf/dynamic-value-handlers.xml");
        LOG.info("Going to load Persistence DVH, "+dvhURL+".");
        dvhrep.parse(dvhURL);
        LOG.info("Going to load Persistence personality-configuration.xml");
        URL persURL = DataDictionary.class.getResource("conf/personality-configuration.xml");
        PersonalityConfigurationUtil.initializePersonalityConfiguration("Persistence", persURL);
    }
    
    protected void initializeSeqGenerator() throws Exception {
        LOG.info("Going to initialize SeqGenerator.");
        PersistenceInitializer.initializeSeqGenerator();
    }
    
    /**
     * Loads the Persistence module's configuration from conf/Persistence inside one transaction.
     * Any failure rolls the transaction back and is rethrown, so no part of that load stays
     * committed.
     */
    protected void populatePersistenceModuleDos() throws Exception {
        try {
            DataAccess.getTransactionManager().begin();
            String moduleDir = new File(System.getProperty("server.dir") + File.separator + "conf" + File.separator + "Persistence").getCanonicalPath();
            ConfPopulator.populate(moduleDir,"Persistence");
            DataAccess.getTransactionManager().commit();
        } catch (Exception e) {
            DataAccess.getTransactionManager().rollback();
            throw e;
        }
    }
    
    protected void removePersistenceModuleDos() throws Exception {
        String serverHome = System.getProperty("server.dir");
        String moduleDir = serverHome + File.separator + "Persistence";
        MigrationUtil.removeDOXMLFiles(moduleDir, "", null, false);
    }
    
    /**
     * Collects the table's database indexes whose names are not already defined in the table
     * definition. It maps each index name to its column names, in the order the metadata rows
     * arrive. createFKIndexesForDD uses the result on mssql to find existing indexes that cover
     * foreign-key columns. The result set and connection are closed in finally.
     */
    protected Map<String, List<String>> getFKIndexesForTable(TableDefinition td) throws SQLException {
        Map<String, List<String>> fkIndexes = new HashMap<String, List<String>>();
        Connection c = null;
        ResultSet rs = null;
        try {
            RelationalAPI rel = RelationalAPI.getInstance();
            c = rel.getConnection();
            DatabaseMetaData dbmd = c.getMetaData();
            // With unique set to false, JDBC returns unique and non-unique indexes alike;
            // approximate set to true lets the driver return approximate statistics.
            rs = dbmd.getIndexInfo(null, null, td.getTableName(), false, true);
            while (rs.next()) {
                String indexName = rs.getString("INDEX_NAME");
                // JDBC leaves INDEX_NAME null on table-statistics rows, so those rows add nothing.
                if (indexName != null) {
                    if (isAlreadyDefinedConstraintName(td, indexName)) {
                        continue;
                    }
                    String columnName = rs.getString("COLUMN_NAME");
                    // A multi-column index arrives as one row per column, so rows with the same
                    // index name are appended to one list, e.g. rows IX(A) and IX(B) give IX ->
                    // [A, B].
                    List<String> columns = null;
                    if (fkIndexes.containsKey(indexName)) {
                        columns = fkIndexes.get(indexName);
                    } else {
                        columns = new ArrayList<String>();
                    }
                    columns.add(columnName);
                    fkIndexes.put(indexName, columns);
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (c != null) {
                c.close();
            }
        }
        return fkIndexes;
    }
    
    /**
     * Reports whether a name equals the primary key name, a unique key name or an index name in
     * the definition. The primary key must be present, while null unique-key and index lists are
     * allowed.
     */
    private boolean isAlreadyDefinedConstraintName(TableDefinition td,String  newName){
        if(newName.equals(td.getPrimaryKey().getName())){
            return true;
        }
        List<UniqueKeyDefinition> uks = td.getUniqueKeys();
        if(uks != null){
            for(UniqueKeyDefinition uk : uks ){
                if(newName.equals(uk.getName())){
                    return true;
                }
            }
        }
        List<IndexDefinition> indexes = td.getIndexes();
        if(indexes != null){
           for(IndexDefinition idx : indexes ){
               if(newName.equals(idx.getName())){
                   return true;
               }
           } 
        }
        return false;
    }

    /**
     * On mssql, renames constraints whose database names differ from the definition names. Only
     * primary keys and foreign keys whose defined names are longer than 29 characters are
     * considered. The primary key is matched by table, and each foreign key by the same referenced
     * table and column lists. One connection and statement serve the whole dictionary and are
     * closed in finally.
     */
    protected void renameConstraintNamesInMssqlDB(DataDictionary dd) throws SQLException, MetaDataException {
        LOG.info("Going to rename DB specific constraint names.");
        Connection con = null;
        Statement st = null;
        try {
            RelationalAPI rel = RelationalAPI.getInstance();
            con = rel.getConnection();
            st = con.createStatement();
            DatabaseMetaData dbmd = con.getMetaData();
            List<TableDefinition> tables = dd.getTableDefinitions();
            for (TableDefinition td : tables) {
                PrimaryKeyDefinition pk = td.getPrimaryKey();
                // Only names longer than 29 characters trigger a lookup; shorter names are left as
                // they are in the database.
                if (pk.getName().length() > 29) {
                    String pkNameInDB = null;
                    ResultSet rs = null;
                    try {
                        // JDBC returns one primary-key row per column, all with the same PK_NAME,
                        // so reading the first row is enough.
                        rs = dbmd.getPrimaryKeys(null, null, td.getTableName());
                        if (rs.next()) {
                            pkNameInDB = rs.getString("PK_NAME");
                        }
                    } finally {
                        if (rs != null) {
                            rs.close();
                        }
                    }

                    if (!pk.getName().equals(pkNameInDB)) {
                        LOG.info("Going to rename PK " + pkNameInDB + " to " + pk.getName());
                        StringBuilder renameIdxQuery = new StringBuilder();
                        // Builds EXEC SP_RENAME "old", "new", 'OBJECT', the SQL Server call that
                        // renames the constraint itself.
                        renameIdxQuery.append("EXEC SP_RENAME \"");
                        renameIdxQuery.append(pkNameInDB);
                        renameIdxQuery.append("\", \"");
                        renameIdxQuery.append(pk.getName());
                        renameIdxQuery.append("\", ");
                        renameIdxQuery.append("'OBJECT'");
                        LOG.info("Goint to execute :: " + renameIdxQuery.toString());
                        st.execute(renameIdxQuery.toString());
                    }
                }

                // First checks whether any foreign key name is over 29 characters, so the
                // imported-key metadata is read only when a rename may be needed.
                List<ForeignKeyDefinition> fks = td.getForeignKeyList();
                boolean renameRequired = false;
                for (ForeignKeyDefinition fk : fks) {
                    if (fk.getName().length() > 29) {
                        renameRequired = true;
                        break;
                    }
                }

                if (renameRequired) {
                    Map<String, String> fkName_vs_refTableName = new HashMap<String, String>();
                    Map<String, List<String>> fkName_vs_locCols = new HashMap<String, List<String>>();
                    Map<String, List<String>> fkName_vs_refCols = new HashMap<String, List<String>>();

                    ResultSet rs = null;
                    try {
                        // Gathers the database foreign keys whose names are not already defined on
                        // the table. Each is keyed by its database name, with its referenced table
                        // and its local and referenced columns in metadata row order.
                        rs = dbmd.getImportedKeys(null, null, td.getTableName());
                        while (rs.next()) {
                            String fk_name = rs.getString("FK_NAME");
                            if (td.getForeignKeyDefinitionByName(fk_name) != null) {
                                continue;
                            }
                            String ref_table_name = rs.getString("PKTABLE_NAME");
                            String loc_col_name = rs.getString("FKCOLUMN_NAME");
                            String ref_col_name = rs.getString("PKCOLUMN_NAME");

                            // The first row of each FK records its referenced table and creates
                            // empty column lists; later rows of the same FK only append columns.
                            if (!fkName_vs_refTableName.containsKey(fk_name)) {
                                fkName_vs_refTableName.put(fk_name, ref_table_name);
                                fkName_vs_locCols.put(fk_name, new ArrayList<String>());
                                fkName_vs_refCols.put(fk_name, new ArrayList<String>());
                            }
                            fkName_vs_locCols.get(fk_name).add(loc_col_name);
                            fkName_vs_refCols.get(fk_name).add(ref_col_name);
                        }
                    } finally {
                        if (rs != null) {
                            rs.close();
                        }
                    }

                    // A long-named FK definition matches a database FK only when the referenced
                    // table and both column lists are equal, column order included; e.g. local
                    // columns [A, B] do not match [B, A].
                    for (ForeignKeyDefinition fk : fks) {
                        String fkName = fk.getName();
                        if (fkName.length() > 29) {
                            String fk_name_In_DB = null;
                            for (String fkNameInDB : fkName_vs_refTableName.keySet()) {
                                boolean referenceTableMatches = fkName_vs_refTableName.get(fkNameInDB).equals(fk.getMasterTableName());
                                boolean locColMatches = fkName_vs_locCols.get(fkNameInDB).equals(fk.getFkColumns());
                                boolean refColMatches = fkName_vs_refCols.get(fkNameInDB).equals(fk.getFkRefColumns());
                                if (referenceTableMatches && locColMatches && refColMatches) {
                                    fk_name_In_DB = fkNameInDB;
                                    break;
                                }
                            }

                            if (fk_name_In_DB != null) {
                                LOG.info("Going to rename FK " + fk_name_In_DB + " to " + fkName);
                                StringBuilder renameIdxQuery = new StringBuilder();
                                renameIdxQuery.append("EXEC SP_RENAME \"");
                                renameIdxQuery.append(fk_name_In_DB);
                                renameIdxQuery.append("\", \"");
                                renameIdxQuery.append(fkName);
                                renameIdxQuery.append("\", ");
                                renameIdxQuery.append("'OBJECT'");
                                LOG.info("Goint to execute :: " + renameIdxQuery.toString());
                                st.execute(renameIdxQuery.toString());

                                // Dropping the matched entry keeps one database FK from being
                                // renamed again for a second definition with the same columns.
                                fkName_vs_refTableName.remove(fk_name_In_DB);
                                fkName_vs_locCols.remove(fk_name_In_DB);
                                fkName_vs_refCols.remove(fk_name_In_DB);
                            }
                        }
                    }
                }

            }
        } finally {
            if (st != null) {
                st.close();
            }
            if (con != null) {
                con.close();
            }
        }
    }
    
    /**
     * Makes sure every foreign key of the dictionary has its index. On postgres an index is
     * created for each FK. On mssql, constraint names are synced first; then an existing index
     * with exactly the FK's columns is reused, renamed if its name differs, or else a new index is
     * created. For any other DBName no statement runs. The SQL generator must be an
     * Ansi92SQLGenerator, since getIndexDefForFK is called through that cast.
     */
    protected void createFKIndexesForDD(DataDictionary dd) throws SQLException, QueryConstructionException, MetaDataException {
        LOG.info("Going to create Indexes for " + dd.getName() + " dd fks.");
        String dbName = PersistenceInitializer.getConfigurationValue("DBName");
        
        if(dbName.equals("mssql")){
            // Renaming runs before the index scan below, so getFKIndexesForTable sees the
            // constraint names after the rename.
            renameConstraintNamesInMssqlDB(dd);
        }
        
        Connection con = null;
        Statement st = null;
        try{
            RelationalAPI rel = RelationalAPI.getInstance();
            con = rel.getConnection();
            st = con.createStatement();
            SQLGenerator generator = rel.getDBAdapter().getSQLGenerator();
            for(TableDefinition td : dd.getTableDefinitions())
            {
                Map<String, List<String>> fkIndexes = null;
                // fkIndexes is built only on mssql and read only in the mssql branch.
                if (dbName.equals("mssql")) {
                    fkIndexes = getFKIndexesForTable(td);
                }
                List<ForeignKeyDefinition> fks = td.getForeignKeyList();
                for( ForeignKeyDefinition fk : fks )
                {
                    // getIndexDefForFK supplies the index name and columns expected for this FK;
                    // removeFKIndexesForDD makes the same call, so both use the same name.
                    IndexDefinition fk_Idx = ((Ansi92SQLGenerator) generator).getIndexDefForFK(fk);
                    // On postgres the index is created without first checking for an existing one.
                    if (dbName.equals("postgres")) {
                        LOG.info("Going to create index " + fk_Idx.getName() + ", for FK " + fk.getName());
                        String indexQuery = generator.getSQLForIndex(td.getTableName(), fk_Idx);
                        LOG.info("Goint to execute :: " + indexQuery);
                        st.execute(indexQuery);
                        continue;
                    } else if (dbName.equals("mssql")) {
                        String indexName_In_DB = null;
                        // Looks for a collected index whose column list equals the FK columns in
                        // the same order; the first match in the map's iteration order is taken.
                        for (String idxName : fkIndexes.keySet()) {
                            if (fkIndexes.get(idxName).equals(fk.getFkColumns())) {
                                indexName_In_DB = idxName;
                                break;
                            }
                        }
                        // A matched index leaves the map, so a second FK with the same columns
                        // does not claim it and gets its own index instead.
                        if (indexName_In_DB != null) {
                            fkIndexes.remove(indexName_In_DB);
                        }
                        if (indexName_In_DB == null) {
                            LOG.info("Going to create index " + fk_Idx.getName() + ", for FK " + fk.getName());
                            String indexQuery = generator.getSQLForIndex(td.getTableName(), fk_Idx);
                            LOG.info("Goint to execute :: " + indexQuery);
                            st.execute(indexQuery);
                        } else if (!fk_Idx.getName().equals(indexName_In_DB)) {
                            LOG.info("Going to rename fkIndex " + indexName_In_DB + " to " + fk_Idx.getName());
                            StringBuilder renameIdxQuery = new StringBuilder();
                            renameIdxQuery.append("EXEC SP_RENAME \"");
                            renameIdxQuery.append(td.getTableName());
                            renameIdxQuery.append(".");
                            renameIdxQuery.append(indexName_In_DB);
                            renameIdxQuery.append("\", \"");
                            renameIdxQuery.append(fk_Idx.getName());
                            renameIdxQuery.append("\", ");
                            renameIdxQuery.append("'INDEX'");
                            LOG.info("Goint to execute :: " + renameIdxQuery.toString());
                            st.execute(renameIdxQuery.toString());
                        }
                    }
                }
            }
        }finally{
            if(st != null){
                st.close();
            }
            if(con != null){
                con.close();
            }
        }
    }
    
    /**
     * Drops the FK indexes that createFKIndexesForDD creates on postgres, using the same
     * getIndexDefForFK names; on any other database it does nothing. The connection and statement
     * are opened only on postgres and closed in finally.
     */
    protected void removeFKIndexesForDD(DataDictionary dd) throws SQLException, QueryConstructionException {
        Connection con =  null;
        Statement st = null;
        try
        {
            String dbName = PersistenceInitializer.getConfigurationValue("DBName");
            if(dbName.equals("postgres")){
                RelationalAPI rel = RelationalAPI.getInstance();
                con = rel.getConnection();
                st = con.createStatement();
                SQLGenerator generator = rel.getDBAdapter().getSQLGenerator();
                for(TableDefinition td : dd.getTableDefinitions())
                {
                    List<ForeignKeyDefinition> fks = td.getForeignKeyList();
                    for( ForeignKeyDefinition fk : fks )
                    {
                        IndexDefinition fk_Idx = ((Ansi92SQLGenerator) generator).getIndexDefForFK(fk);
                        String dropIdxQuery = generator.getSQLForDropIndex(td.getTableName(), fk_Idx.getName());
                        LOG.info("Goint to execute :: " + dropIdxQuery);
                        st.execute(dropIdxQuery);
                    }
                }
            }
        }
        finally
        {
            if(st != null)
            {
                st.close();
            }
            if(con != null)
            {
                con.close();
            }
        }
    }

    /**
     * Parses a data dictionary with DTD validation, then builds the DataDictionary with
     * DataDictionaryParser. The DTD is resolved from the classpath through OPResolver, and
     * problems are reported through MetaDataErrorHandler. The input stream is closed in finally.
     */
    protected DataDictionary parseOlderDD(URL ddUrl) throws IOException, ParserConfigurationException, SAXException, MetaDataException {
        LOG.info("Going to parse the xml :: " +ddUrl.toString());
        InputStream io = null;
        try {
            
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setValidating(true);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            builder.setErrorHandler(new MetaDataErrorHandler());
            builder.setEntityResolver(new OPResolver());
            io = ddUrl.openStream();
            org.w3c.dom.Document document = builder.parse(io);
            DataDictionaryParser ddParser = new DataDictionaryParser(document, ddUrl.toString());
            ddParser.parseDocument();
            return ddParser.getDataDictionary();
        } finally {
            if (io != null) {
                io.close();
            }
        } 
    }
    
    /**
     * Resolves every external entity, whatever its public and system IDs, to
     * dtd/data-dictionary.dtd loaded through this class's class loader. Validation therefore does
     * not depend on the system ID written in the document.
     */
    public class OPResolver extends MetaDataEntityResolver {
        @Override
        public InputSource resolveEntity(String publicId, String systemId)
                throws SAXException, IOException {
            
            BufferedInputStream bis = new BufferedInputStream(getClass().getClassLoader().getResourceAsStream("dtd/data-dictionary.dtd"));
            return new InputSource(bis);
        }
        
        /**
         * Four-argument form that ignores name and baseURI and delegates to the two-argument form,
         * so it returns the same DTD.
         */
        public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) 
                throws SAXException, IOException {
            
            return resolveEntity(publicId,systemId);
        }
    }
        
    /**
     * Builds a DataDictionary by hand from the older data-dictionary.xml without validation,
     * returning null when the root is not a data-dictionary element. Some tables are left out,
     * some lose a foreign key, and some get fixed generator names. Unique keys are renumbered as
     * Table_UK0, Table_UK1 and so on, and indexes are reloaded from each table's own indexes
     * element.
     */
    protected DataDictionary parseDDWithoutValidation (URL ddUrl) throws IOException, MetaDataException, ParserConfigurationException, SAXException {
        LOG.info("Going to parse the xml :: " +ddUrl.toString());
        InputStream io = null;
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // External DTD loading and external general and parameter entities are switched off,
            // so parsing uses only the document itself.
            builderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            io = ddUrl.openStream();
            Document document = builder.parse(io);
            DataDictionary dd = null;
            Element ddElement = document.getDocumentElement();
            if (ddElement != null  && ddElement.getTagName().equals("data-dictionary")) {
                String ddName = ddElement.getAttribute("name");
                dd = new DataDictionary (ddName, false);

                NodeList nodes = ddElement.getChildNodes();
                for( int i = 0; i < nodes.getLength(); i++)
                {
                    Node node = nodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element nodeElement = (Element) node;
                        if( nodeElement.getTagName().equals("description"))
                        {
                            NodeList innerNodes = nodeElement.getChildNodes();
                            for(int j =0; j < innerNodes.getLength(); j++)
                            {
                                Node innerNode = innerNodes.item(j);
                                if(innerNode.getNodeType() == Node.TEXT_NODE)
                                {
                                    // setDescription is called for each text child of description,
                                    // so when there are several text nodes the last one wins.
                                    String desc = ((Text)innerNode).getData();
                                    dd.setDescription(desc);
                                }
                            }
                        }
                        else if( nodeElement.getTagName().equals("table") ) {
                            Element tableElement = nodeElement;
                            TableDefinition td = ElementTransformer.getTableDefinition(tableElement);
                            String tableName = td.getTableName();
                            
                            // These tables are never added to the dictionary; continue also
                            // bypasses the key and index handling below.
                            if(tableName.equals("Module") || tableName.equals("Audit") || tableName.equals("SPMVlan") || tableName.equals("FDBTable") || tableName.equals("ScheduleDetails")) {
                                continue;
                            } else if( tableName.equals("RULETYPESVSMODULES")){
                                td.removeForeignKey("RULETYPESVSMODULES_FK2");
                            } else if(tableName.equals("Operation")){
                                td.removeForeignKey("Operation_FK");
                            } else if(tableName.equals("NotificationProfile_PIDX") || tableName.equals("HelpDeskTicketVsComment") 
                                    || tableName.equals("DefVOIPJitterSettingsTemplate") || tableName.equals("APIKEY")){
                                // For these four tables, only the first column with a
                                // UniqueValueGeneration gets a fixed Table.COLUMN generator name;
                                // the break stops after that column.
                                for(ColumnDefinition cd : td.getColumnList()){
                                    UniqueValueGeneration uvg = cd.getUniqueValueGeneration();
                                    if(uvg != null){
                                        if(tableName.equals("NotificationProfile_PIDX")){
                                            uvg.setGeneratorName("NotificationProfile_PIDX.PROFILEID");
                                        } else if( tableName.equals("HelpDeskTicketVsComment")){
                                            uvg.setGeneratorName("HelpDeskTicketVsComment.ID");
                                        } else if( tableName.equals("DefVOIPJitterSettingsTemplate")){
                                            uvg.setGeneratorName("DefVOIPJitterSettingsTemplate.ID");
                                        } else {
                                            uvg.setGeneratorName("APIKEY.APIKEYID");
                                        }
                                        break;
                                    }
                                }
                            }
                            
                            // Every column flagged unique gets its own single-column unique key,
                            // numbered in column order; e.g. unique columns A and B on table T
                            // give T_UK0(A) and T_UK1(B).
                            List<UniqueKeyDefinition> autoGeneratedUks = new ArrayList<UniqueKeyDefinition>();
                            int ukNo = 0;
                            for(ColumnDefinition cd : td.getColumnList()){
                                if(cd.isUnique()){
                                    UniqueKeyDefinition ukDef = new UniqueKeyDefinition();
                                    ukDef.setName(td.getTableName()+"_UK"+String.valueOf(ukNo));
                                    ukDef.addColumn(cd.getColumnName());
                                    autoGeneratedUks.add(ukDef);
                                    ukNo++;
                                }
                            }
                            
                            // Keys from the table's unique-keys element follow the generated ones.
                            // A declared key whose column list equals a generated key's is
                            // dropped, and the rest are renamed with the continuing counter.
                            // Continuing the example, a declared key on (C) becomes T_UK2, while
                            // one on (A) is dropped.
                            List<UniqueKeyDefinition> preDefinedUks = new ArrayList<UniqueKeyDefinition>();
                            NodeList nl1 = tableElement.getChildNodes();
                            for(int l =0; l < nl1.getLength(); l++){
                                Node node1 = nl1.item(l);
                                if (node1.getNodeType() == Node.ELEMENT_NODE) {
                                    Element uks = (Element) node1;
                                    if (uks.getTagName().equals("unique-keys")) {
                                        NodeList nl2 = uks.getChildNodes();
                                        for(int m=0; m<nl2.getLength(); m++){
                                            Node node2 = nl2.item(m);
                                            if (node2.getNodeType() == Node.ELEMENT_NODE) {
                                                Element ukElement = (Element) node2;
                                                if(ukElement.getTagName().equals("unique-key")){
                                                    UniqueKeyDefinition ukDef = ElementTransformer.getUniqueKeyDefinition(ukElement);
                                                    boolean toBeAdded = true;
                                                    for(UniqueKeyDefinition autoGeneratedUk : autoGeneratedUks){
                                                        if(autoGeneratedUk.getColumns().equals(ukDef.getColumns())){
                                                            toBeAdded = false;
                                                            break;
                                                        }
                                                    }
                                                    if(toBeAdded){
                                                        ukDef.setName(td.getTableName()+"_UK"+String.valueOf(ukNo));
                                                        ukNo++;
                                                        preDefinedUks.add(ukDef);
                                                    }
                                                }
                                            }
                                        }
                                    } 
                                } 
                            }
                            
                            // With a single-column primary key, any unique key on exactly that
                            // column is dropped; with a composite primary key all collected keys
                            // are kept.
                            List<UniqueKeyDefinition> uks = new ArrayList<UniqueKeyDefinition>();
                            if(td.getPrimaryKey().getColumnList().size() == 1){
                                for(UniqueKeyDefinition uk : autoGeneratedUks){
                                    if(uk.getColumns().equals(td.getPrimaryKey().getColumnList())){
                                        continue;
                                    } else{
                                        uks.add(uk);
                                    }
                                }
                                
                                for(UniqueKeyDefinition uk : preDefinedUks){
                                    if(uk.getColumns().equals(td.getPrimaryKey().getColumnList())){
                                        continue;
                                    } else{
                                        uks.add(uk);
                                    }
                                }                                
                            } else{
                                uks.addAll(autoGeneratedUks);
                                uks.addAll(preDefinedUks);
                            }
                            
                            // The definition's unique keys are replaced only when at least one key
                            // was collected; an empty result keeps the keys ElementTransformer
                            // produced.
                            if(!uks.isEmpty()){
                                td.getUniqueKeys().clear();
                                td.getUniqueKeys().addAll(uks);
                            }
                            
                            // Indexes from ElementTransformer are discarded and re-added from each
                            // index element under indexes, in document order.
                            if(td.getIndexes() != null){
                                td.getIndexes().clear();
                            }
                            
                            for(int l =0; l < nl1.getLength(); l++){
                                Node node1 = nl1.item(l);
                                if (node1.getNodeType() == Node.ELEMENT_NODE) {
                                    Element indexes = (Element) node1;
                                    if (indexes.getTagName().equals("indexes")) {
                                        NodeList nl2 = indexes.getChildNodes();
                                        for(int m=0; m<nl2.getLength(); m++){
                                            Node node2 = nl2.item(m);
                                            if (node2.getNodeType() == Node.ELEMENT_NODE) {
                                                Element idxElement = (Element) node2;
                                                if(idxElement.getTagName().equals("index")){
                                                    IndexDefinition idxDef = ElementTransformer.getIndexDefinition(idxElement);
                                                    td.addIndex(idxDef);
                                                }
                                            }
                                        }
                                    } 
                                } 
                            }
                            
                            dd.addTableDefinition(td);
                        }
                    }
                }
            }
            return dd;
        } finally {
            if (io != null) {
                io.close();
            }
        }
    }
    
    /**
     * Registers the older conf/data-dictionary.xml, parsed without validation, with MetaDataUtil
     * and DataAccess. It runs before applyOpManagerDDChanges, which diffs the same file against
     * conf/OpManager/data-dictionary.xml.
     */
    protected void populateOpManagerOldDD() throws Exception {
        String serverHome = System.getProperty("server.dir");
        String oldDDPath =  serverHome + File.separator + "conf" + File.separator + "data-dictionary.xml";
        File oldDDFile = new File(oldDDPath);
        DataDictionary oldDD = parseDDWithoutValidation(oldDDFile.toURI().toURL());
        MetaDataUtil.addDataDictionaryConfiguration(oldDD);
        DataAccess.addDataDictionary(oldDD);
        LOG.info("Populated OpManager data-dictionary.xml entries.");
    }
    
    protected void unPopulateOpManagerOldDD(){
        
    }
    
    /**
     * Applies the difference from conf/data-dictionary.xml to conf/OpManager/data-dictionary.xml
     * through ddListener in INSTALL mode; ddListener must already have been set by initListener.
     */
    protected void applyOpManagerDDChanges() throws Exception{
        String serverHome = System.getProperty("server.dir");
        String oldDDPath =  serverHome + File.separator + "conf" + File.separator + "data-dictionary.xml";
        File oldDDFile = new File(oldDDPath);
        
        String newDDPath = serverHome + File.separator + "conf" + File.separator + "OpManager" + File.separator + "data-dictionary.xml";
        File newDDFile = new File(newDDPath);
        
        ddListener.setMigrationType(DDChangeListener.MigrationType.INSTALL);
        MigrationUtil.applyDDLChanges(new URL[]{oldDDFile.toURI().toURL()}, new URL[]{newDDFile.toURI().toURL()}, ddListener );
        LOG.info("Applied OpManager dd changes.");
    }
    
    /**
     * Reverse of applyOpManagerDDChanges. The OpManager dictionary is the source and the older
     * dictionary the target, with operation type REVERT and ignoreMaxSizeReductionOnRevert set.
     * ddListener runs in UNINSTALL mode.
     */
    protected void revertOpManagerDDChanges() throws Exception {
        
        String serverHome = System.getProperty("server.dir");
        String oldDDPath =  serverHome + File.separator + "conf" + File.separator + "data-dictionary.xml";
        File oldDDFile = new File(oldDDPath);
        
        String newDDPath = serverHome + File.separator + "conf" + File.separator + "OpManager" + File.separator + "data-dictionary.xml";
        File newDDFile = new File(newDDPath);
        
        DataDictionariesInfo ddInfo = new DataDictionariesInfo(new URL[]{newDDFile.toURI().toURL()}, new URL[] {oldDDFile.toURI().toURL()});
        ddInfo.ignoreMaxSizeReductionOnRevert();
        ddInfo.setDDLOperationType( DDLChanges.DDLOperationType.REVERT);
        ddListener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
        MigrationUtil.applyDDLChanges(ddInfo, ddListener);
        LOG.info("Reverted OpManager dd changes.");
    }   
    
    /**
     * Runs the OpManager stages in order: register the older dictionary, create FK indexes for the
     * dictionary named "OpManager", and apply the new dictionary. Then DVH and personality
     * settings are loaded, SeqGenState is raised to column maxima, conf-file entries are moved and
     * new DO files are added. Flags follow only the stages that revertOpManagerModuleChanges can
     * undo. The DVH, personality and SeqGenState steps get none.
     */
    protected void applyOpManagerModuleChanges() throws Exception {
        
        // Populating old DD entries
        populateOpManagerOldDD();
        System.setProperty(OPM_DD_POPULATED, "true");
        
        createFKIndexesForDD(MetaDataUtil.getDataDictionary("OpManager"));
        System.setProperty(OPM_DD_FK_CREATED, "true");
        
        // Applying new dd to OpManager Modules
        applyOpManagerDDChanges();
        System.setProperty(OPM_DD_CHANGES_DONE, "true");
       
        // Loading OpManager DVHs and personality-configuration file.
        loadOpManagerDVHAndPersonality();
        
        // Populating SeqGenState Entries
        populateOpManagerSeqGenStateEntries();
        
        // Updating OpManager ConfFile entries..
        updateOpManagerConfFilesEntry();
        System.setProperty(OPM_CONFFILE_URL_UPDATED, "true");
         
        // Populating UVH Entries for OpManager module
        populateOpmanagerUVHValuesEntries(); 
        System.setProperty(OPM_UVH_ENTRIES_POPULATED, "true");
        
        // Populating new do-xml entries..
        populateOpMangerNewDos();
        System.setProperty(OPM_DO_XML_POPULATED, "true");
        
        // Applying new do-xml chnages and adding new do-xml entries 
        applyOpManagerDOChanges();
        System.setProperty(OPM_DO_XML_CHANGES_DONE, "true");
    }
    
    /**
     * Undoes the flagged OpManager stages in reverse order, each only when its flag is "true" or
     * unset.
     */
    protected void revertOpManagerModuleChanges() throws Exception {
        if(System.getProperty(OPM_DO_XML_CHANGES_DONE, "true").equals("true")){
            // Reverting OpManager do-xml changes.
            revertOpManagerDOChanges();
        } 
        if(System.getProperty(OPM_DO_XML_POPULATED, "true").equals("true")){
            // unpopulating new do-xml entries..
            unpopulateOpManagerNewDos();
        }
        if(System.getProperty(OPM_UVH_ENTRIES_POPULATED, "true").equals("true")){
            // Removing UVH entries..
            removeOpmanagerUVHValuesEntries(); 
        } 
        if(System.getProperty(OPM_CONFFILE_URL_UPDATED, "true").equals("true")){
            // Reverting OpManager modules url startWith entries..
            revertOpManagerConfFilesEntries();
        }
        // The OpManager personality configuration is removed together with the dictionary revert,
        // since loading it has no flag of its own.
        if(System.getProperty(OPM_DD_CHANGES_DONE, "true").equals("true")){
            // Removing OpManager Personality entries
            PersonalityConfigurationUtil.removePersonalityConfiguration("OpManager");
            
            // Reverting OpManager dd changes
            revertOpManagerDDChanges();
        } 
        
        // The dictionary is read once and used by both the FK index removal and the old-entry
        // removal. When OPM_DD_POPULATED applies, its SB_Applications row and registered
        // configuration are removed.
        DataDictionary dd = MetaDataUtil.getDataDictionary("OpManager");
        if(System.getProperty(OPM_DD_FK_CREATED, "true").equals("true")){
            // Removing FK indexes
            removeFKIndexesForDD(dd);
        }
        if(System.getProperty(OPM_DD_POPULATED, "true").equals("true")){
            // Removing OpManager old dd entries..
            DataAccess.delete(new Criteria(Column.getColumn("SB_Applications","APPL_NAME"), dd.getName(), 0));
            MetaDataUtil.removeDataDictionaryConfiguration(dd.getName());
        } 
    }
    
    /**
     * Module names for the lower framework group; populateLowerFrameworkModules and
     * removeLowerFrameworkModules select Module rows by this list.
     */
    String[] lowerFrameworkModules = {
            "WorkEngine",
            "ClientFramework",
            "ClientComponents"
    };
    
    /**
     * Populates the selected Module rows one at a time, sorted on MODULEORDER; each populateModule
     * call marks its row ISPOPULATED true.
     */
    protected void populateLowerFrameworkModules() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Module"));
        sq.addSelectColumn(Column.getColumn(null,"*"));
        sq.setCriteria(new Criteria(Column.getColumn("Module", "MODULENAME"), lowerFrameworkModules, 8 ));
        sq.addSortColumn(new SortColumn(Column.getColumn("Module", "MODULEORDER"), true));
        DataObject modules = DataAccess.get(sq);
        
        Iterator moduleEntries = modules.getRows("Module");
        while( moduleEntries.hasNext()){
            Row moduleEntry = (Row) moduleEntries.next();
            String moduleName = (String) moduleEntry.get("MODULENAME");
            populateModule(moduleName);
        }
    }

    /**
     * Removes the listed modules whose ISPOPULATED is true or null. Rows are sorted on MODULEORDER
     * in the opposite direction to populateLowerFrameworkModules. Rows still false from
     * populateModuleXml, which were never populated, are skipped.
     */
    protected void removeLowerFrameworkModules() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Module"));
        sq.addSelectColumn(Column.getColumn(null,"*"));
        Criteria cri1 = new Criteria(Column.getColumn("Module", "MODULENAME"), lowerFrameworkModules, 8 );
        Criteria cri2 = new Criteria(Column.getColumn("Module", "ISPOPULATED"), true, 0 );
        Criteria cri3 = new Criteria(Column.getColumn("Module", "ISPOPULATED"), null, 0);
        Criteria cri4 = cri2.or(cri3);
        Criteria cri = cri1.and(cri4);
        sq.setCriteria(cri);
        sq.addSortColumn(new SortColumn(Column.getColumn("Module", "MODULEORDER"), false));
        
        DataObject modules = DataAccess.get(sq);
        
        Iterator moduleEntries = modules.getRows("Module");
        while( moduleEntries.hasNext()){
            Row moduleEntry = (Row) moduleEntries.next();
            String moduleName = (String) moduleEntry.get("MODULENAME");
            removeModule(moduleName);
        }
    }
    
    /**
     * Module names for the upper framework group, populated before the OpManager stage.
     */
    private String[] upperFrameworkModules = {
            "SQNS",      
            "Audit",
            "Authentication",
            "Authorization",
            "CustomView",
            "TaskEngine"
    }; 
    
    /**
     * Same pattern as populateLowerFrameworkModules, for the upper framework list.
     */
    protected void populateUpperFrameworkModules() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Module"));
        sq.addSelectColumn(Column.getColumn(null,"*"));
        sq.setCriteria(new Criteria(Column.getColumn("Module", "MODULENAME"), upperFrameworkModules, 8 ));
        sq.addSortColumn(new SortColumn(Column.getColumn("Module", "MODULEORDER"), true));
        DataObject modules = DataAccess.get(sq);
        
        Iterator moduleEntries = modules.getRows("Module");
        while( moduleEntries.hasNext()){
            Row moduleEntry = (Row) moduleEntries.next();
            String moduleName = (String) moduleEntry.get("MODULENAME");
            populateModule(moduleName);
        }
    }
    
    /**
     * Same pattern as removeLowerFrameworkModules, for the upper framework list.
     */
    protected void removeUpperFrameworkModules() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Module"));
        sq.addSelectColumn(Column.getColumn(null,"*"));
        Criteria cri1 = new Criteria(Column.getColumn("Module", "MODULENAME"), upperFrameworkModules, 8 );
        Criteria cri2 = new Criteria(Column.getColumn("Module", "ISPOPULATED"), true, 0 );
        Criteria cri3 = new Criteria(Column.getColumn("Module", "ISPOPULATED"), null, 0);
        Criteria cri4 = cri2.or(cri3);
        Criteria cri = cri1.and(cri4);
        sq.setCriteria(cri);
        sq.addSortColumn(new SortColumn(Column.getColumn("Module", "MODULEORDER"), false));
        
        DataObject modules = DataAccess.get(sq);
        
        Iterator moduleEntries = modules.getRows("Module");
        while( moduleEntries.hasNext()){
            Row moduleEntry = (Row) moduleEntries.next();
            String moduleName = (String) moduleEntry.get("MODULENAME");
            removeModule(moduleName);
        }
    }      
    
    /**
     * Lists Persistence, OpManager and every name in the upper and lower framework arrays, which
     * are the modules installPatch handles in its other stages. populateOtherModules and
     * removeOtherModules query Module with this list under comparison code 9.
     */
    private String[] alreadyPopulatedModules = {
            "Persistence",
            "SQNS",      
            "Audit",
            "Authentication",
            "Authorization",
            "CustomView",
            "TaskEngine",
            "OpManager",
            "WorkEngine",
            "ClientFramework",
            "ClientComponents"
    };
    
    /**
     * Populates the Module rows selected by MODULENAME against alreadyPopulatedModules under code
     * 9, in MODULEORDER order, after both framework groups.
     */
    protected void populateOtherModules() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Module"));
        sq.addSelectColumn(Column.getColumn(null,"*"));
        sq.setCriteria(new Criteria(Column.getColumn("Module", "MODULENAME"), alreadyPopulatedModules, 9 ));
        sq.addSortColumn(new SortColumn(Column.getColumn("Module", "MODULEORDER"), true));
        DataObject modules = DataAccess.get(sq);
        
        Iterator moduleEntries = modules.getRows("Module");
        while( moduleEntries.hasNext()){
            Row moduleEntry = (Row) moduleEntries.next();
            String moduleName = (String) moduleEntry.get("MODULENAME");
            populateModule(moduleName);
        }
    }
    
    /**
     * Removal counterpart of populateOtherModules, limited to rows with ISPOPULATED true or null
     * and sorted in the opposite direction.
     */
    protected void removeOtherModules() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Module"));
        sq.addSelectColumn(Column.getColumn(null,"*"));
        Criteria cri1 = new Criteria(Column.getColumn("Module", "MODULENAME"), alreadyPopulatedModules, 9 );
        Criteria cri2 = new Criteria(Column.getColumn("Module", "ISPOPULATED"), true, 0 );
        Criteria cri3 = new Criteria(Column.getColumn("Module", "ISPOPULATED"), null, 0);
        Criteria cri4 = cri2.or(cri3);
        Criteria cri = cri1.and(cri4);
        sq.setCriteria(cri);
        sq.addSortColumn(new SortColumn(Column.getColumn("Module", "MODULEORDER"), false));
        
        DataObject modules = DataAccess.get(sq);
        
        Iterator moduleEntries = modules.getRows("Module");
        while( moduleEntries.hasNext()){
            Row moduleEntry = (Row) moduleEntries.next();
            String moduleName = (String) moduleEntry.get("MODULENAME");
            removeModule(moduleName);
        }
    }
     
    /**
     * ISPOPULATED becomes true only after addModule returns, so a module whose population throws
     * stays false and is skipped by the remove methods.
     */
    protected void populateModule(String moduleName) throws Exception {
        LOG.info("Going to populate \"" +moduleName+"\" module.");
        PersistenceInitializer.addModule(moduleName);
        UpdateQuery uq = new UpdateQueryImpl("Module");
        uq.setUpdateColumn("ISPOPULATED", true );
        uq.setCriteria(new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, 0 ));
        DataAccess.update(uq);
    }
    
    protected void removeModule(String  moduleName) throws Exception {
        LOG.info("Going to remove \"" +moduleName+"\" module.");
        
        RelationalAPI rel = RelationalAPI.getInstance();
        List<String> schemaTables = getSchemaTablesOfModule(moduleName);
        if(schemaTables != null){
            // Schema tables are dropped from the end of the list back to the start.
            for(int l= schemaTables.size()-1; l>=0; l--){
                String tableName = schemaTables.get(l);
                LOG.info("Going to drop schame table :: "+tableName);
                rel.dropTable(tableName, false, null);
            }
        }
        PersonalityConfigurationUtil.removePersonalityConfiguration(moduleName);
        DataDictionary dd = MetaDataUtil.getDataDictionary(moduleName);
        if( dd != null ){
            DataAccess.dropTables(moduleName);
        } else{
            LOG.severe("No DataDictioary exists for "+moduleName+" module.");
        }
        String serverHome = System.getProperty("server.dir");
        String moduleDir = serverHome + File.separator + moduleName;
        MigrationUtil.removeDOXMLFiles(moduleDir, "", doXmlListener, false);
        DataAccess.delete(new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, 0));
        DataAccess.delete(new Criteria(Column.getColumn("ConfFile", "URL"), "*/conf/"+moduleName+"/*", 2));
    }
    
    /**
     * Map from module name to extra schema table names, filled on first use. Only FirewallAnalyzer
     * has an entry, so other modules get null.
     */
    Map<String,List<String>> schameTablesOfModule = new HashMap<String, List<String>>();
        
    /**
     * Fills the map only while it is empty, so the list is built once per instance.
     */
    private void initializeSchemaTablesList(){
        if( schameTablesOfModule.isEmpty()){
            List<String> fireWallTables = new ArrayList<String>();
            fireWallTables.add("Live_Report_Tablet");
            fireWallTables.add("Live_Report_Year_Tablet");           
            fireWallTables.add("AbsoluteRules_Tablet");
            fireWallTables.add("Attack_Vs_Cli_Tablet");
            fireWallTables.add("Cache_Vs_Cli_Tablet");
            fireWallTables.add("Dest_Vs_Bandwidth_Tablet");
            fireWallTables.add("Evt_Count_Tablet");
            fireWallTables.add("Evt_Vs_Cli_Tablet");
            fireWallTables.add("Protocol_Bandwidth_Tablet");
            fireWallTables.add("Radius_Evt_Vs_Pro_Tablet");
            fireWallTables.add("Req_Vs_Cli_Tablet");
            fireWallTables.add("Rules_Vs_Pro_Tablet");
            fireWallTables.add("Spam_Vs_Cli_Tablet");
            fireWallTables.add("User_Vs_Bandwidth_Tablet");
            fireWallTables.add("User_Vs_Protocol_Tablet");
            fireWallTables.add("Virus_Vs_Cli_Tablet");
            fireWallTables.add("VPN_Evt_Vs_Pro_Tablet");
            fireWallTables.add("VPN_Trend_Tablet");
            fireWallTables.add("Mgmt_Tablet");
            fireWallTables.add("Live_Report_Tablet_Tmp");
            fireWallTables.add("Live_Report_Tablet_Inter_Tmp");
            fireWallTables.add("Live_Report_Tablet_Tmp2");
            fireWallTables.add("Live_Report_Day");
            fireWallTables.add("Live_Report_Month");
            schameTablesOfModule.put("FirewallAnalyzer", fireWallTables);
        }
    }
    
    protected List<String> getSchemaTablesOfModule(String moduleName){
        initializeSchemaTablesList();
        return schameTablesOfModule.get(moduleName);
    }
    
    /**
     * For each OpManager column with a UniqueValueGeneration, sets its generator's SeqGenState
     * CURRENTBATCHEND to the column's rounded maximum. A row is added when none exists yet.
     * Columns whose rounded maximum is 0 are skipped. All changes reach the database in the single
     * DataAccess.update at the end.
     */
    protected void populateOpManagerSeqGenStateEntries() throws MetaDataException, DataAccessException, QueryConstructionException, SQLException {
        DataObject sequences = DataAccess.get("SeqGenState",(Criteria)null);
        DataDictionary dd = MetaDataUtil.getDataDictionary("OpManager");
        for(TableDefinition td :dd.getTableDefinitions()){
            for(ColumnDefinition cd : td.getColumnList() ){
                UniqueValueGeneration uvg = cd.getUniqueValueGeneration();
                if(uvg != null){
                    // The sequence is looked up in the DataObject loaded above, not queried again
                    // from the database.
                    Row sequenceEntry = sequences.getRow("SeqGenState",new Criteria(Column.getColumn("SeqGenState", "SEQNAME"), uvg.getGeneratorName(), 0));
                    long columnMaxValue = getColumnMaxValue(td.getTableName(),cd.getColumnName());
                    if(columnMaxValue != 0){
                        if(sequenceEntry != null){
                            sequenceEntry.set("CURRENTBATCHEND", columnMaxValue);
                            sequences.updateRow(sequenceEntry);
                        } else{
                            sequenceEntry = new Row("SeqGenState");
                            sequenceEntry.set("SEQNAME", uvg.getGeneratorName());
                            sequenceEntry.set("CURRENTBATCHEND", columnMaxValue);
                            sequences.addRow(sequenceEntry);
                        }
                    }
                }
            }
        }
        DataAccess.update(sequences);
    }
    
    /**
     * Returns the column's largest value rounded up to the next multiple of 300. It returns 0 when
     * the table is empty, the maximum is null, or the maximum is not above 0.
     */
    protected long getColumnMaxValue(String tableName, String columnName) throws SQLException, QueryConstructionException {
        
        long maxValue = 0;
        
        Table table = Table.getTable(tableName);
        SelectQuery sq = new SelectQueryImpl(table);
        sq.addSelectColumn(Column.getColumn(tableName, columnName).maximum());
        Connection c = null;
        DataSet ds = null;
        
        try {   
            RelationalAPI rel = RelationalAPI.getInstance();
            c = rel.getConnection();
            ds = rel.executeQuery(sq, c);
            while (ds.next()) {
                // The maximum is parsed from its string form, so a fractional maximum such as 1.5
                // makes parseLong throw NumberFormatException.
                Object maxVal = ds.getValue(1);
                if(maxVal != null){
                    // Worked example: a maximum of 450 gives (450/300 + 1) * 300 = 600, and an
                    // exact 600 gives (2 + 1) * 300 = 900. The result is therefore always strictly
                    // greater than the maximum.
                    if( Long.parseLong(maxVal.toString()) > 0){
                        // Round up to the next multiple of 300
                        maxValue = (( Long.parseLong(maxVal.toString()) / 300) +1 )*300;
                    }
                }
            }   
        }
        finally {
            if (ds != null) {
                ds.close();
            }
            if (c != null) {
                c.close();
            }
        }
        
        return maxValue;
    }
    
    /**
     * Loads the DVH and personality files from conf/OpManager through PersistenceInitializer.
     */
    protected void loadOpManagerDVHAndPersonality() throws Exception {
        
        String serverHome = System.getProperty("server.dir");
        String moduleName = "OpManager";
        String opmanagerModuleDirPath = serverHome + File.separator + "conf" + File.separator + moduleName;
        LOG.info("Going to load OpManager DVH.");
        PersistenceInitializer.loadDVHConf(opmanagerModuleDirPath);
        LOG.info("Going to load OpManager personality-configuration.xml");
        PersistenceInitializer.loadPersonality(moduleName, opmanagerModuleDirPath);
    }
    
    /**
     * Adds the OpManager DO files that are new compared with the older conf/do/conf-files.xml. A
     * ConfFile URL from conf/OpManager/conf-files.xml is loaded when "conf/" plus that URL has no
     * row in the older list. service.xml and do/RestApi.xml are always loaded. Each loaded DO gets
     * a ConfFile row with a relative URL and a ConfFileToModule link to the OpManager module.
     */
    protected void populateOpMangerNewDos() throws DataAccessException, IOException, SAXException, ClassNotFoundException, InstantiationException, IllegalAccessException, ConfigurationPopulationException {
        String serverHome = System.getProperty("server.dir");
        String oldConfFilesXmlPath = serverHome + File.separator + "conf" + File.separator + "do" + File.separator + "conf-files.xml";
        String newConfFilesXmlPath = serverHome + File.separator + "conf" + File.separator + "OpManager" + File.separator + "conf-files.xml";
        
        File oldConfFilesXml = new File(oldConfFilesXmlPath);
        File newConfFilesXml = new File(newConfFilesXmlPath);
        
        DataObject oldConfFileDO = Xml2DoConverter.transform(oldConfFilesXml.toURI().toURL());
        DataObject newConfFileDO = Xml2DoConverter.transform(newConfFilesXml.toURI().toURL());
        
        Iterator newConfFileEntries = newConfFileDO.getRows("ConfFile");
        while( newConfFileEntries.hasNext()){
            Row newConfFileEntry = (Row) newConfFileEntries.next();
            String newFileName = (String) newConfFileEntry.get("URL");
            // URLs in the new list are relative to conf/OpManager, while the older list stores
            // them with a "conf/" prefix, e.g. do/a.xml is looked up as conf/do/a.xml.
            Row oldConfFileEntry = oldConfFileDO.getRow("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), "conf/"+newFileName, 0));
            if( (oldConfFileEntry == null) || (newFileName.equals("service.xml")) || (newFileName.equals("do/RestApi.xml"))) {
                // The DO file is resolved relative to the directory holding the new
                // conf-files.xml.
                String filePath = newConfFilesXml.getParentFile().getCanonicalPath() + File.separator + newFileName;
                File newDoFile = new File(filePath);
                DataObject data = Xml2DoConverter.transform(newDoFile.toURI().toURL());
                Row cfRow = data.getRow("ConfFile");
                // A ConfFile row already in the DO has its URL converted with
                // ConfUrlInfo.getRelativePath; otherwise a row is created from the file's own URL.
                if(cfRow != null){
                    cfRow.set("URL",ConfUrlInfo.getRelativePath(cfRow.get("URL").toString()));
                    data.updateRow(cfRow);
                } else{
                    cfRow = new Row("ConfFile");
                    cfRow.set("URL", ConfUrlInfo.getRelativePath(newDoFile.toURI().toURL().toString()));
                    data.addRow(cfRow);
                }
                
                // The link copies the ConfFile row's FILEID and the OpManager MODULE_ID; if the
                // Module row is missing, getOpManagerModuleId gives 0.
                if(data.getRow("ConfFileToModule") == null){
                    Row cf_module = new Row("ConfFileToModule");
                    cf_module.set("FILEID", cfRow.get("FILEID"));
                    cf_module.set("MODULE_ID", getOpManagerModuleId());
                    data.addRow(cf_module);
                }
                
                // Generated values are filled on the whole DO before it goes to either the
                // configured populator or DataAccess.add.
                DataAccess.fillGeneratedValues(data);
                // A POPULATORCLASS on the conf-file entry is loaded through the thread's context
                // class loader and needs a no-argument constructor. That populator then receives
                // the DO instead of DataAccess.add.
                String populatorClass = (String) newConfFileEntry.get("POPULATORCLASS");
                if( populatorClass != null ){
                    ConfigurationPopulator populator = (ConfigurationPopulator) Thread.currentThread().getContextClassLoader().loadClass(populatorClass).newInstance();
                    populator.populate(data);
                } else{
                    DataAccess.add(data);
                }
            }
        }
        
    }
    
    /**
     * Undoes populateOpMangerNewDos for the same selection of files. Each file is reloaded with
     * its pattern values and every row it holds is deleted from the database. ConfFile rows
     * matching "*" plus the file's server-relative path are then deleted.
     */
    protected void unpopulateOpManagerNewDos() throws Exception {
        String serverHome = System.getProperty("server.dir");
        String oldConfFilesXmlPath = serverHome + File.separator + "conf" + File.separator + "do" + File.separator + "conf-files.xml";
        String newConfFilesXmlPath = serverHome + File.separator + "conf" + File.separator + "OpManager" + File.separator + "conf-files.xml";
        
        File oldConfFilesXml = new File(oldConfFilesXmlPath);
        File newConfFilesXml = new File(newConfFilesXmlPath);
        
        DataObject oldConfFileDO = Xml2DoConverter.transform(oldConfFilesXml.toURI().toURL());
        DataObject newConfFileDO = Xml2DoConverter.transform(newConfFilesXml.toURI().toURL());
        
        Iterator newConfFileEntries = newConfFileDO.getRows("ConfFile");
        while( newConfFileEntries.hasNext()){
            Row newConfFileEntry = (Row) newConfFileEntries.next();
            String newFileName = (String) newConfFileEntry.get("URL");
            Row oldConfFileEntry = oldConfFileDO.getRow("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), "conf/"+newFileName, 0));
            if( (oldConfFileEntry == null) || (newFileName.equals("service.xml")) || (newFileName.equals("do/RestApi.xml"))) {
                String filePath = newConfFilesXml.getParentFile().getCanonicalPath() + File.separator + newFileName;
                File newDoFile = new File(filePath);
                
                // Builds the path relative to server.dir: the canonical server.dir length plus one
                // also skips the separator. For example, <server.dir>/conf/OpManager/do/a.xml
                // becomes conf/OpManager/do/a.xml once backslashes are turned into forward
                // slashes.
                String fileToBeRemoved = newDoFile.getCanonicalPath().substring( (new File(serverHome).getCanonicalPath().length() + 1));
                fileToBeRemoved = fileToBeRemoved.replaceAll("\\\\", "/");
                
                Map patternValues = PersistenceInitializer.getPatternValues(fileToBeRemoved);
                
                DataObject data = Xml2DoConverter.transform(newDoFile.toURI().toURL(),true,patternValues);
                
                // The clone with cleared operations gives a DataObject whose only pending
                // operations are the deletions added below.
                WritableDataObject newDO = (WritableDataObject)data.clone();
                newDO.clearOperations();
                
                // Rows are deleted table by table, from the end of the sortTables order back to
                // its start.
                List tableNames = PersistenceUtil.sortTables(newDO.getTableNames());
                for (int i = tableNames.size() - 1; i >= 0; i--) {
                    String tableName = (String) tableNames.get(i);
                    Iterator iterator = data.getRows(tableName);
                    while (iterator.hasNext()) {
                        newDO.deleteRow((Row) iterator.next());
                    }
                }
                
                // One update applies all deletions for this file before its ConfFile rows are
                // removed.
                DataAccess.update(newDO);
                
                DataAccess.delete("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), "*"+fileToBeRemoved, 2));
            }
        }
    }
    
    /**
     * Returns the MODULE_ID of the OpManager Module row, or 0 when there is no such row; the
     * stored value must be a Long for the cast.
     */
    protected long getOpManagerModuleId() throws DataAccessException {
        long moduleId = 0;
        DataObject dobj = DataAccess.get("Module",new Criteria(Column.getColumn("Module", "MODULENAME"), "OpManager", 0));
        Row moduleRow = dobj.getFirstRow("Module");
        if(moduleRow != null){
            moduleId = (Long) moduleRow.get("MODULE_ID");
        }
        return moduleId;
    }
    
    protected void applyOpManagerDOChanges() throws Exception {
        
    }
    
    protected void revertOpManagerDOChanges() throws Exception {
        
    }
    
    protected void populateOpmanagerUVHValuesEntries() throws Exception {
        
    }
    
    protected void removeOpmanagerUVHValuesEntries() throws Exception {
        
    }
    
    protected void updateOpManagerConfFilesEntry() throws DataAccessException, MalformedURLException{
        
        long moduleId = getOpManagerModuleId();
        
        String serverHome = System.getProperty("server.dir");
        
        DataObject confFileDO = DataAccess.get("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), "conf/do/*", 2));
        LOG.info("OpManager module exising conf-file entries : \n"+confFileDO);
        
        Iterator confFileEntries = confFileDO.getRows("ConfFile");
        while(confFileEntries.hasNext()){
            Row confFileEntry = (Row) confFileEntries.next();
            String fileName = (String) confFileEntry.get("URL");
            // Drops the first five characters, the "conf/" prefix; e.g. conf/do/a.xml becomes
            // do/a.xml and maps to <server.dir>/conf/OpManager/do/a.xml.
            fileName = fileName.substring(5);
            
            String filePath = serverHome + File.separator + "conf" + File.separator + "OpManager" + File.separator + fileName;
            File doXmlFile = new File(filePath);
            confFileEntry.set("URL", ConfUrlInfo.getRelativePath(doXmlFile.toURI().toURL().toString()));
            
            confFileDO.updateRow(confFileEntry);
            
            // One ConfFileToModule row per entry ties its FILEID to the OpManager module id read
            // at the start.
            Row cf_module = new Row("ConfFileToModule");
            cf_module.set("FILEID", confFileEntry.get("FILEID"));
            cf_module.set("MODULE_ID", moduleId);
            confFileDO.addRow(cf_module);
            
        }
        LOG.info("Going to update conf-file entries of OpManager module.\n"+confFileDO);
        DataAccess.update(confFileDO);
    }
    
    /**
     * Reverse of updateOpManagerConfFilesEntry. It selects ConfFile rows joined to
     * ConfFileToModule rows of the OpManager module. Each URL is pointed back to conf/do and its
     * link rows are deleted, and everything is written in one update.
     */
    protected void revertOpManagerConfFilesEntries() throws DataAccessException {
        long moduleId = getOpManagerModuleId();
        
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ConfFile"));
        sq.addSelectColumn(Column.getColumn(null,"*"));
        Join j = new Join("ConfFile","ConfFileToModule", new Criteria(Column.getColumn("ConfFile", "FILEID"), Column.getColumn("ConfFileToModule", "FILEID"), 0), 1);
        sq.addJoin(j);
        sq.setCriteria(new Criteria(Column.getColumn("ConfFileToModule", "MODULE_ID"), moduleId, 0));
        DataObject confFileDo = DataAccess.get(sq);
        
        Iterator confFileEntries = confFileDo.getRows("ConfFile");
        while(confFileEntries.hasNext()){
            Row confFileEntry = (Row) confFileEntries.next();
            String url = (String) confFileEntry.get("URL");
            // The marker "conf/OpManager/do" is 17 characters, and the extra 1 skips the slash
            // after it; e.g. conf/OpManager/do/a.xml yields a.xml, and the URL becomes
            // conf/do/a.xml.
            String fileName = url.substring(url.lastIndexOf("conf/OpManager/do")+17+1);
            confFileEntry.set("URL", "conf/do/"+fileName);
            confFileDo.updateRow(confFileEntry);
            confFileDo.deleteRows("ConfFileToModule", new Criteria(Column.getColumn("ConfFileToModule", "FILEID"),confFileEntry.get("FILEID"), 0));
        }
        
        LOG.info("Going to update conf-file entries of OpManager module.\n"+confFileDo);
        DataAccess.update(confFileDo);
    }
    
    /**
     * Adds every Module row from conf/module.xml with ISPOPULATED false. The remove methods skip
     * rows still false, and populateModule sets the flag to true.
     */
    protected void populateModuleXml() throws DataAccessException, IOException, SAXException{
        String moduleXmlPath = System.getProperty("server.dir")+File.separator+"conf"+File.separator+"module.xml";
        DataObject moduleDO = Xml2DoConverter.transform(new File(moduleXmlPath).toURI().toURL());
        Iterator modulesItr = moduleDO.getRows("Module");
        while(modulesItr.hasNext()){
            Row moduleRow = (Row) modulesItr.next();
            moduleRow.set("ISPOPULATED", false);
        }
        DataAccess.add(moduleDO);
        LOG.info("Populated module.xml");
    }
    
    /**
     * Moves the Persistence dictionary from the old jar in classes to the new jar in lib. The old
     * dictionary is registered, FK indexes are created for it, and the DDL difference is applied
     * with MickeyDDListener in INSTALL mode. The registration is then swapped for the new
     * dictionary.
     */
    protected void applyPersistenceDDChanges() throws Exception {
        
        String serverHome = System.getProperty("server.dir");
        String persDDEntry = "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml";
        
        String oldJarPath = serverHome + File.separator + "classes" + File.separator + "AdventNetPersistence.jar";
        String newJarPath = serverHome + File.separator + "lib" + File.separator + "AdvPersistence.jar";
        
        File oldJarFile = new File(oldJarPath);
        File newJarFile = new File(newJarPath);
        
        // The jar: URLs point at the dictionary entry inside each jar, e.g. jar:file:<jar
        // path>!/com/adventnet/db/persistence/metadata/conf/data-dictionary.xml.
        String oldDDURLPath = "jar:file:"+(oldJarFile.getCanonicalPath())+"!/"+persDDEntry;
        String newDDURLPath = "jar:file:"+(newJarFile.getCanonicalPath())+"!/"+persDDEntry;
        
        URL oldURL = new URL(oldDDURLPath);
        URL newURL = new URL(newDDURLPath);
        
        // Add the old dd entries..
        DataDictionary dd = parseOlderDD(oldURL);
        // SeqGenState is taken out of the old dictionary before registration, because
        // populateMetaDDXml has already registered that table as part of the meta dictionary.
        dd.removeTableDefinition("SeqGenState");
        MetaDataUtil.addDataDictionaryConfiguration(dd);
        DataAccess.addDataDictionary(dd);
        LOG.info("Populated Persistence data-dictionary.xml");
        
        LOG.info("Going to create Indexes for Persistence dd fks.");
        createFKIndexesForDD(dd);
        
        // Apply the persistence new dd changes..
        DDChangeListener mickeyListener = new MickeyDDListener();
        // In INSTALL mode MickeyDDListener keeps the diff from dropping SeqGenState.
        mickeyListener.setMigrationType(DDChangeListener.MigrationType.INSTALL);
        MigrationUtil.applyDDLChanges(new URL[]{oldURL}, new URL[]{newURL}, mickeyListener);
        LOG.info("Applied Persistence dd changes.");
        
        // Re-load the persistence new dd entries..
        LOG.info("Re-loading Persistence data-dictionary.xml");
        // The old dictionary's configuration is removed, and the SB_Applications row named after
        // the new dictionary is deleted before the new dictionary is added.
        MetaDataUtil.removeDataDictionaryConfiguration(dd.getName());
        DataDictionary newDD = DataDictionaryParser.getDataDictionary(newURL);
        MetaDataUtil.addDataDictionaryConfiguration(newDD);
        DataAccess.delete(new Criteria(Column.getColumn("SB_Applications","APPL_NAME"), newDD.getName(), 0));
        DataAccess.addDataDictionary(newDD);
    }
        
    /**
     * Reverse of applyPersistenceDDChanges. It removes the Persistence personality and applies the
     * new-to-old difference with MickeyDDListener in UNINSTALL mode, so SeqGenState is not
     * created. It then drops the postgres FK indexes and removes the Persistence dictionary's
     * SB_Applications row and configuration.
     */
    protected void revertPersistenceDDChanges() throws Exception {
        
        // Removing Persistence personality entries
        PersonalityConfigurationUtil.removePersonalityConfiguration("Persistence");
        
        String serverHome = System.getProperty("server.dir");
        String persDDEntry = "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml";
        
        String oldJarPath = serverHome + File.separator + "classes" + File.separator + "AdventNetPersistence.jar";
        String newJarPath = serverHome + File.separator + "lib" + File.separator + "AdvPersistence.jar";
        
        File oldJarFile = new File(oldJarPath);
        File newJarFile = new File(newJarPath);
        
        String oldDDURLPath = "jar:file:"+(oldJarFile.getCanonicalPath())+"!/"+persDDEntry;
        String newDDURLPath = "jar:file:"+(newJarFile.getCanonicalPath())+"!/"+persDDEntry;
        
        URL oldURL = new URL(oldDDURLPath);
        URL newURL = new URL(newDDURLPath);
        
        DataDictionariesInfo ddInfo = new DataDictionariesInfo(new URL[]{newURL}, new URL[]{oldURL});
        ddInfo.ignoreMaxSizeReductionOnRevert();
        ddInfo.setDDLOperationType(DDLChanges.DDLOperationType.REVERT);
        DDChangeListener mickeyListener = new MickeyDDListener();
        mickeyListener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
        MigrationUtil.applyDDLChanges(ddInfo, mickeyListener);
        LOG.info("Reverted Persistence dd changes.");
        
        // The dictionary is looked up by the name "Persistence" after the revert, and its name
        // drives the removals below.
        DataDictionary dd = MetaDataUtil.getDataDictionary("Persistence");
        removeFKIndexesForDD(dd);
        
        // Remove persistence module dd entries..
        DataAccess.delete(new Criteria(Column.getColumn("SB_Applications","APPL_NAME"), dd.getName(), 0));
        MetaDataUtil.removeDataDictionaryConfiguration(dd.getName());
    }
    
    /**
     * Registers the meta dictionary from lib/AdvPersistence.jar and creates its tables.
     * SeqGenState is removed from the definition list only for table creation and added back
     * afterwards. The dictionary given to DataAccess still contains SeqGenState, although its
     * table is not created here.
     */
    protected void populateMetaDDXml() throws Exception {
        
        String serverHome = System.getProperty("server.dir");
        String jarPath = serverHome + File.separator + "lib" + File.separator + "AdvPersistence.jar";
        File jarFile = new File(jarPath);
        String metaDDEntry = "com/adventnet/db/persistence/metadata/conf/meta-dd.xml";
        String metaDDURLPath = "jar:file:" + (jarFile.getCanonicalPath()) + "!/" + metaDDEntry;
        URL metaDDURL = new URL(metaDDURLPath);
        DataDictionary dd = DataDictionaryParser.getDataDictionary(metaDDURL);
        MetaDataUtil.addDataDictionaryConfiguration(dd);
        
        
        // SeqGenState table is left out of table creation..
            TableDefinition td = dd.getTableDefinitionByName("SeqGenState");
            dd.removeTableDefinition(td.getTableName());
            RelationalAPI rel = RelationalAPI.getInstance();
            rel.createTables(null, dd.getTableDefinitions(), null);
            dd.addTableDefinition(td);
        
        SchemaBrowserUtil.setReady(true);
        if (SchemaBrowserUtil.isReady()) {
            DataAccess.addDataDictionary(dd);
        }
        LOG.info("Populated meta-dd.xml");

    }
    
    /**
     * Drops the meta tables in reverse definition order, except SeqGenState, whose table
     * populateMetaDDXml does not create. Generator values and the table definition are removed for
     * every table, SeqGenState included.
     */
    protected void removeMetaDDTables() throws Exception {
        
        String serverHome = System.getProperty("server.dir");
        String jarPath = serverHome + File.separator + "lib" + File.separator + "AdvPersistence.jar";
        File jarFile = new File(jarPath);
        String metaDDEntry = "com/adventnet/db/persistence/metadata/conf/meta-dd.xml";
        String metaDDURLPath = "jar:file:" + (jarFile.getCanonicalPath()) + "!/" + metaDDEntry;
        URL metaDDURL = new URL(metaDDURLPath); 
        DataDictionary dd = DataDictionaryParser.getDataDictionary(metaDDURL);
        RelationalAPI rel = RelationalAPI.getInstance();
        
        List<TableDefinition> tables = dd.getTableDefinitions();
        // Walk the tables in reverse order, starting from the end of the list
        ListIterator<TableDefinition> it = tables.listIterator(tables.size());
        while (it.hasPrevious()) {
            TableDefinition td = it.previous();
            if (!td.getTableName().equals("SeqGenState")) {
                rel.dropTable(td.getTableName(), false, null);
            }
            SequenceGeneratorRepository.removeGeneratorValues(td);
            MetaDataUtil.removeTableDefinition(td.getTableName());
        }
        LOG.info("Removed meta-dd tables.");
    }
    
    /**
     * Static, so one cache service instance is shared by every instance of this class.
     */
    private static Service cacheService = null;
    
    /**
     * Reads the Service row named CacheService together with its ServiceProperties rows. It
     * instantiates the class named in CLASSNAME with its no-argument constructor, calls create
     * with that DataObject, then start. If no such Service row exists, serviceRow is null and
     * reading CLASSNAME throws.
     */
    protected void initializeCacheService() throws Exception{
        
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Service"));
        sq.addSelectColumn(Column.getColumn("Service", "*"));
        sq.addSelectColumn(Column.getColumn("ServiceProperties", "*"));
        Join servicePropertiesJoin = new Join("Service", "ServiceProperties", new String[] {
            "SERVICE_ID"
        }, new String[] {
            "SERVICE_ID"
        }, 1);
        sq.addJoin(servicePropertiesJoin);
        Criteria cri = new Criteria(Column.getColumn("Service", "SERVICE_NAME"), "CacheService", 0);
        sq.setCriteria(cri);

        DataObject serviceDO = DataAccess.get(sq);
        Row serviceRow = serviceDO.getFirstRow("Service");
        String serviceClassName = (String) serviceRow.get("CLASSNAME");
        cacheService = (Service) Class.forName(serviceClassName).newInstance();
        LOG.info("Creating Cache Service.");
        cacheService.create(serviceDO);
        LOG.info("Staring Cache Service.");
        cacheService.start();
        
    }
    
    /**
     * Stops and then destroys the service, in that order, only when cacheService has been
     * assigned.
     */
    protected void destroyCahceService() throws Exception {
        if (cacheService != null) {
            LOG.info("Stopping Cache Service");
            cacheService.stop();
            LOG.info("Destroying Cache Service");
            cacheService.destroy();
        }
    }

    public String getErrorMsg() {
        return "Error Occured";
    }

    public Object[] getFilesToModify() {
        return null;
    }

    public boolean isFilesToBeBackedUp() {
        return false;
    }
    
    /**
     * Dictionary listener that leaves SeqGenState alone: it does not drop it while installing or
     * create it while uninstalling. Every other table and mode goes to DefaultDDChangeListener.
     * Returning false skips the operation, as the log messages record.
     */
    public class MickeyDDListener extends DefaultDDChangeListener {
        
        @Override
        public boolean preInvokeForDropTable(TableDefinition tableDefinition) throws Exception {
            String tableName = tableDefinition.getTableName();
            if( (tableName.equals("SeqGenState")) && (getMigrationType() == DDChangeListener.MigrationType.INSTALL)) {
                LOG.info("Skipped SeqGenState table drop.");
                return false;
            }
            return super.preInvokeForDropTable(tableDefinition);
        }
        
        @Override
        public boolean preInvokeForCreateTable(TableDefinition td) throws Exception {
            if( (td.getTableName().equals("SeqGenState")) && (getMigrationType() == DDChangeListener.MigrationType.UNINSTALL)) {
                LOG.info("Skipped SeqGenState table creation.");
                return false;
            }
            return super.preInvokeForCreateTable(td);
        }
    }
    
    /**
     * Do-xml listener that skips any file whose path contains "conf/Authorization" during removal;
     * all other files go to the default listener.
     */
    public class MickeyDoXmlListener extends DefaultDOXMLChangeListener {
        @Override
        public boolean skipXML(String fileToBeUpdated) throws Exception {
            if(fileToBeUpdated.contains("conf/Authorization")){
                LOG.info("Skipped Authorization module do-xml deletion.");
                return true;
            }
            return super.skipXML(fileToBeUpdated);
        }
    }
    
}
