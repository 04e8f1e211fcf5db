package com.calvodex.appgateway.server.admin;

import com.calvodex.appgateway.standin.PrimaryServerStandIn;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A gateway home for one test (bin, conf with the shipped application.properties, images) beside
 * a running primary server stand-in; programs run in it as the README runs them, from bin.
 */
class AgServerHome implements AutoCloseable {

    final Path home;
    final File installFile;
    final File trustStore;
    final PrimaryServerStandIn primary;

    AgServerHome() throws Exception {
        home = Files.createTempDirectory("aghome");
        Files.createDirectories(home.resolve("bin"));
        Files.createDirectories(home.resolve("conf"));
        Path shipped = Paths.get("007_server");
        Files.copy(shipped.resolve("conf/application.properties"), home.resolve("conf/application.properties"));
        copyDir(shipped.resolve("images"), home.resolve("images"));
        try (ServerSocket socket = new ServerSocket(0)) {
            primary = new PrimaryServerStandIn(socket.getLocalPort());
        }
        primary.start();
        installFile = home.resolve("conf/applicationgateway.config").toFile();
        trustStore = home.resolve("primary.p12").toFile();
        primary.writeInstallFile(installFile);
        primary.writeTrustStore(trustStore);
    }

    /**
     * Ships conf/gateway.conf with a free port for the web gateway, trusting its own certificate,
     * and returns that port.
     */
    int withWebGateway() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String conf = new String(Files.readAllBytes(Paths.get("007_server/conf/gateway.conf")), StandardCharsets.UTF_8);
        Files.write(home.resolve("conf/gateway.conf"), conf.replaceFirst("(?m)^port=.*$", "port=" + port).getBytes(StandardCharsets.UTF_8));
        Files.write(home.resolve("conf/application.properties"), "ag.transport.ssl.domains.trust.all=true\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        return port;
    }

    private static void copyDir(Path from, Path to) throws IOException {
        Files.createDirectories(to);
        try (var files = Files.list(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, to.resolve(file.getFileName()));
            }
        }
    }

    /**
     * Starts a main class of the project in bin, output in the given log file.
     */
    Process start(String mainClass, File log, Map<String, String> env, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djavax.net.ssl.trustStore=" + trustStore, "-Djavax.net.ssl.trustStorePassword=changeit",
                "-Dserver.home=" + home, "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(home.resolve("bin").toFile()).redirectErrorStream(true).redirectOutput(log);
        builder.environment().putAll(env);
        return builder.start();
    }

    String read(String relativePath) throws IOException {
        return new String(Files.readAllBytes(home.resolve(relativePath)), StandardCharsets.UTF_8);
    }

    static boolean waitFor(Process process, long seconds) throws InterruptedException {
        return process.waitFor(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws IOException {
        primary.stop();
        try (var paths = Files.walk(home)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
