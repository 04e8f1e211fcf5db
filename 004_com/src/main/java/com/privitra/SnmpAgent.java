/*
 * Builds and runs an SNMP agent from gateway configuration. The constructor loads the MIB and
 * table-size property files and registers TLS, DTLS and the configured listen transports on one
 * dispatcher. It also sets up a persistent engine ID and boot counter, fills an SnmpConfigurator
 * option map, and creates a ConfiguredSnmpAgent that applies that map to each session. start()
 * must be called afterwards: it initializes the manager, registers a license MIB group, applies
 * the table limits and runs the agent. Notifications go through the manager's notification
 * originator, and stop() shuts it down.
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
import java.util.Iterator;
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
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;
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
 * SNMP Agent
 * 
 */
public class SnmpAgent {
    static {
        // Static initializers run in textual order, so console logging at the most verbose level
        // is in place before the logger below is obtained.
        LogFactory.setLogFactory(new org.snmp4j.log.ConsoleLogFactory());
        LogFactory.getLogFactory().getRootLogger().setLogLevel(org.snmp4j.log.LogLevel.ALL);
    }

    private static final LogAdapter logger = LogFactory
            .getLogger(SnmpAgent.class);
    
    private File engineBootsFile;
    protected AgentConfigManager agentConfigManager;
    private MOServer moServer;
    private LicenseMOGroup mibObjects;
    /**
     * Loaded in the constructor but applied only in start().
     */
    private Properties tableSizeLimits;


