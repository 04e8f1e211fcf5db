package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBInitializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** Stand-in for the framework's DefaultPostgresDBInitializer: asks the server's pg_isready whether it takes connections. */
public class DefaultPostgresDBInitializer implements DBInitializer {
    private final String binDir;

    public DefaultPostgresDBInitializer(String binDir) {
        this.binDir = binDir;
    }

    private String pgIsReady() {
        return binDir == null ? "pg_isready" : binDir + "/pg_isready";
    }

    /** Fails when the pg_isready program cannot be run. */
    public void checkForPgIsReadybinary() throws IOException {
        try {
            new ProcessBuilder(pgIsReady(), "--version").redirectErrorStream(true).start().waitFor();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** pg_isready's exit status: 0 accepting connections, 1 rejecting, 2 no response, 3 no attempt. */
    public int isPgReady(int port, String host, String userName) throws IOException {
        Process p = new ProcessBuilder(pgIsReady(), "-h", host, "-p", String.valueOf(port), "-U", userName).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            while (r.readLine() != null) {
                // drained
            }
            return p.waitFor();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
