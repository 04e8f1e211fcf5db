package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.persistence.migration.DefaultDDChangeListener;
import com.adventnet.persistence.migration.DefaultDOXMLChangeListener;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The framework migrations and the generated-value check. Needs the local PostgreSQL, and MariaDB for the MySQL migration. */
class MigrationHooksTest {
    private static final String DB = "mickey_migration_test";

    @TempDir
    Path dir;

    @AfterEach
    void dropDatabase() throws Exception {
        MigrationTestSupport.dropDatabase(DB);
    }

    @Test
    void mickeyLiteMigrationBacksUpTheOldFrameworkTablesBeforeItNeedsItsListeners() throws Exception {
        Path home = MigrationTestSupport.serverHome(dir, DB);
        MigrationTestSupport.createSchema(home);
        MigrationTestSupport.execute(DB, "INSERT INTO Module (MODULE_ID, MODULEORDER, MODULENAME) VALUES (1, 1, 'Persistence')");
        Properties props = MigrationTestSupport.props(home);
        props.setProperty("old.app.module.names", "OldApp");
        props.setProperty("new.app.module.names", "NewApp");

        // no doxml.listener is given, so the migration stops after the backup
        assertEquals(9, new MickeyToMickeyLiteMigration().install(props));
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM eludoM WHERE MODULENAME = 'Persistence'"));
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM sliateDelbaT WHERE TABLE_NAME = 'RelationalCriteria'"));
        assertEquals(5, new MickeyToMickeyLiteMigration().revert(props));
    }

