package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.adapter.postgres.PostgresConfUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading the bundled PostgreSQL's pg_hba.conf before its upgrade. */
class PGUpdateUtilTest {

    @TempDir
    Path dbHome;

    private void hba(String text) throws Exception {
        Files.createDirectories(dbHome.resolve("data"));
        Files.write(dbHome.resolve("data/pg_hba.conf"), text.getBytes());
    }

    @Test
    void recordsAreReadFieldByFieldAndCommentsSkipped() throws Exception {
        hba("# comment\n\nlocal   all   postgres   peer\nhost all all 127.0.0.1/32 scram-sha-256\n");
        List<Properties> records = PGUpdateUtil.getExistingConfFileRecords(dbHome.toFile());
        assertEquals(2, records.size());
        // a local record has no address: its method moves to AUTH_MODE
        assertEquals("peer", records.get(0).get(PostgresConfUtil.HBAFields.AUTH_MODE));
        assertEquals("", records.get(0).get(PostgresConfUtil.HBAFields.ADDRESS));
        assertEquals("127.0.0.1/32", records.get(1).get(PostgresConfUtil.HBAFields.ADDRESS));
        assertFalse(PGUpdateUtil.anyRecordsWithMd5orTrust(dbHome.toFile()));
    }

    @Test
    void md5OrTrustRecordsAreFound() throws Exception {
        hba("host all all 127.0.0.1/32 md5\n");
        assertTrue(PGUpdateUtil.anyRecordsWithMd5orTrust(dbHome.toFile()));
    }
}
