package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hooks that work on the installation's files rather than the database. */
class FileHooksTest {

    @TempDir
    Path home;

    @Test
    void mickeyliteSetupMovesThePersistenceJarToTheBackupAndBack() throws Exception {
        System.setProperty("server.home", home.toString());
        Path jar = home.resolve("server/default/lib/AdventNetPersistence.jar");
        Files.createDirectories(jar.getParent());
        Files.write(jar, new byte[] {1, 2, 3});
        Properties props = MigrationTestSupport.props(home);
        Path backup = home.resolve("Patch/1.0/default/backup/AdventNetPersistence.jar");

        assertEquals(1, new MickeyliteSetupPostProcessor().install(props));
        assertFalse(Files.exists(jar));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(backup));

        assertEquals(1, new MickeyliteSetupPostProcessor().revert(props));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(jar));
        assertFalse(Files.exists(backup));
    }

    @Test
    void sqlServerDriverMigrationBacksUpTheConfInThePatchFolderAndRevertRestoresIt() throws Exception {
        MigrationTestSupport.serverHome(home, "mickey_unused");
        MigrationTestSupport.setConfiguration(home, "DBName", "mssql");
        Path conf = home.resolve("conf/database_params.conf");
        Files.write(conf, ("drivername=net.sourceforge.jtds.jdbc.Driver\n"
                + "url=jdbc:jtds:sqlserver://127.0.0.1:1433/product\nusername=sa\n").getBytes());
        String original = new String(Files.readAllBytes(conf));

        // the driver name is rewritten first; proving the new URL needs SQL Server's driver, which is not here
        String out = MigrationTestSupport.runHook(home, "SQLServerJDBCDriverMigration", "install");
        assertTrue(out.contains("SQLServerJDBCDriverMigration install: 9"), out);
        String rewritten = new String(Files.readAllBytes(conf));
        assertTrue(rewritten.contains("drivername=com.microsoft.sqlserver.jdbc.SQLServerDriver\n"), rewritten);
        assertFalse(rewritten.contains("jtds.jdbc.Driver"));
        // the backup folder comes from the patch tool's context: the patch version and context it runs with
        assertTrue(Files.exists(home.resolve("Patch/1.0/default/backup/jtdsdbconf/database_params.conf")), out);

        out = MigrationTestSupport.runHook(home, "SQLServerJDBCDriverMigration", "revert");
        assertTrue(out.contains("SQLServerJDBCDriverMigration revert: 1"), out);
        assertEquals(original, new String(Files.readAllBytes(conf)));
    }

    @Test
    void sqlServerDriverMigrationLeavesOtherDatabasesAlone() throws Exception {
        MigrationTestSupport.serverHome(home, "mickey_unused");
        String before = new String(Files.readAllBytes(home.resolve("conf/database_params.conf")));
        assertEquals(1, new SQLServerJDBCDriverMigration().install(MigrationTestSupport.props(home)));
        assertEquals(before, new String(Files.readAllBytes(home.resolve("conf/database_params.conf"))));
    }
}
