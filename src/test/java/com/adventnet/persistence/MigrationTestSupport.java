package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.persistence.tool.PatchHookRunner;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A server home for the migration hooks: a copy of 006_adventnet/conf whose database is a fresh
 * one of the local PostgreSQL (127.0.0.1:5432, role mickey / password mickey, allowed to create
 * databases) or MariaDB (127.0.0.1:3306, the same account, databases mickey*), with the files of an
 * installation to migrate from src/test/resources/migration/NAME; hooks run as the patch tool runs
 * them, by PatchHookRunner in the server home.
 */
final class MigrationTestSupport {
    static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
    static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/";
    static final String USER = "mickey";
    static final String PASSWORD = "mickey";

    private MigrationTestSupport() {
    }

    static Path serverHome(Path dir, String dbName) throws Exception {
        copy(Paths.get("006_adventnet", "conf"), dir.resolve("conf"));
        setConf(dir, "database_params.conf", "url", SERVER + dbName);
        dropDatabase(dbName);
        System.setProperty("server.home", dir.toString());
        return dir;
    }

    /** A server home holding the installation NAME of src/test/resources/migration. */
    static Path installation(Path dir, String dbName, String name) throws Exception {
        serverHome(dir, dbName);
        copy(Paths.get("src/test/resources/migration", name), dir);
        return dir;
    }

    /** Points the server home at a fresh MariaDB database (DBName mysql). */
    static void onMariaDB(Path home, String dbName) throws Exception {
        setConfiguration(home, "DBName", "mysql");
        setConf(home, "database_params.conf", "drivername", "org.mariadb.jdbc.Driver");
        setConf(home, "database_params.conf", "url", MARIADB + dbName);
        try (Connection c = DriverManager.getConnection(MARIADB, USER, PASSWORD); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + dbName);
        }
    }

    private static void copy(Path src, Path dest) throws IOException {
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = dest.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** A zip (jar, eear) of the files under the folder, each under prefix + its path there. */
    static void zip(Path folder, Path zip, String prefix) throws IOException {
        Files.createDirectories(zip.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)); Stream<Path> files = Files.walk(folder)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(prefix + folder.relativize(p).toString().replace('\\', '/')));
                Files.copy(p, out);
            }
        }
    }

    /** Runs PatchHookRunner with the arguments in the server home, as the patch tool runs; gives its output. */
    static String runHook(Path home, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), PatchHookRunner.class.getName()));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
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

    /** A connection to the PostgreSQL database, or to the MariaDB one for a jdbc:mariadb: URL. */
    static Connection connect(String dbName) throws SQLException {
        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException e) {
            throw new SQLException(e);
        }
        return DriverManager.getConnection(dbName.startsWith("jdbc:") ? dbName : SERVER + dbName, USER, PASSWORD);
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
        createDatabase(home, true, home.resolve("conf/MetaPersistence/data-dictionary.xml"), home.resolve("conf/Persistence/data-dictionary.xml"));
    }

    /** The tables of the data dictionaries (files or framework resources), recorded in the meta tables (the first's) when asked. */
    static void createDatabase(Path home, boolean record, Object... dictionaries) throws Exception {
        PersistenceInitializer.initializeDB(home.resolve("conf").toString());
        for (Object d : dictionaries) {
            URL url = d instanceof Path ? ((Path) d).toUri().toURL() : DataDictionary.class.getResource("conf/" + d);
            DataDictionary dd = MetaDataAccess.loadDataDictionary(url, true);
            if (record) {
                DataAccess.addDataDictionary(dd);
            }
        }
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
