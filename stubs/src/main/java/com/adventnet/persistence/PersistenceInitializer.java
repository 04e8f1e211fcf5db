package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.adapter.mysql.MysqlDBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the framework's PersistenceInitializer. Reads, from the server's conf folder,
 * persistence-configurations.xml ({@code <configuration name="DBName" value="postgres"/>}, and
 * {@code <configuration name="X"><property name=".." value=".."/></configuration>} for a set of
 * properties) and database_params.conf (url, username, password, drivername). DBName postgres,
 * mysql (MySQL or MariaDB) or mssql picks the adapter. Initializing the database connects to it,
 * creating the database (PostgreSQL, MySQL) when the server has none of that name, and loads
 * the data dictionary of every module folder of conf (conf/MODULE/data-dictionary.xml). The
 * database server itself is the machine's; stopping only ends this run's use of it.
 */
public class PersistenceInitializer {
    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
    private static final Properties CONFIGURATIONS = new Properties();
    private static final Map<String, Properties> CONFIGURATION_PROPS = new HashMap<>();
    private static String confDir() {
        return System.getProperty("server.home", ".") + File.separator + "conf";
    }

    public static void loadPersistenceConfigurations() throws Exception {
        loadPersistenceConfigurations(confDir());
    }

    private static synchronized void loadPersistenceConfigurations(String dir) throws Exception {
        CONFIGURATIONS.clear();
        CONFIGURATION_PROPS.clear();
        File file = new File(dir, "persistence-configurations.xml");
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        NodeList confs = root.getElementsByTagName("configuration");
        for (int i = 0; i < confs.getLength(); i++) {
            Element c = (Element) confs.item(i);
            if (c.hasAttribute("value")) {
                CONFIGURATIONS.setProperty(c.getAttribute("name"), c.getAttribute("value"));
            }
            NodeList props = c.getElementsByTagName("property");
            if (props.getLength() > 0) {
                Properties p = new Properties();
                for (int j = 0; j < props.getLength(); j++) {
                    Element e = (Element) props.item(j);
                    p.setProperty(e.getAttribute("name"), e.getAttribute("value"));
                }
                CONFIGURATION_PROPS.put(c.getAttribute("name"), p);
            }
        }
    }

    public static String getConfigurationValue(String name) {
        return CONFIGURATIONS.getProperty(name);
    }

    public static Properties getConfigurationProps(String name) {
        Properties p = CONFIGURATION_PROPS.get(name);
        return p != null ? p : new Properties();
    }

    public static String getDBParamsFilePath() {
        return new File(confDir(), "database_params.conf").getAbsolutePath();
    }

