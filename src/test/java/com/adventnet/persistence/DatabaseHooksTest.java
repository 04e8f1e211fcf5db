package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.tools.update.installer.UpdateManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hooks that start and stop the database and bring its schema up to date. Needs the local PostgreSQL. */
class DatabaseHooksTest {
    private static final String DB = "mickey_hooks_test";

    @TempDir
    Path dir;

    @AfterEach
    void dropDatabase() throws Exception {
        MigrationTestSupport.dropDatabase(DB);
    }

    @Test
    void startCreatesTheMissingDatabaseAndStopEndsItsUse() throws Exception {
        Path home = MigrationTestSupport.serverHome(dir, DB);
        assertFalse(MigrationTestSupport.exists("postgres", "SELECT 1 FROM pg_database WHERE datname = '" + DB + "'"));

        assertEquals(1, new StartDBPreProcessor().install(MigrationTestSupport.props(home)));
        assertTrue(MigrationTestSupport.exists("postgres", "SELECT 1 FROM pg_database WHERE datname = '" + DB + "'"));
        assertTrue(RelationalAPI.getInstance() != null);

        assertEquals(1, new StopDBPostProcessor().install(MigrationTestSupport.props(home)));
        assertNull(RelationalAPI.getInstance());
    }

    @Test
    void defaultPreProcessorAddsTheNewColumnsAndRecordsThem() throws Exception {
        Path home = MigrationTestSupport.serverHome(dir, DB);
        MigrationTestSupport.createSchema(home);
        // the database as the previous release left it
        MigrationTestSupport.execute(DB, "ALTER TABLE RelationalCriteria DROP COLUMN VALUE_DATATYPE",
                "DELETE FROM ColumnDetails WHERE COLUMN_NAME IN ('ISTEMPLATE', 'VALUE_DATATYPE')");

        assertEquals(1, new DefaultPreProcessor().install(MigrationTestSupport.props(home)));
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM information_schema.columns WHERE table_name = 'relationalcriteria' AND column_name = 'value_datatype'"));
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM ColumnDetails c JOIN TableDetails t ON c.TABLE_ID = t.TABLE_ID WHERE t.TABLE_NAME = 'TableDetails' AND c.COLUMN_NAME = 'ISTEMPLATE'"));
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM ColumnDetails c JOIN TableDetails t ON c.TABLE_ID = t.TABLE_ID WHERE t.TABLE_NAME = 'RelationalCriteria' AND c.COLUMN_NAME = 'VALUE_DATATYPE' AND c.MAX_SIZE = 20"));
        assertEquals("mickey", UpdateManager.getProductStat("oldPassword"));

        // a second run finds everything in place
        assertEquals(1, new DefaultPreProcessor().install(MigrationTestSupport.props(home)));

        assertEquals(1, new DefaultPreProcessor().revert(MigrationTestSupport.props(home)));
        assertEquals("7", UpdateManager.getProductStat("MigrationStatus"));
    }

    @Test
    void defaultPreProcessorRevertBringsTheBackedUpFixesBack() throws Exception {
        Path home = MigrationTestSupport.serverHome(dir, DB);
        MigrationTestSupport.createSchema(home);
        Path backedUp = home.resolve("Patch/1.0/default/backup/fixes/fix1.txt");
        Files.createDirectories(backedUp.getParent());
        Files.write(backedUp, "fix".getBytes());

        String out = MigrationTestSupport.runHook(home, "DefaultPreProcessor");
        assertTrue(out.contains("DefaultPreProcessor install: 1") && out.contains("DefaultPreProcessor revert: 1"), out);
        assertEquals("fix", new String(Files.readAllBytes(home.resolve("fixes/fix1.txt"))));
        assertFalse(Files.exists(backedUp));
    }

    @Test
    void defaultPreProcessorFailsWithoutTheDatabaseName() throws Exception {
        Path home = MigrationTestSupport.serverHome(dir, DB);
        MigrationTestSupport.setConfiguration(home, "DBName", null);
        assertEquals(9, new DefaultPreProcessor().install(MigrationTestSupport.props(home)));
        assertNull(RelationalAPI.getInstance());
    }
}
