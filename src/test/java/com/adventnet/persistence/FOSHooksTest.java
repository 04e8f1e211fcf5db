package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.VersionHandler;
import com.adventnet.tools.update.installer.UpdateManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The fail-over hooks. Needs the local PostgreSQL. */
class FOSHooksTest {
    private static final String DB = "mickey_fos_test";

    /** The build the product reports after the patch. */
    public static class Build42 implements VersionHandler {
        public String getCurrentBuildNumber() {
            return "42";
        }
    }

    @TempDir
    Path dir;

    @AfterEach
    void dropDatabase() throws Exception {
        MigrationTestSupport.dropDatabase(DB);
    }

    private Path fosHome() throws Exception {
        Path home = MigrationTestSupport.serverHome(dir, DB);
        MigrationTestSupport.createSchema(home);
        MigrationTestSupport.execute(DB, "INSERT INTO FOSNodeDetails (IPADDRESS, BUILDNUMBER) VALUES ('127.0.0.1', '41')");
        Files.write(home.resolve("conf/fos.conf"), "fos.enabled=true\nfos.ipaddr=127.0.0.1\n".getBytes());
        return home;
    }

    @Test
    void withoutFailOverBothHooksOnlyRecordTheStatus() throws Exception {
        Path home = MigrationTestSupport.serverHome(dir, DB);
        MigrationTestSupport.createSchema(home);
        UpdateManager.removeProductStat("MigrationStatus");
        assertEquals(1, new FOSPreProcessor().install(MigrationTestSupport.props(home)));
        assertEquals(1, new FOSPostProcessor().install(MigrationTestSupport.props(home)));
        assertEquals("7", UpdateManager.getProductStat("MigrationStatus"));
    }

    @Test
    void postProcessorRecordsThisNodesNewBuild() throws Exception {
        Path home = fosHome();
        Properties props = MigrationTestSupport.props(home);
        props.setProperty("versionHandler", Build42.class.getName());

        assertEquals(1, new FOSPostProcessor().install(props));
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM FOSNodeDetails WHERE IPADDRESS = '127.0.0.1' AND BUILDNUMBER = '42'"));
        assertEquals(1, new FOSPostProcessor().revert(props));
    }

    @Test
    void postProcessorNeedsAVersionHandler() throws Exception {
        Path home = fosHome();
        assertEquals(9, new FOSPostProcessor().install(MigrationTestSupport.props(home)));
        assertTrue(MigrationTestSupport.exists(DB, "SELECT 1 FROM FOSNodeDetails WHERE BUILDNUMBER = '41'"));
    }
}