    @Test
    void mickeyLiteMigrationMovesTheOldFrameworkToTheNewOneAndKeepsTheApplication() throws Exception {
        Path home = MigrationTestSupport.installation(dir, DB, "mickeylite");
        MigrationTestSupport.zip(home.resolve("old"), home.resolve("applications/AdventNetServiceDesk.eear"), "");
        MigrationTestSupport.createDatabase(home, true, "meta-dd.xml", home.resolve("conf/Persistence/data-dictionary.xml"),
                home.resolve("old/Inventory/conf/data-dictionary.xml"));
        // the application's generator state, and a table its meta rows record beyond its data dictionary
        MigrationTestSupport.execute(DB, "INSERT INTO SeqGenState VALUES ('InventoryItem.ITEM_ID', 600)",
                "INSERT INTO TableDetails (TABLE_ID, APPL_ID, TABLE_NAME) SELECT 1000, APPL_ID, 'InventoryNote' FROM SB_Applications WHERE APPL_NAME = 'Inventory'",
                "INSERT INTO ColumnDetails (COLUMN_ID, TABLE_ID, COLUMN_NAME, DATA_TYPE) VALUES (1000, 1000, 'TEXT', 'CHAR')");

        String out = MigrationTestSupport.runHook(home, "MickeyToMickeyLiteMigration", "install", "sql.file=restore-from-backup.sql",
                "old.app.module.names=Inventory", "new.app.module.names=Inventory",
                "doxml.listener=" + DefaultDOXMLChangeListener.class.getName(), "ddxml.listener=" + DefaultDDChangeListener.class.getName());
        assertTrue(out.contains("MickeyToMickeyLiteMigration install: 1"), out);
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM Module WHERE MODULENAME = 'Inventory' AND MODULEORDER = 6"));
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM SeqGenState WHERE SEQNAME = 'InventoryItem.ITEM_ID' AND CURRENTBATCHEND = 600"));
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM information_schema.columns WHERE table_name = 'inventoryitem' AND column_name = 'location'"));
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM TableDetails t JOIN ColumnDetails c ON t.TABLE_ID = c.TABLE_ID JOIN SB_Applications a ON t.APPL_ID = a.APPL_ID"
                + " WHERE t.TABLE_NAME = 'InventoryNote' AND c.COLUMN_NAME = 'TEXT' AND a.APPL_NAME = 'Inventory'"));
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM AaaModuleService s JOIN Module m ON s.MODULE_ID = m.MODULE_ID WHERE m.MODULENAME = 'Inventory'"));
        // the queries of the custom views that the new client framework replaces are gone
        assertFalse(MigrationTestSupport.exists(DB, "SELECT 1 FROM SelectQuery"));
        // the application's foreign key to the framework's Module is made again
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM information_schema.table_constraints WHERE constraint_type = 'FOREIGN KEY'"
                + " AND table_name = 'inventoryitem' AND constraint_name = 'inventoryitem_fk_module'"));
        // the meta tables follow the new dictionary: the table and the column it adds, not the column it drops
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM TableDetails WHERE TABLE_NAME = 'InventoryLoan'"));
        String itemColumn = "SELECT 1 FROM TableDetails t JOIN ColumnDetails c ON t.TABLE_ID = c.TABLE_ID WHERE t.TABLE_NAME = 'InventoryItem' AND c.COLUMN_NAME = ";
        assertTrue(MigrationTestSupport.exists(DB, itemColumn + "'LOCATION'"));
        assertFalse(MigrationTestSupport.exists(DB, itemColumn + "'OLDCODE'"));
    }

    @Test
    void micKeyToMickeyLiteMigratesAMySQLInstallationAndEncryptsItsSecretColumnsAnew() throws Exception {
        Path home = MigrationTestSupport.installation(dir, DB, "mickeylite");
        MigrationTestSupport.onMariaDB(home, DB);
        String maria = MigrationTestSupport.MARIADB + DB;
        MigrationTestSupport.createDatabase(home, true, "meta-dd.xml", home.resolve("conf/Persistence/data-dictionary.xml"),
                home.resolve("old/Inventory/conf/data-dictionary.xml"));
        MigrationTestSupport.execute(maria, "INSERT INTO SeqGenState VALUES ('InventoryItem.ITEM_ID', 600)",
                "INSERT INTO InventoryItem (ITEM_ID, NAME, SECRET) VALUES (1, 'laptop', ENCODE('s3cret', 'Mickey'))");

        String out = MigrationTestSupport.runHook(home, "MicKeyToMickeyLitePostProcessor", "install", "sql.file=restore-from-backup.sql",
                "old.app.module.names=Inventory", "new.app.module.names=Inventory");
        assertTrue(out.contains("MicKeyToMickeyLitePostProcessor install: 1"), out);
        assertTrue(MigrationTestSupport.exists(maria, "SELECT 1 FROM InventoryItem WHERE NAME = 'laptop' AND AES_DECRYPT(SECRET, 'Mickey') = 's3cret'"));
        assertTrue(MigrationTestSupport.exists(maria, "SELECT 1 FROM SeqGenState WHERE SEQNAME = 'InventoryItem.ITEM_ID' AND CURRENTBATCHEND = 600"));
        assertTrue(MigrationTestSupport.exists(maria, "SELECT 1 FROM AaaModuleService s JOIN Module m ON s.MODULE_ID = m.MODULE_ID WHERE m.MODULENAME = 'Inventory'"));
        assertTrue(MigrationTestSupport.exists(maria, "SELECT 1 FROM ServerStatus WHERE STATUS = 3"));
        // the application's foreign key to the framework's Module is made again
        assertTrue(MigrationTestSupport.exists(maria, "SELECT 1 FROM information_schema.TABLE_CONSTRAINTS WHERE CONSTRAINT_SCHEMA = '" + DB
                + "' AND CONSTRAINT_NAME = 'InventoryItem_FK_Module' AND CONSTRAINT_TYPE = 'FOREIGN KEY'"));
    }

    @Test
    void opManagerMigrationMovesTheOldSchemaToTheNewFrameworkAndRevertMovesItBack() throws Exception {
        Path home = MigrationTestSupport.installation(dir, DB, "opmanager");
        // the new framework's jar holds its meta and own data dictionaries; the old one its older own one
        MigrationTestSupport.zip(Paths.get(DataDictionary.class.getResource("conf/meta-dd.xml").toURI()).getParent(),
                home.resolve("lib/AdvPersistence.jar"), "com/adventnet/db/persistence/metadata/conf/");
        MigrationTestSupport.zip(home.resolve("old"), home.resolve("classes/AdventNetPersistence.jar"), "com/adventnet/db/persistence/metadata/conf/");
        MigrationTestSupport.createDatabase(home, false, home.resolve("old/data-dictionary.xml"), home.resolve("conf/data-dictionary.xml"));
        MigrationTestSupport.execute(DB, "INSERT INTO ConfFile (FILEID, URL) VALUES (1, 'conf/do/devices.xml')",
                "INSERT INTO OpmDevice (DEVICEID, NAME) VALUES (1, 'router-1')");

        String out = MigrationTestSupport.runHook(home, "OpManagerPostProcessor", "install");
        assertTrue(out.contains("OpManagerPostProcessor install: 1"), out);
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM OpmDevice WHERE NAME = 'core-switch' AND IPADDRESS = '10.0.0.1'"));
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM ConfFile f JOIN ConfFileToModule m ON f.FILEID = m.FILEID JOIN Module o ON m.MODULE_ID = o.MODULE_ID"
                + " WHERE f.URL = 'conf/OpManager/do/devices.xml' AND o.MODULENAME = 'OpManager'"));
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM TableDetails t JOIN SB_Applications a ON t.APPL_ID = a.APPL_ID WHERE a.APPL_NAME = 'Audit' AND t.TABLE_NAME = 'AuditRecord'"));
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM ServerStatus WHERE STATUS = 7"));

        out = MigrationTestSupport.runHook(home, "OpManagerPostProcessor", "revert");
        assertTrue(out.contains("OpManagerPostProcessor revert: 1"), out);
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM ConfFile WHERE URL = 'conf/do/devices.xml'"));
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM OpmDevice WHERE NAME = 'router-1'"));
        assertFalse(MigrationTestSupport.exists(DB, "SELECT 1 FROM OpmDevice WHERE NAME = 'core-switch'"));
        assertFalse(MigrationTestSupport.exists(DB, "SELECT 1 FROM information_schema.columns WHERE table_name = 'opmdevice' AND column_name = 'ipaddress'"));
        assertFalse(MigrationTestSupport.exists(DB, "SELECT 1 FROM information_schema.tables WHERE table_name IN ('tabledetails', 'module', 'auditrecord')"));
    }

    @Test
    void migrationsFailWithoutTheirSettings() throws Exception {
        Path home = MigrationTestSupport.serverHome(dir, DB);
        Properties props = MigrationTestSupport.props(home);
        assertEquals(9, new MicKeyToMickeyLitePostProcessor().install(props));
        assertEquals(5, new MicKeyToMickeyLitePostProcessor().revert(props));
        // no conf/system_properties.conf in the server home
        assertEquals(9, new OpManagerPostProcessor().install(props));
        assertEquals(5, new OpManagerPostProcessor().revert(props));
    }

    @Test
    void generatedValuesBeyondTheBatchEndAreFoundAndTheBatchMoved() throws Exception {
        Path home = MigrationTestSupport.serverHome(dir, DB);
        MigrationTestSupport.createSchema(home);
        MigrationTestSupport.execute(DB, "INSERT INTO Module (MODULE_ID, MODULEORDER, MODULENAME) VALUES (2500, 1, 'Persistence')",
                "INSERT INTO SeqGenState (SEQNAME, CURRENTBATCHEND) VALUES ('Module.MODULE_ID', 2032)");
        PersistenceInitializer.initializeDB(home.resolve("conf").toString());

        Map<String, JSONArray> wrong = IncorrectUVHValuesChecker.getIncorrectUVHValues(Arrays.asList("Module", "ConfFile", "SeqGenState"));
        assertEquals(1, wrong.size());
        assertEquals(2500, wrong.get("module").getJSONObject(0).getLong("maxValue"));
        assertEquals("MODULE_ID", wrong.get("Module").getJSONObject(0).getString("columnName"));

        IncorrectUVHValuesChecker.resolveIncorrectUVHValues(wrong);
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM SeqGenState WHERE SEQNAME = 'Module.MODULE_ID' AND CURRENTBATCHEND = 2800"));
        assertTrue(IncorrectUVHValuesChecker.getIncorrectUVHValues(Arrays.asList("Module")).isEmpty());
        PersistenceInitializer.stopDB();
    }
}