    /**
     * Constructs and configures the agent.
     * 
     * @throws IOException
     *             if the properties file cannot be read.
     */
    public SnmpAgent(Config config) throws IOException {
        // Send reports with noAuthNoPriv where needed.
        SNMP4JSettings
                .setReportSecurityLevelStrategy(SNMP4JSettings.ReportSecurityLevelStrategy.noAuthNoPrivIfNeeded);

        // Read configuration properties
        final Properties properties = loadProperties(config
                .getSnmpMibFileName());
        // Load table size limits
        tableSizeLimits = loadProperties(config
                .getSnmpTableSizeLimitFileName());

        // arguments for tlsVersion and dtlsVersion
        List<String> tlsVersions = splitList(config.getSnmpTlsVersion(), "|");
        // Only the first of the "|"-separated versions becomes the system property;
        // "TLSv1.2|TLSv1.3", for example, sets TLSv1.2, while the full list goes to the
        // configurator later.
        if (tlsVersions.size() > 0) {
            System.setProperty("org.snmp4j.arg.tlsVersion", tlsVersions.get(0));
        }
        List<String> dtlsVersions = splitList(config.getSnmpDtlsVersion(), "|");
        if (dtlsVersions.size() > 0) {
            System.setProperty("org.snmp4j.arg.dtlsVersion", dtlsVersions.get(0));
        }

        // The single MO server shared by the persistence provider, the manager and the MIB group
        // registered in start().
        moServer = new DefaultMOServer();
        final MOServer[] servers = new MOServer[] { moServer };

        // agentConfigManager is read when createMOInput runs, not at this point. It is assigned at
        // the end of this constructor, so the factory must only be used after construction.
        final MOInputFactory moInputFactory = new MOInputFactory() {
            public final MOInput createMOInput() {
                return new PropertyMOInput(properties, agentConfigManager);
            }
        };

        List<String> getSetAddresses = getGetSetAddresses(config);
        // Without listen addresses, the constructor returns early and agentConfigManager stays
        // null; stop() checks for that case.
        if (getSetAddresses == null || getSetAddresses.size() == 0) {
            logger.fatal("The property \"snmp.address.get-set\" was not provided or incorrectly formatted.");
            return;
        }
        // The same dispatcher is handed to ConfiguredSnmpAgent as both the agent dispatcher and
        // the session dispatcher.
        final MessageDispatcher dispatcher = new MessageDispatcherImpl();
        // Add (D)TLS transport mappings
        try {
            // If either mapping fails, the rest of this block is skipped and the error is logged,
            // but the listen transports below are still added.
            dispatcher.addTransportMapping(new TLSTM(new TlsAddress(), false));
            dispatcher.addTransportMapping(new DTLSTM(new DtlsAddress(), false));
        } catch (IOException ex) {
            logger.error("Exception while adding (D)TLS transport mappings: " + ex.getMessage(), ex);
        }
        // Add transport mappings
        addTransportMappings(dispatcher, getSetAddresses);

        // Set up DH kickstart parameters
        Collection<DHKickstartParameters> ksParams = loadDhksParameters(config);

        // Engine boots counter and persistent configuration files
        engineBootsFile     = new File("snmp-agent.bc");
        // Both files are relative to the working directory, and the same names are given to the
        // configurator as "c" and "bc" below.
        final File configFile        = new File("snmp-agent.cfg");
        
        final EngineBootsCounterFile engineBoots = new EngineBootsCounterFile(
                engineBootsFile);
        
        // An engine ID already stored in the boots file is reused; the newly created local ID is
        // used only when none is stored, which keeps the ID stable across restarts.
        final OctetString engineId = engineBoots.getEngineId(new OctetString(
                MPv3.createLocalEngineID()));

        SnmpConfigurator configurator = new SnmpConfigurator(true);
        // Option lists keyed by SnmpConfigurator option names, applied to every session through
        // ConfiguredSnmpAgent.
        Map<String, List<Object>> sessionConfiguration = new HashMap<String, List<Object>>();
        
        sessionConfiguration.put("c", Arrays.asList((Object) "snmp-agent.cfg"));
        sessionConfiguration.put("bc", Arrays.asList((Object)"snmp-agent.bc"));

        List<Object> addresses = new ArrayList<Object>();
        // Parsed again from config, so it holds the same entries as getSetAddresses.
        addresses.addAll(getGetSetAddresses(config));
        sessionConfiguration.put("address", addresses);
        // Diffie Hellman kickstart configuration
        String dhqfilepath = config.getSnmpDhksPropFileName();
        if (dhqfilepath != null) {
            sessionConfiguration.put("dhks", Arrays.<Object>asList(dhqfilepath));
        }
        String secname = config.getSnmpSecurityName();
        // A blank or whitespace-only name is skipped, but a name that is kept is stored untrimmed.
        if (secname != null && secname.trim().length() > 0) {
            sessionConfiguration.put("u", Arrays.<Object>asList(secname));
        }
        // TLS configuration
        List<String> trustCAs = splitList(config.getSnmpTrustCAs(), "|");
        if (trustCAs.size() > 0) {
            List<Object> casList = new ArrayList<Object>();
            casList.addAll(trustCAs);
            sessionConfiguration.put("tls-trust-ca", casList);
        }
        String tlsPeerID = config.getSnmpTlsPeerID();
        if (tlsPeerID != null && tlsPeerID.trim().length() > 0) {
            sessionConfiguration.put("tls-peer-id", Arrays.<Object>asList(tlsPeerID));
        }
        String tlsLocalID = config.getSnmpLocalID();
        if (tlsLocalID != null && tlsLocalID.trim().length() > 0) {
            sessionConfiguration.put("tls-local-id", Arrays.<Object>asList(tlsLocalID));
        }
        // Unlike the system property set earlier, every listed version is passed on here.
        List<String> tlsVersionsList = splitList(config.getSnmpTlsVersion(), "|");
        if (tlsVersionsList.size() > 0) {
            List<Object> tlsVer = new ArrayList<Object>();
            tlsVer.addAll(tlsVersionsList);
            sessionConfiguration.put("tls-version", tlsVer);
        }

        // Table size limits configuration
        String ts = config.getSnmpTableSizeLimitFileName();
        // Both names were already opened by loadProperties above, which throws for null, so each
        // list holds an actual file name.
        sessionConfiguration.put("ts", Arrays.<Object>asList(ts));
        String mib = config.getSnmpMibFileName();
        sessionConfiguration.put("cfg", Arrays.<Object>asList(mib));

        // Three worker threads named GatewaySnmpAgent serve the agent, and MIB state is persisted
        // to snmp-agent.cfg.
        agentConfigManager = new ConfiguredSnmpAgent(this, engineId, dispatcher,
                servers, ThreadPool.create("GatewaySnmpAgent", 3), moInputFactory,
                new DefaultMOPersistenceProvider(servers, configFile.getPath()), engineBoots,
                configurator, dispatcher, sessionConfiguration);
        // Security models, the maximum-compatibility protocol set and counters are set here, so
        // they are in place before start() calls initialize().
        agentConfigManager.setContext(new SecurityModels(),
                new SecurityProtocols(
                        SecurityProtocols.SecurityProtocolSet.maxCompatibility),
                new CounterSupport());
    }

    /**
     * Adds a transport mapping for each listen address to the message
     * dispatcher.
     * 
     * @param dispatcher
     *            the message dispatcher that is used by the agent.
     * @param addresses
     *            a list of listen addresses.
     */
    private static void addTransportMappings(
            final MessageDispatcher dispatcher, final List<String> addresses) {
        // Stops at the first address that cannot be parsed and keeps the mappings already added;
        // an address with no available transport only produces a warning. For entries A, bad, B,
        // only A is added.
        for (Iterator<String> it = addresses.iterator(); it.hasNext();) {
            final String curAddr = it.next();
            final Address address = GenericAddress.parse(curAddr);
            if (address == null) {
                logger.fatal("Could not parse address string '" + curAddr + "'");
                return;
            }

            TransportMapping<?> tm = TransportMappings.getInstance()
                    .createTransportMapping(address);
            if (tm != null) {
                dispatcher.addTransportMapping(tm);
            } else {
                logger
                        .warn("No transport mapping available for address '"
                                + address + "'.");
            }
        }
    }

