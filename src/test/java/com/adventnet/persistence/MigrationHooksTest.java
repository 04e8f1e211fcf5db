package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The framework migrations and the generated-value check. Needs the local PostgreSQL. */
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
