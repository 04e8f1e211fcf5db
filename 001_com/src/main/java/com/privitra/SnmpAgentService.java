/*
 * Sets up and runs an SNMP4J agent from the gateway Config. The constructor loads the MIB and
 * table-size property files and sets the TLS and DTLS version properties. When get/set addresses
 * are configured, it also builds a dispatcher with TLS, DTLS and per-address transports, takes the
 * engine ID from a boot counter file, and creates a ConfiguredSnmpAgent with an SnmpConfigurator
 * option map. start must be called after construction: it initializes the agent, registers the
 * license MIB with the licence count from ClientManager, and runs the agent. sendNotification and
 * shutdown then act on the same agentConfig.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.SNMP4JSettings;
import org.snmp4j.TransportMapping;
import org.snmp4j.agent.AgentConfigManager;
import org.snmp4j.agent.DefaultMOServer;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.io.DefaultMOPersistenceProvider;
import org.snmp4j.agent.io.MOInput;
import org.snmp4j.agent.io.MOInputFactory;
import org.snmp4j.agent.io.prop.PropertyMOInput;
import org.snmp4j.agent.mo.DefaultMOFactory;
import org.snmp4j.agent.mo.snmp.dh.DHKickstartParameters;
import org.snmp4j.agent.mo.snmp.dh.DHKickstartParametersImpl;
import org.snmp4j.cfg.EngineBootsCounterFile;
import org.snmp4j.log.ConsoleLogFactory;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;
import org.snmp4j.log.LogLevel;
import org.snmp4j.mp.CounterSupport;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.DtlsAddress;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TlsAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DTLSTM;
import org.snmp4j.transport.TLSTM;
import org.snmp4j.transport.TransportMappings;
import org.snmp4j.util.SnmpConfigurator;
import org.snmp4j.util.ThreadPool;

/**
 * SNMP agent of the gateway built on SNMP4J. Sets up transports and security
 * from the gateway configuration, registers the license MIB objects and sends
 * notifications.
 */
public class SnmpAgentService {
    private static final LogAdapter LOG;

    static {
        // These calls replace SNMP4J's static log factory at class load, so every SNMP4J logger in
        // the JVM writes to the console at level ALL.
        LogFactory.setLogFactory(new ConsoleLogFactory());
        LogFactory.getLogFactory().getRootLogger().setLogLevel(LogLevel.ALL);
        LOG = LogFactory.getLogger(SnmpAgentService.class);
    }

    private File bootCounterFile;
    /**
     * Stays null when no get/set address is configured. shutdown checks for this, but start and
     * sendNotification use the field directly.
     */
    protected AgentConfigManager agentConfig;
    private MOServer moServer;
    /**
     * Created on the first start call and reused on later calls.
     */
    private MibGroupWrapper licenseMib;
    /**
     * Loaded in the constructor and applied to the agent in start.
     */
    private Properties tableSizeLimits;