    public static Properties getDBProps(String dbParamsFilePath) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(dbParamsFilePath)) {
            p.load(in);
        }
        return p;
    }

    /** Connects the framework to the database the conf folder names, and loads the modules' data dictionaries. */
    public static synchronized void initializeDB(String confDirPath) throws Exception {
        loadPersistenceConfigurations(confDirPath);
        String dbName = getConfigurationValue("DBName");
        if (dbName == null) {
            throw new IllegalArgumentException("DBName is not configured in " + confDirPath);
        }
        Properties dbProps = getDBProps(new File(confDirPath, "database_params.conf").getPath());
        if (dbProps.getProperty("drivername") != null) {
            Class.forName(dbProps.getProperty("drivername"));
        }
        DBAdapter adapter;
        if (dbName.equalsIgnoreCase("postgres")) {
            adapter = new PostgresDBAdapter(dbProps);
        } else if (dbName.equalsIgnoreCase("mssql")) {
            adapter = new MssqlDBAdapter(dbProps);
        } else if (dbName.equalsIgnoreCase("mysql")) {
            adapter = new MysqlDBAdapter(dbProps);
        } else {
            throw new IllegalArgumentException("Unsupported DBName " + dbName);
        }
        RelationalAPI.initialize(adapter);
        if (!(adapter instanceof MssqlDBAdapter)) {
            createDatabaseIfMissing(dbProps, adapter instanceof PostgresDBAdapter ? "postgres" : "");
        }
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            LOGGER.info("Connected to " + c.getMetaData().getDatabaseProductName() + " " + c.getMetaData().getDatabaseProductVersion());
        }
        File[] modules = new File(confDirPath).listFiles(File::isDirectory);
        if (modules != null) {
            Arrays.sort(modules);
            for (File m : modules) {
                File dd = new File(m, "data-dictionary.xml");
                if (dd.exists()) {
                    MetaDataAccess.loadDataDictionary(dd.toURI().toURL(), false);
                }
            }
        }
    }

    /** Creates the URL's database, through the server's maintenance database, when the server has none of that name. */
    private static void createDatabaseIfMissing(Properties dbProps, String maintenanceDB) throws Exception {
        String url = dbProps.getProperty("url");
        try (Connection c = DriverManager.getConnection(url, dbProps.getProperty("username"), dbProps.getProperty("password"))) {
            return;
        } catch (SQLException e) {
            // PostgreSQL: invalid catalog name; MySQL/MariaDB: unknown database
            if (!"3D000".equals(e.getSQLState()) && e.getErrorCode() != 1049) {
                throw e;
            }
        }
        int slash = url.lastIndexOf('/');
        int query = url.indexOf('?', slash);
        String db = query > 0 ? url.substring(slash + 1, query) : url.substring(slash + 1);
        String serverUrl = url.substring(0, slash + 1) + maintenanceDB + (query > 0 ? url.substring(query) : "");
        LOGGER.info("Creating the database " + db);
        try (Connection c = DriverManager.getConnection(serverUrl, dbProps.getProperty("username"), dbProps.getProperty("password"));
             Statement s = c.createStatement()) {
            if (!db.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                throw new SQLException("Invalid database name " + db);
            }
            s.execute("CREATE DATABASE " + db);
        } catch (SQLException e) {
            throw new Exception("Database creation failed: " + e.getMessage(), e);
        }
    }

    public static void initializeMickey(boolean startDB) throws Exception {
        if (RelationalAPI.getInstance() == null) {
            initializeDB(confDir());
        }
        SchemaBrowserUtil.setReady(true);
    }

    /** Creates the tables of the loaded data dictionaries that the database lacks. */
    public static void initializeCreateSchema() throws Exception {
        for (DataDictionary dd : com.adventnet.db.persistence.metadata.util.MetaDataUtil.getDataDictionaries()) {
            DataAccess.createTables(dd.getName());
        }
    }

    /** The sequence generators keep their state in SeqGenState, which DataAccess moves on; nothing is cached here. */
    public static void initializeSeqGenerator() throws Exception {
        if (RelationalAPI.getInstance() == null) {
            throw new DataAccessException("The database is not initialized");
        }
    }

    /** Stand-in: the framework's row pre-processors are not part of this replacement. */
    public static void initializePreprocessor() {
        LOGGER.fine("No row pre-processors to initialize");
    }

    /** Loads a module's data dictionary from conf/MODULE, creates its tables and records the module in the meta tables. */
    public static void addModule(String moduleName) throws Exception {
        File dd = new File(new File(confDir(), moduleName), "data-dictionary.xml");
        if (dd.exists()) {
            DataDictionary dict = MetaDataAccess.loadDataDictionary(dd.toURI().toURL(), true);
            DataAccess.addDataDictionary(dict);
        }
    }

    /** Loads a module's dynamic-value-handlers.xml, if it has one. */
    public static void loadDVHConf(String moduleDirPath) throws Exception {
        File dvh = new File(moduleDirPath, "dynamic-value-handlers.xml");
        if (dvh.exists()) {
            new com.adventnet.persistence.xml.DynamicValueHandlerRepositry().parse(dvh.toURI().toURL());
        }
    }

    /** Loads a module's personality-configuration.xml, if it has one. */
    public static void loadPersonality(String moduleName, String moduleDirPath) throws Exception {
        File pers = new File(moduleDirPath, "personality-configuration.xml");
        if (pers.exists()) {
            com.adventnet.persistence.personality.PersonalityConfigurationUtil.initializePersonalityConfiguration(moduleName, pers.toURI().toURL());
        }
    }

    /** The unique-value-holder patterns an XML file records (UVHValues rows of its ConfFile entry), pattern to generated value. */
    public static Map<String, Object> getPatternValues(String fileUrl) throws DataAccessException {
        Map<String, Object> values = new HashMap<>();
        com.adventnet.ds.query.SelectQuery sq = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("UVHValues"));
        sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn(null, "*"));
        sq.addJoin(new com.adventnet.ds.query.Join("UVHValues", "ConfFile", new String[] {"FILEID"}, new String[] {"FILEID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        sq.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ConfFile", "URL"), "*" + fileUrl, com.adventnet.ds.query.Criteria.LIKE));
        java.util.Iterator<Row> it = DataAccess.get(sq).getRows("UVHValues");
        while (it.hasNext()) {
            Row r = it.next();
            values.put((String) r.get("PATTERN"), r.get("GENVALUES"));
        }
        return values;
    }

    /** Ends this run's use of the database. */
    public static synchronized void stopDB() {
        LOGGER.info("Stopping the use of the database");
        RelationalAPI.initialize(null);
        SchemaBrowserUtil.setReady(false);
    }
}
