/*
 * Controls the gateway server's lifecycle through static methods that share the STOPSIGNALRECEIVED
 * flag. startServer runs the startup sequence and registers a shutdown hook. startMonitorThread
 * then blocks its caller in a loop of periodic module checks until the flag is set, which the hook
 * or shutDownServer does. importCertToKeystore, separately, adds a certificate file to the cacerts
 * store of the JRE under a given server home.
 */
package com.calvodex.appgateway.server.admin;

import com.calvodex.appgateway.server.components.core.engine.BatchPostProcessor;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.threads.AppGatewayThreadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class AgControlPanel {

    /**
     * Set to true by the shutdown hook or shutDownServer; the shown code never resets it.
     */
    private static final AtomicBoolean STOPSIGNALRECEIVED = new AtomicBoolean(false);
    protected static final AppGatewayLogger LOGGER;

    static {
        AgProps.init();
        LOGGER = AppGatewayLogger.getLogger(AgControlPanel.class.getName());
    }

    /**
     * Each pass sleeps before checking, so the first check comes one timeout after the loop
     * starts. The flag is read only between passes, so after a stop the loop can still run one
     * more sleep and one more round of checks.
     */
    protected static void startMonitorThread() throws InterruptedException {
        while (!STOPSIGNALRECEIVED.get()) {
            Thread.sleep(AgProps.AG_SERVER_MONITOR_TIMEOUT);
            AgModules.monitorModules();
            AgLifeCycleHook.doPeriodicChecks();
        }
    }

    /**
     * Order matters: the log level is set first, stale native libraries are removed before modules
     * load, and the hook is registered before modules start, so a JVM exit during init still runs
     * the stop sequence. System.err is redirected last. Any failure is logged and rethrown
     * unchecked; steps already done are not undone here.
     */
    protected static void startServer() {
        try {
            AgLogging.updateLogLevel();
            deleteExistingDlls();
            AgServerThreadCP.start.accept(250);
            AgLifeCycleHook.beforeApplicationStart();
            setShutDownHook();
            AgModules.initModules();
            AgModules.startModules();
            BatchPostProcessor.getInstance().scheduleBatchProcessorDaemon();
            AgLifeCycleHook.afterApplicationStart();
            AgLogging.redirectSystemErrLogStream();
        } catch (Exception e) {
            LOGGER.exception(e);
            throw new RuntimeException(e);
        }
    }

    // Removes RocksDB native libraries left in the temp directory by earlier runs
    private static void deleteExistingDlls() {
        File directory = new File(System.getProperty("java.io.tmpdir"));
        for (File f : directory.listFiles()) {
            if (f.getName().startsWith("librocksdbjni") && f.getName().endsWith(".dll")) {
                // The result of delete is not checked, so a file that cannot be removed is left
                // and the loop goes on.
                f.delete();
            }
        }
    }

    private static void setShutDownHook() {
        // The hook sets the flag first so the monitor loop ends, then runs the close hook, stops
        // the modules and stops the thread pool. This is the reverse of the startup order.
        Runtime.getRuntime().addShutdownHook(AppGatewayThreadUtil.getNewThread("ModuleShutdownHook", () -> {
            STOPSIGNALRECEIVED.set(true);
            LOGGER.info("Stop - Signal Received. Going to stop application gateway modules");
            try {
                AgLifeCycleHook.onApplicationClose();
                AgModules.stopModules();
                AgServerThreadCP.stop.apply();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
    }

    public static void shutDownServer() {
        STOPSIGNALRECEIVED.set(true);
        // The registered shutdown hook runs during this exit.
        System.exit(1);
    }


    public static void importCertToKeystore(String certificatePath, String serverhome) {
        // A random alias means each call adds a new entry, even when the same certificate is
        // imported again.
        String alias = "cert-" + UUID.randomUUID();
        String keystorePath = serverhome + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
        String keystorePassword = "changeit";
        try (InputStream certIn = new FileInputStream(certificatePath);
             FileInputStream ksIn = new FileInputStream(keystorePath)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(ksIn, keystorePassword.toCharArray());
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(certIn);
            keyStore.setCertificateEntry(alias, certificate);
            // The whole store is loaded into memory and the certificate added before the output
            // stream truncates and rewrites the file.
            try (FileOutputStream ksOut = new FileOutputStream(keystorePath)) {
                keyStore.store(ksOut, keystorePassword.toCharArray());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean stopSignalReceived(){
        return STOPSIGNALRECEIVED.get();
    }
}
