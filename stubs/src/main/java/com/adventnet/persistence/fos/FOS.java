package com.adventnet.persistence.fos;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

/**
 * Stand-in for the framework's FOS (fail-over service): two servers of one product, one serving
 * and one standing by. Its settings are conf/fos.conf under the server home (system property
 * server.home): fos.enabled, fos.ipaddr (this node), fos.peerip, fos.peerport,
 * fos.lastservingnode, repl.enabled, repl.handler and the repl.* properties of replication.
 */
public class FOS {
    private Properties props = new Properties();
    private FOSConfig config;

    /** The settings of the fail-over service as given in fos.conf. */
    public class FOSConfig {
        public String ipaddr() {
            return props.getProperty("fos.ipaddr", "127.0.0.1");
        }

        public boolean replicationEnabled() {
            return Boolean.parseBoolean(props.getProperty("repl.enabled", "false"));
        }

        public String ReplicationHandler() {
            return props.getProperty("repl.handler");
        }

        public Properties replConf() {
            Properties p = new Properties();
            for (String name : props.stringPropertyNames()) {
                if (name.startsWith("repl.")) {
                    p.setProperty(name, props.getProperty(name));
                }
            }
            return p;
        }
    }

    private static Properties load() throws IOException {
        Properties p = new Properties();
        File f = new File(System.getProperty("server.home", "."), "conf" + File.separator + "fos.conf");
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    public static boolean isEnabled() throws IOException {
        return Boolean.parseBoolean(load().getProperty("fos.enabled", "false"));
    }

    public void initialize() throws IOException {
        props = load();
        config = new FOSConfig();
    }

    public FOSConfig getFOSConfig() {
        return config;
    }

    /** The other node's address, or null when there is none. */
    public String getOtherNode() {
        return props.getProperty("fos.peerip");
    }

    public boolean isLastServingNode() {
        return Boolean.parseBoolean(props.getProperty("fos.lastservingnode", "true"));
    }

    /** Whether the other node answers on its port. */
    public static boolean standAloneMasterHealthCheck() throws IOException {
        Properties p = load();
        String peer = p.getProperty("fos.peerip");
        if (peer == null) {
            return false;
        }
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(peer, Integer.parseInt(p.getProperty("fos.peerport", "8080"))), 3000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