    public SnmpAgentService(Config config) throws IOException {
        // Set through SNMP4J's global settings before any agent object is created.
        SNMP4JSettings.setReportSecurityLevelStrategy(SNMP4JSettings.ReportSecurityLevelStrategy.noAuthNoPrivIfNeeded);
        Properties mibProperties = loadProperties(config.getSnmpMibFileName());
        // A missing or unreadable file makes loadProperties throw, which aborts construction.
        this.tableSizeLimits = loadProperties(config.getSnmpTableSizeLimitFileName());
        List tlsVersions = splitList(config.getSnmpTlsVersion(), "|");
        if (tlsVersions.size() > 0) {
            // Only the first listed version becomes the system property. For example,
            // "TLSv1.2|TLSv1.3" sets "TLSv1.2". The full list is still passed to the configurator
            // as tls-version.
            System.setProperty("org.snmp4j.arg.tlsVersion", (String) tlsVersions.get(0));
        }

        List dtlsVersions = splitList(config.getSnmpDtlsVersion(), "|");
        if (dtlsVersions.size() > 0) {
            System.setProperty("org.snmp4j.arg.dtlsVersion", (String) dtlsVersions.get(0));
        }


        this.moServer = new DefaultMOServer();
        MOServer[] servers = new MOServer[]{this.moServer};
        MOInputFactory inputFactory = new MOInputFactory() {
            @Override
            public final MOInput createMOInput() {
                // agentConfig is read through SnmpAgentService.this when createMOInput is called,
                // not when the factory is built, so it sees the agent assigned later in the
                // constructor.
                return new PropertyMOInput(mibProperties, SnmpAgentService.this.agentConfig);
            }
        };
        List addresses = getConfiguredAddresses(config);
        if (addresses != null && addresses.size() != 0) {
            MessageDispatcher dispatcher = new MessageDispatcherImpl();

            // TLS and DTLS transports on default addresses are added first. If adding them fails,
            // the error is logged and construction continues without them.
            try {
                dispatcher.addTransportMapping(new TLSTM(new TlsAddress(), false));
                dispatcher.addTransportMapping(new DTLSTM(new DtlsAddress(), false));
            } catch (IOException e) {
                LOG.error("Exception while adding (D)TLS transport mappings: " + e.getMessage(), e);
            }

            addTransportMappings(dispatcher, addresses);
            loadDhKickstartParameters(config);

            // The boot counter lives in snmp-agent.bc in the working directory. getEngineId
            // returns the ID stored there, or the newly created local engine ID when the file has
            // none.
            this.bootCounterFile = new File("snmp-agent.bc");
            EngineBootsCounterFile bootsCounter = new EngineBootsCounterFile(this.bootCounterFile);
            OctetString engineId = bootsCounter.getEngineId(new OctetString(MPv3.createLocalEngineID()));


            SnmpConfigurator configurator = new SnmpConfigurator(true);
            addresses = getConfiguredAddresses(config);
            // Keys are SnmpConfigurator option names and each value is a List. Options whose value
            // is missing or blank are left out, except dhks, which is checked only for null.
            Map map = new HashMap();
            List configFiles = Arrays.asList("snmp-agent.cfg");
            map.put("c", configFiles);
            List bootCounterFiles = Arrays.asList("snmp-agent.bc");
            map.put("bc", bootCounterFiles);
            ArrayList addrs = new ArrayList();
            addrs.addAll(addresses);
            map.put("address", addrs);
            String option = config.getSnmpDhksPropFileName();
            if (option != null) {
                map.put("dhks", Arrays.asList(new Object[]{option}));
            }

            option = config.getSnmpSecurityName();
            if (option != null && option.trim().length() > 0) {
                map.put("u", Arrays.asList(new Object[]{option}));
            }

            List optionValues = splitList(config.getSnmpTrustCAs(), "|");
            if (optionValues.size() > 0) {
                ArrayList trustCAs = new ArrayList();
                trustCAs.addAll(optionValues);
                map.put("tls-trust-ca", trustCAs);
            }

            option = config.getSnmpTlsPeerID();
            if (option != null && option.trim().length() > 0) {
                map.put("tls-peer-id", Arrays.asList(new Object[]{option}));
            }

            option = config.getSnmpLocalID();
            if (option != null && option.trim().length() > 0) {
                map.put("tls-local-id", Arrays.asList(new Object[]{option}));
            }

            optionValues = splitList(config.getSnmpTlsVersion(), "|");
            if (optionValues.size() > 0) {
                ArrayList versions = new ArrayList();
                versions.addAll(optionValues);
                map.put("tls-version", versions);
            }

            map.put("ts", Arrays.asList(new Object[]{config.getSnmpTableSizeLimitFileName()}));
            map.put("cfg", Arrays.asList(new Object[]{config.getSnmpMibFileName()}));
            // The agent uses a pool of 3 worker threads, persists MIB data to snmp-agent.cfg
            // through the same servers, and gets the same dispatcher both as its own and as the
            // configurator's.
            this.agentConfig = new ConfiguredSnmpAgent(this, engineId, dispatcher, servers, ThreadPool.create("GatewaySnmpAgent", 3), inputFactory, new DefaultMOPersistenceProvider(servers, "snmp-agent.cfg"), bootsCounter, configurator, dispatcher, map);
            // The security context must be in place before start calls initialize.
            this.agentConfig.setContext(new SecurityModels(), new SecurityProtocols(SecurityProtocols.SecurityProtocolSet.maxCompatibility), new CounterSupport());
        } else {
            LOG.fatal("The property \"snmp.address.get-set\" was not provided or incorrectly formatted.");
        }

    }

    /**
     * Adds one transport per address string. A string that cannot be parsed is logged as fatal and
     * stops the loop, so the addresses after it get no transport. An address with no available
     * mapping is only warned about.
     */
    private static void addTransportMappings(MessageDispatcher dispatcher, List<String> addresses) {

        for (String addressText : addresses) {
            Address address = GenericAddress.parse(addressText);

            if (address == null) {
                LOG.fatal("Could not parse address string '" + addressText + "'");
                return;
            }

            TransportMapping mapping = TransportMappings.getInstance().createTransportMapping(address);
            if (mapping != null) {
                dispatcher.addTransportMapping(mapping);
            } else {
                LOG.warn("No transport mapping available for address '" + address + "'.");
            }
        }
    }