    /**
     * The order matters: initialization and proxy setup come first, then the MIB group is
     * registered in moServer, then the table limits and shutdown hook are set, and run() comes
     * last.
     */
    public final void start() {
        agentConfigManager.initialize();
        agentConfigManager.setupProxyForwarder();

        // The group and its license count are created only on the first start, so the count
        // reflects ClientManager at that moment.
        if (mibObjects == null) {
            mibObjects = new LicenseMOGroup(DefaultMOFactory.getInstance());
            int licCount = ClientManager.getInstance().getTotalConcurrentLicenseNumber();
            mibObjects.licenseInfo.licenseCount.setValue(new Integer32(licCount));
        }
        // Register all MIB Objects that have been instantiated
        try {
            mibObjects.registerMOs(moServer, null);
        } catch (DuplicateRegistrationException ex) {
            // A duplicate registration is logged, and start continues with whatever was
            // registered.
            logger.error("Duplicate registration: " + ex.getMessage()
                    + ". MIB object registration may be incomplete!", ex);
        }

        // Set table size limits
        agentConfigManager.setTableSizeLimits(tableSizeLimits);

        agentConfigManager.registerShutdownHook();
        
        // Start agent
        agentConfigManager.run();
    }

    /**
     * Throws IOException for a missing or unreadable file. Only key names are logged, never
     * values, and the stream is closed even when loading fails.
     */
    private static Properties loadProperties(final String path)
            throws IOException {
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            final Properties props = new Properties();
            props.load(is);

            // Log configuration
            StringBuilder builder = new StringBuilder("SNMP Agent properties:");
            for (String key : props.stringPropertyNames()) {
                builder.append("\n").append(key);
            }
            logger.info(builder.toString());
            return props;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
    }

    private static List<String> getGetSetAddresses(Config config) {
        return splitList(config.getSnmpGetSetAddr(), "|");
    }

    /**
     * Null gives an empty list, and text without the delimiter gives one entry. Otherwise the text
     * is split on the literal delimiter, with entries left untrimmed and trailing empty entries
     * dropped; "a|b|", for example, gives [a, b].
     */
    private static List<String> splitList(String string, String delimiter) {
        List<String> addresses = new ArrayList<String>();
        if (string != null) {
            if (string.contains(delimiter)) {
                // the delimiter is literal text, not a regular expression
                String addr[] = string.split(Pattern.quote(delimiter));
                addresses.addAll(Arrays.asList(addr));
            } else {
                addresses.add(string);
            }
        }
        return addresses;
    }

    /**
     * Returns an empty list when no file is named, the file cannot be read, or loading fails;
     * otherwise returns the parameters read from keys prefixed "org.snmp4j.".
     */
    private static Collection<DHKickstartParameters> loadDhksParameters(Config config) {
        Collection<DHKickstartParameters> params =  Collections.emptyList();
        String fileName = config.getSnmpDhksPropFileName();
        if (fileName != null) {
            File paramsFile = new File(fileName);
            if (paramsFile.canRead()) {
                try {
                    Properties props = new Properties();
                    FileInputStream fis = new FileInputStream(paramsFile);
                    props.load(fis);
                    fis.close();
                    params = DHKickstartParametersImpl.readFromProperties("org.snmp4j.", props);
                } catch (IOException ex) {
                    logger.error("Failed to load Diffie Hellman kickstart parameters from '" +
                            fileName + "': " + ex.getMessage(), ex);
                }
            } else {
                logger.warn("Diffie Hellman kickstart parameters file cannot be read: " + paramsFile);
            }
        }
        return params;
    }

    public final void sendTrap(VariableBinding[] traps) {
        // An empty context selects the default context, and the notification OID comes from
        // SnmpTraps.
        sendNotification(new OctetString(), SnmpTraps.notificationOid, traps);
    }
    
    public final void sendNotification(OctetString context, OID notificationOID,
            VariableBinding[] notificationObjects_) {
        agentConfigManager.getAgentNotificationOriginator().notify(
                context, 
                notificationOID, 
                notificationObjects_);
    }
    
    /**
     * The null check covers a constructor that returned early.
     */
    public final void stop() {
        if (agentConfigManager != null) {
        	agentConfigManager.shutdown();
        }
    }
}
