package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * A server home for the migration hooks: a copy of 006_adventnet/conf whose database is a fresh
 * one of the local PostgreSQL (127.0.0.1:5432, role mickey / password mickey, allowed to create
 * databases).
 */
final class MigrationTestSupport {
    static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
    static final String USER = "mickey";
    static final String PASSWORD = "mickey";

    private MigrationTestSupport() {
    }

    static Path serverHome(Path dir, String dbName) throws Exception {
        Path src = Paths.get("006_adventnet", "conf");
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = dir.resolve("conf").resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
        setConf(dir, "database_params.conf", "url", SERVER + dbName);
        dropDatabase(dbName);
        System.setProperty("server.home", dir.toString());
        return dir;
    }

    static void setConf(Path home, String file, String key, String value) throws IOException {
        Path p = home.resolve("conf").resolve(file);
        String text = new String(Files.readAllBytes(p)).replaceAll("(?m)^" + key + "=.*$", key + "=" + value);
        Files.write(p, text.getBytes());
    }

    static void setConfiguration(Path home, String name, String value) throws IOException {
        Path p = home.resolve("conf").resolve("persistence-configurations.xml");
        String text = new String(Files.readAllBytes(p))
                .replaceAll("(?m)^\\s*<configuration name=\"" + name + "\" value=\"[^\"]*\"/>\\s*$\\n?", "");
        if (value != null) {
            text = text.replace("</persistence-configurations>", "    <configuration name=\"" + name + "\" value=\"" + value + "\"/>\n</persistence-configurations>");
        }
        Files.write(p, text.getBytes());
    }

    static void dropDatabase(String dbName) throws SQLException {
        try (Connection c = connect("postgres"); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + dbName + " WITH (FORCE)");
        }
    }

    static Connection connect(String dbName) throws SQLException {
        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException e) {
            throw new SQLException(e);
        }
        return DriverManager.getConnection(SERVER + dbName, USER, PASSWORD);
    }

    static boolean exists(String dbName, String sql) throws SQLException {
        try (Connection c = connect(dbName); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            return rs.next();
        }
    }

    /** The patch tool's properties for a hook working on this server home. */
    static Properties props(Path home) {
        Properties p = new Properties();
        p.setProperty("home", home.toString());
        p.setProperty("patchversion", "1.0");
        p.setProperty("context", "default");
        p.setProperty("mode", "false");
        return p;
    }

    /** The product's database as the framework creates it: the tables of conf's data dictionaries, recorded in the meta tables. */
    static void createSchema(Path home) throws Exception {
        PersistenceInitializer.initializeDB(home.resolve("conf").toString());
        PersistenceInitializer.initializeCreateSchema();
        DataAccess.addDataDictionary(MetaDataUtil.getDataDictionary("MetaPersistence"));
        DataAccess.addDataDictionary(MetaDataUtil.getDataDictionary("Persistence"));
        PersistenceInitializer.stopDB();
    }

    static void execute(String dbName, String... sqls) throws SQLException {
        try (Connection c = connect(dbName); Statement s = c.createStatement()) {
            for (String sql : sqls) {
                s.execute(sql);
            }
        }
    }
}