    /**
     * Start running of the SNMP Agent.
     */
    public final void start() {
        // The order matters: initialize comes before the proxy forwarder and MIB registration, and
        // run comes last, after the table limits and shutdown hook are set.
        this.agentConfig.initialize();
        this.agentConfig.setupProxyForwarder();
        if (this.licenseMib == null) {
            this.licenseMib = new MibGroupWrapper(DefaultMOFactory.getInstance());
            // The licence count is read only once, when the wrapper is first created, so a later
            // start call registers the value captured then.
            int licenseCount = ClientManager.getInstance().getTotalConcurrentLicenseNumber();
            this.licenseMib.group.licenseScalar.setValue(new Integer32(licenseCount));
        }

        try {
            // Registration uses a null context. Calling start a second time registers the same
            // objects again and ends up in the DuplicateRegistrationException branch.
            this.licenseMib.registerMOs(this.moServer, null);
        } catch (DuplicateRegistrationException e) {
            LOG.error("Duplicate registration: " + e.getMessage() + ". MIB object registration may be incomplete!", e);
        }

        this.agentConfig.setTableSizeLimits(this.tableSizeLimits);
        this.agentConfig.registerShutdownHook();
        this.agentConfig.run();
    }

    /**
     * Loads a properties file and logs only its key names. The stream is closed in finally and
     * close errors are ignored, while open and read errors are passed on to the caller.
     */
    private static Properties loadProperties(String fileName) throws IOException {
        Properties properties;
        InputStream stream = null;
        try {
            stream = new FileInputStream(fileName);
            Properties loaded = new Properties();
            loaded.load(stream);
            // only the keys are logged, values may hold passphrases
            StringBuilder message = new StringBuilder("SNMP Agent properties:");
            for (String key : loaded.stringPropertyNames()) {
                message.append("\n").append(key);
            }

            LOG.info(message.toString());
            properties = loaded;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return properties;
    }

    private static List<String> getConfiguredAddresses(Config config) {
        String getSetAddr = config.getSnmpGetSetAddr();
        return splitList(getSetAddr, "|");
    }

    /**
     * Pattern.quote is needed because "|" is regex alternation: without it the string would split
     * between every character. "a|b|c" gives [a, b, c], null gives an empty list, "" gives [""],
     * and "a|" gives [a] because split drops trailing empty strings.
     */
    private static List<String> splitList(String value, String separator) {
        ArrayList parts = new ArrayList();
        if (value != null) {
            if (value.contains(separator)) {
                parts.addAll(Arrays.asList(value.split(Pattern.quote(separator))));
            } else {
                parts.add(value);
            }
        }

        return parts;
    }

    /**
     * Returns an empty list when no file name is set, when the file cannot be read, or when
     * reading it fails. Otherwise it returns the parameters read from keys starting with
     * "org.snmp4j.".
     */
    private static Collection<DHKickstartParameters> loadDhKickstartParameters(Config config) {
        Collection<DHKickstartParameters> parameters = Collections.emptyList();
        String fileName = config.getSnmpDhksPropFileName();
        if (fileName != null) {
            File file = new File(fileName);
            if (file.canRead()) {
                try {
                    Properties properties = new Properties();
                    FileInputStream stream = new FileInputStream(file);
                    properties.load(stream);
                    stream.close();
                    parameters = DHKickstartParametersImpl.readFromProperties("org.snmp4j.", properties);
                } catch (IOException e) {
                    LOG.error("Failed to load Diffie Hellman kickstart parameters from '" + fileName + "': " + e.getMessage(), e);
                }
            } else {
                LOG.warn("Diffie Hellman kickstart parameters file cannot be read: " + file);
            }
        }

        return parameters;
    }


    public final void sendNotification(VariableBinding[] bindings) {
        // Uses an empty context and GatewayMibGroup.eventOid as the notification ID.
        this.sendNotification(new OctetString(), GatewayMibGroup.eventOid, bindings);
    }

    public final void sendNotification(OctetString context, OID notificationId, VariableBinding[] bindings) {
        // Requires an agent built by the constructor and started, since the notification
        // originator comes from agentConfig.
        this.agentConfig.getAgentNotificationOriginator().notify(context, notificationId, bindings);
    }

    public final void shutdown() {
        if (this.agentConfig != null) {
            this.agentConfig.shutdown();
        }

    }


}
