/*
 * Keeps the gateway's outbound links to the remote server. Two of them are WebSockets built with
 * the NIO client library: a control socket held in wsRequest and a data socket held in
 * aGAndPamSparkDataSocket. The others are Netty channel pairs opened for each session. Static
 * initialisation sets up the library's thread pools, selector pool and SSL settings once, and init
 * also starts the local gateway service on its own thread. connect tries each primary host and
 * then each secondary host, and keeps the first host where both sockets come up open.
 * newRemoteConnection opens a session channel and a Spark channel and registers both in
 * SocketListenerManager under the session id. All connection state sits in static fields shared by
 * every instance.
 */
package com.calvodex.appgateway.server.components.connection.primary.wmsnioclient;

import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.exception.NIOException;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.NetworkEventProcessor;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;
import com.adventnet.wms.nioclient.rtsp.NIONetDataProcessor;
import com.adventnet.wms.nioclient.websocket.WebSocketRequest;
import com.calvodex.appgateway.server.admin.AgProps;
import com.calvodex.appgateway.server.admin.CommandServerDetails;
import com.calvodex.appgateway.server.admin.versioning.AgServerVersioning;
import com.calvodex.appgateway.server.components.cache.AgCacheProvider;
import com.calvodex.appgateway.server.components.connection.primary.listener.AtWsClientListener;
import com.calvodex.appgateway.server.components.connection.primary.listener.PAMAGSparkSocketListener;
import com.calvodex.appgateway.server.components.connection.primary.listener.SessionNettyClientListener;
import com.calvodex.appgateway.server.components.connection.primary.listener.SocketListenerManager;
import com.calvodex.appgateway.server.components.connection.primary.listener.SparkNettyClientListener;
import com.calvodex.appgateway.server.components.secure.AgAuthProvider;
import com.calvodex.appgateway.server.connector.PAMHTTPSConnector;
import com.calvodex.appgateway.server.resources.ConfigurationProperties;
import com.calvodex.appgateway.server.resources.dto.ServerDetails;
import com.calvodex.appgateway.server.resources.interfaces.cache.AppGatewayCache;
import com.calvodex.appgateway.server.resources.interfaces.socket.AgSocketClient;
import com.calvodex.appgateway.shared.constants.AppState;
import com.calvodex.appgateway.shared.dataobjects.SocketTransportObject;
import com.calvodex.appgateway.shared.exceptions.AppGatewayInitException;
import com.calvodex.appgateway.shared.exceptions.AppGatewayRuntimeException;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.Helpers;
import com.calvodex.appgateway.shared.utils.Validators;
import com.calvodex.appgateway.shared.utils.inout.ConsoleOut;
import com.privitra.gateway.SparkGateway;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketClientCompressionHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SupportedCipherSuiteFilter;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class AtSocketClient implements AgSocketClient {
    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AtSocketClient.class.getName());
    /**
     * Set by connect while an attempt is running, so a concurrent caller returns at once instead
     * of starting a second attempt. It is cleared in connect's finally block whatever the outcome.
     */
    private static final AtomicBoolean IN_PROGRESS = new AtomicBoolean(false);
    /**
     * Starts as NEW. initializeSocketThreadPools moves it to CREATE and initialize then sets
     * LOADED, so any later call to initialize skips all library setup.
     */
    private static AppState state = AppState.NEW;
    /**
     * The control socket. establishWssConnection reassigns it on every host it tries, so after a
     * failed run it holds the last host's request, or null if building that request failed.
     */
    private static WebSocketRequest wsRequest = null;
    /**
     * Makes sure the recording-file move thread starts only on the first successful connection in
     * the life of the process.
     */
    private static boolean isFirstTime = true;

    /**
     * The data socket. establishWssConnection opens it only when it is not already connected, and
     * establishAGSparkSocket replaces it outright.
     */
    private static WebSocketRequest aGAndPamSparkDataSocket = null;
    /**
     * Passed unchanged to the gateway service as its licenseFile property in startSparkGateway.
     */
    private final static String LICENSE = "AAAALjAsAhRVoZrM9aN6WxBoLbFWH+rkMCQCJTJVyap/o8wjCu9ypApQ3CqBshQVJ8bXCNY+EMcmh2gpVVBmktNpagX6sH9lYOK8vL9hLKGdEyDQHcIam4ZtDEFqMIWqTFHxbkQpOBWGXo15aTQZURZwiAqdQVDBnh4ENYMIKHEZVTUAQHCWYFGFPIFMCRSALXVIDAOGHZMBBhrkS3Vpu4HwnPLAKRC7XMYpAQD5JCIbTTJ9RWA9AvPrOKchWYA4EIA2MbEkCByrwcSbk8HxzG2dlKMWRuHpTF5mUT1wQKGEsgEmg1ktgyHBOL3PFFXCCakZAY==";
    /**
     * Cache handle obtained from AgCacheProvider by key when the class loads, and shared through
     * this public static field.
     */
    public static AppGatewayCache cache = AgCacheProvider.get("ufrmbxb");

    private static boolean isAgPAMConnected = false;

    public static void setIsAgPAMConnected(boolean isConnected) {
        isAgPAMConnected = isConnected;
    }
    /**
     * Static twin of isAGPSMConnected, usable from the static connection code. It is true only
     * when the data socket exists, has not been closed and reports its connection as open.
     */
    public static boolean getIsAGPSMConnected(){
        return Objects.nonNull(aGAndPamSparkDataSocket) && !aGAndPamSparkDataSocket.isClosed()
                && aGAndPamSparkDataSocket.isConnectionOpen();
    }
    /**
     * Same three-part test as isWSRequestOpen, applied to the control socket, for use from static
     * methods.
     */
    private static boolean getIsWSRequestOpen(){
        return Objects.nonNull(wsRequest) && !wsRequest.isClosed() && wsRequest.isConnectionOpen();
    }

    public static WebSocketRequest getAGPAMSocket(){
        return aGAndPamSparkDataSocket;
    }

    /**
     * Port of the remote Netty session endpoint, supplied from outside through setNettyPort.
     * createSessionSocketConnection puts it into every session URL, both for primary and for
     * secondary hosts.
     */
    private static String nettyPort;
    
    public static void setNettyPort(String port) {
        nettyPort = port;
    }
    
    /**
     * One event loop group is used by every session and Spark channel. Its thread count is half
     * the available processors with a floor of two: 8 processors give 4 threads, while 3
     * processors give 1, which is raised to 2.
     */
    private static final EventLoopGroup SHARED_EVENT_LOOP_GROUP = new NioEventLoopGroup(
            Math.max(2, Runtime.getRuntime().availableProcessors() / 2)
    );
    static {
        // Releases the loop threads when the JVM exits; the isShutdown check skips the call if
        // shutdown has already begun.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                if (!SHARED_EVENT_LOOP_GROUP.isShutdown()) {
                    SHARED_EVENT_LOOP_GROUP.shutdownGracefully();
                }
        }));
        // Runs library setup as soon as the class is loaded. An IOException is rethrown unchecked,
        // which makes class initialisation itself fail.
        try {
            initialize();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void init() throws InstantiationException {
        try {
            initialize();
            Thread gatewayThread = new Thread(AtSocketClient::startSparkGateway);
            gatewayThread.start();

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * The key store is created before anything else, and createNettySSLContext later reads the
     * same file. The configuration comes from ../conf/gateway.conf relative to the working
     * directory, and fixed keys are then overwritten. Any exception, including a missing
     * configuration file, is caught and logged, so the gateway simply does not run.
     */
    private static void startSparkGateway() {
        try {
            createKeyStoreIfNotExists();
            LOGGER.log(Level.INFO, "Starting Gateway Service from a new thread ...");
            final Properties props = new Properties();
            String filePath = "../conf/gateway.conf";
            props.load(new FileInputStream(filePath));
            props.setProperty("console", "true");
            props.setProperty("logHttpHeader", "false");
            props.setProperty("httpCookie", "false");
            props.setProperty("ssh", "true");
            props.setProperty("file.viewable", "false");
            props.setProperty("licenseFile", LICENSE);
            props.setProperty("trustLocal", "false");
            // A value for ssh.etm given in the configuration file is kept; false is used only when
            // the file has none.
            if(!props.containsKey("ssh.etm")){
                props.setProperty("ssh.etm", "false");
            }
            String tmpDirFilePath = "../file_copy_temp_dir";
            File tempDir = new File(tmpDirFilePath);
            // mkdir returns false both when the directory already exists and when creation fails.
            // The exists check tells these apart, so only a real failure is logged.
            if (!tempDir.mkdir()) {
                if(!tempDir.exists()){
                    LOGGER.log(Level.SEVERE, "RDP FILE TRANSFER - TEMP DIRECTORY NOT PRESENT - Cannot create temp directory for file transfer in RDP sessions");
                }
            }
            
            // init receives the finished properties and must come before start.
            SparkGateway.init(props);
            SparkGateway.start();
            LOGGER.log(Level.INFO, "Gateway Server started");
        } catch (Exception e) {
            ConsoleOut.println("GATEWAY CANNOT BE STARTED...");
            LOGGER.log(Level.SEVERE, "Exception while starting Spark Gateway Service");
            LOGGER.exception(e, e.getMessage());
        }
    }
    
    /**
     * Does nothing when the key store file already exists; an existing file is never regenerated
     * or inspected. Otherwise it writes a self-signed RSA certificate with its private key under a
     * single alias.
     */
    private static void createKeyStoreIfNotExists() throws Exception {
        String keystorePath = "../conf/spark.keystore";
        File keystoreFile = new File(keystorePath);
        if(!keystoreFile.exists()){
            String keyAlias = "sparkkeystore";
            char[] password = "changeit".toCharArray();
            KeyStore sparkKeystore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null arguments creates an empty in-memory store, which is needed before
            // setKeyEntry can be called.
            sparkKeystore.load(null, null);
            KeyPair keypair = null;
            int algorithm_len = 4096;
            String algorithm = "RSA";
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algorithm);
            // The key is 4096-bit RSA, which makes generation slow.
            keyGen.initialize(algorithm_len);
            keypair = keyGen.generateKeyPair();
            PrivateKey privateKey = keypair.getPrivate();
            Provider bcProvider = new BouncyCastleProvider();
            // Registers Bouncy Castle for the certificate converter. If the provider is already
            // installed, addProvider leaves the list unchanged.
            Security.addProvider(bcProvider);
            long currentTime = System.currentTimeMillis();
            Date startDate = new Date(currentTime);
            String hostname = InetAddress.getLocalHost().getHostName();
            // The local host name becomes the CN. extractHostnameFromCert later reads the CN when
            // it checks server certificates against the valid domains.
            String dName = "CN="+hostname+", OU=Example Gateway, O=Example Org, L=Example City, ST=EX, C=US";
            X500Name dnName = new X500Name(dName);
            // The serial number is the creation time in milliseconds, so stores created at
            // different moments get different serials.
            BigInteger certSerialNumber = new BigInteger(Long.toString(currentTime));
            Date today = new Date();
            int validity = 60;
            // Validity is 60 days, which is 60 × 86,400,000 = 5,184,000,000 ms. The 24L forces
            // long arithmetic, because that product would overflow an int, whose maximum is about
            // 2,147,000,000.
            long endTimeMillis = today.getTime() + validity * 24L * 60L * 60L * 1000L;
            Date endDate = new Date(endTimeMillis);
            ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").build(keypair.getPrivate());
            // The same name is passed as issuer and subject, which makes the certificate
            // self-signed.
            JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(dnName, certSerialNumber, startDate, endDate, dnName, keypair.getPublic());

            GeneralName sanName = new GeneralName(GeneralName.dNSName, hostname);
            GeneralNames subjectAltNames = new GeneralNames(sanName);
            // Adds the host name as a DNS subject alternative name. The false flag marks the
            // extension as non-critical.
            certBuilder.addExtension(Extension.subjectAlternativeName, false, subjectAltNames);


            X509Certificate certificate = new JcaX509CertificateConverter().setProvider(bcProvider).getCertificate(certBuilder.build(contentSigner));
            // Stores the private key with a one-certificate chain under the alias, then writes the
            // whole store to disk with the same password.
            sparkKeystore.setKeyEntry(keyAlias, privateKey, password, new Certificate[]{certificate});
            sparkKeystore.store(new FileOutputStream(keystoreFile), password);
        }
    }

    /**
     * Runs on its own thread, started from establishWssConnection after the first successful
     * connection.
     */
    private static void RecFileMovementOnStartup(){
        PAMHTTPSConnector.moveFilesOnStartup();
    }

    /**
     * Fetches the remote server details on every call, even when the state check then skips setup.
     * The order is thread pools, then a selector pool sized by the WSS port and listener count,
     * then SSL. LOADED is reached only if neither helper throws AppGatewayInitException.
     */
    private static void initialize() throws IOException {
        final ServerDetails primaryServer = CommandServerDetails.getRemoteServerDetails();
        if (AppState.NEW == state) {
            initializeSocketThreadPools();
            SelectorPoolFactory.init(primaryServer.wssPort(), AgProps.SOCKET_LISTENERS_COUNT);
            initSSL();
            state = AppState.LOADED;
        }
    }


    private static void initializeSocketThreadPools() {
        try {
            // The reader count is passed for both arguments. Marking the dispatcher thread-safe
            // happens after the three pools exist.
            NIONetDataProcessor.initialize(AgProps.SOCKET_TRANSPORT_READER_COUNT, AgProps.SOCKET_TRANSPORT_READER_COUNT);
            NetworkEventProcessor.initialize(AgProps.SOCKET_EVENT_PROCESSOR_COUNT);
            EventDispatcher.initialize(AgProps.SOCKET_EVENT_DISPATCHER_COUNT);
            NioConfManager.setDispatcherThreadSafe(true);
            state = AppState.CREATE;
            LOGGER.info("Websockets threadpool initialized.");
        } catch (Exception exception) {
            throw new AppGatewayInitException(exception);
        }
    }

    private static void initSSL() {
        try {
            // The valid domains are every configured host name joined with commas. The ignore
            // lists are parsed from comma-separated properties, and the client manager is
            // initialised last, after all settings are in place.
            SSLManager.setValidDomains(Helpers.Strings.build(CommandServerDetails.getAllHostNames(), ","));
            SSLManager.setAllowAllDomains(AgProps.SSL_ALLOW_ALL_DOMAINS);
            SSLManager.addSSLVersionIgnoreList(getSSLIgnoreList(AgProps.SSL_VERSION_IGNORE_LIST));
            SSLManager.addToIgnoreSSLVerDomainList(getSSLIgnoreList(AgProps.SSL_VERSION_IGNORE_DOMAIN_LIST));
            SSLManager.setAllowAllDomains(AgProps.ALLOW_ALL_HOSTS);
            SSLManager.initializeClientManager();
        } catch (Exception exception) {
            throw new AppGatewayInitException(exception);
        }
    }
    /**
     * Returns a new mutable list in all cases. A value with two comma-separated entries gives a
     * two-element list, and an empty or null value gives an empty list.
     */
    private static ArrayList<String> getSSLIgnoreList(final String listString) {
        if (Validators.isNonEmptyString.test(listString)) {
            return new ArrayList<>(Arrays.asList(Helpers.Strings.splitCSVString(listString)));
        }

        return new ArrayList<>();
    }

    @Override
    public void connect() throws ConnectException {
        try {
            if (isConnected() || IN_PROGRESS.get()) {
                return;
            }
            IN_PROGRESS.set(true);
            if (!isWSRequestOpen()) {
                LOGGER.log(Level.INFO, "[AtSocketClient]: establishWssConnection()");
                establishWssConnection();
            }
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, exception.getMessage());
            throw new ConnectException(exception.getMessage());
        } finally {
            IN_PROGRESS.set(false);
        }
    }

    @Override 
    public void connectPSMSocket(){
        establishAGSparkSocket();
    }

    @Override
    public void disconnectPSMSocket(){
        if(isAGPSMConnected()){
            aGAndPamSparkDataSocket.close();
        }
    }

    /**
     * Splits a comma-separated list and trims each entry, so "host1, host2" becomes ["host1",
     * "host2"]. An empty string gives one empty entry, and a null string throws.
     */
    private static List<String> getPrimaryHostNamesAsList(final String hostNames) {
        return Arrays.stream(hostNames.split(","))
                .map(String::trim)  //removes white space around host name
                .collect(Collectors.toList());
    }

    /**
     * The remote.server.primary.hostname property must be present, or NullPointerException is
     * thrown before any attempt is made. For each host it opens the control socket, then the data
     * socket if needed. A host is accepted only when both are open; if none qualifies,
     * ConnectException is thrown.
     */
    private static void establishWssConnection() throws ConnectException {
            final ServerDetails primaryServer = CommandServerDetails.getRemoteServerDetails();
            final String primaryHostNames = (String) Optional.ofNullable(ConfigurationProperties.get("remote.server.primary.hostname"))
                    .orElseThrow(NullPointerException::new);
            
            final List<String> hostNames = getPrimaryHostNamesAsList(primaryHostNames);
            for(final String primaryHost: hostNames) {
                wsRequest = wsRequestConnect(CommandServerDetails.wssProtocol() + primaryHost,
                        primaryServer.wssPort(), AgProps.SOCKET_SERVLET_PATH, new AtWsClientListener(), null);
                // The host is written into the shared primary details before success is known.
                // When the host is accepted, setActiveServerDetails therefore receives the host
                // that actually worked.
                primaryServer.setHostName(primaryHost);

                // A data socket that is still open from an earlier run is kept, even while the
                // control socket moves to another host.
                if(!getIsAGPSMConnected()){
                    aGAndPamSparkDataSocket = wsRequestConnect(CommandServerDetails.wssProtocol() + primaryHost,
                                primaryServer.wssPort(), AgProps.AG_SPARK_SOCKET, new PAMAGSparkSocketListener(), null); 
                }

                // Either socket failing sends the loop on to the next primary host.
                if (!getIsWSRequestOpen() || !getIsAGPSMConnected()) {
                    continue;
                }
                
                CommandServerDetails.setActiveServerDetails(primaryServer);
                // The flag is cleared before the thread starts, so later reconnections never move
                // files again.
                if(isFirstTime){
                    isFirstTime = false;
                    Thread recFileMovementThread = new Thread(AtSocketClient::RecFileMovementOnStartup);
                    recFileMovementThread.start();
                }
                return;
            }
            // Reached only when no primary host gave both sockets open. Secondary details carry
            // their own host name and port, so no hostname is written here.
            for (final ServerDetails serverData : CommandServerDetails.getSecondaryHosts()) {
                wsRequest = wsRequestConnect(CommandServerDetails.wssProtocol() + serverData.hostname(),
                        serverData.wssPort(), AgProps.SOCKET_SERVLET_PATH, new AtWsClientListener(), null);
                
                if(!getIsAGPSMConnected()){
                    aGAndPamSparkDataSocket = wsRequestConnect(CommandServerDetails.wssProtocol() + serverData.hostname(),
                                serverData.wssPort(), AgProps.AG_SPARK_SOCKET, new PAMAGSparkSocketListener(), null);
                }

                if (getIsWSRequestOpen() && getIsAGPSMConnected()) {
                    CommandServerDetails.setActiveServerDetails(serverData);
                    if(isFirstTime){
                        isFirstTime = false;
                        Thread recFileMovementThread = new Thread(AtSocketClient::RecFileMovementOnStartup);
                        recFileMovementThread.start();
                    }
                    return;
                }
            }
            // Reached when every host failed. wsRequest and the data socket are left holding
            // whatever the last attempts produced.
            LOGGER.debug("Throwing ConnectException - wsRequest - "+ getIsWSRequestOpen() + " || AG_PSM_Socket - " + getIsAGPSMConnected());
            throw new ConnectException("Unable to establish a socket connection to remote.");
    }

    private static WebSocketRequest wsRequestConnect(String wssUrl, int port,
                                                     String servletPath, HttpRequestEventListener listener, String uri) {
        try {
            final WebSocketRequest requestObject = buildWebSocketRequest(wssUrl, port, servletPath, listener, uri);
            setSecurityHeaders(requestObject);
            //setting queue limit for response chunks

            requestObject.setResponseChunkQueueLimit(AgProps.SOCKET_INNCOMMING_QUEUE_LIMIT);
            //specifying heartbeat interval
            requestObject.setHeartBeatInterval(300002);
            requestObject.setPingInterval(20);

            requestObject.connect();
            Thread.sleep(AgProps.SOCKET_CONNECT_WAIT_DUR);
            return requestObject;
        } catch (Exception exception) {
            LOGGER.exception(exception);
            return null;
        }
    }

    /**
     * Adds the extra headers from AgAuthProvider; a null map adds nothing. If one header fails,
     * that failure is logged and the remaining headers are still added.
     */
    private static void setSecurityHeaders(final WebSocketRequest requestObject) {
        final HashMap<String, String> additionalSecurityHeaders = AgAuthProvider.getInstance().getAdditionalSecurityHeaders();
        if (null != additionalSecurityHeaders) {
            additionalSecurityHeaders.forEach((head, value) -> {
                try {
                    requestObject.addHeader(head, value);
                } catch (IOException ioException) {
                    LOGGER.exception(ioException);
                }
            });
        }
    }
    private static WebSocketRequest buildWebSocketRequest(String wssUrl, int port, String servletPath,
                                                          HttpRequestEventListener listener, String uri) throws Exception {
        final WebSocketRequest wsRequest = new WebSocketRequest(wssUrl, port, listener);
        wsRequest.addHeader("appgateway-secret", AgAuthProvider.getInstance().getAuthToken());
        wsRequest.addHeader("agcomponentversion", String.valueOf(AgServerVersioning.getVersion()));
        wsRequest.addHeader("agimplproductversion", String.valueOf(AgServerVersioning.getImplVersion()));
        wsRequest.addHeader("agcomponentname", AgServerVersioning.getName());
        wsRequest.addHeader("agimplproductname", AgServerVersioning.getProductName());
        if (uri != null && !uri.isEmpty()) {
            servletPath = servletPath+"?"+uri;
        }
        wsRequest.setRequestURI(servletPath);
        return wsRequest;
    }

    @Override
    public void disConnect() {
        try {
            if(wsRequest!=null && !wsRequest.isClosed()) {
                wsRequest.close();
            }
            if(aGAndPamSparkDataSocket!=null && !aGAndPamSparkDataSocket.isClosed()) {
                aGAndPamSparkDataSocket.close();
            }
        } catch (Exception exception) {
            LOGGER.exception(exception);
        }
    }

    @Override
    public boolean isConnected() {
        return isWSRequestOpen();
    }
    private boolean isWSRequestOpen(){
        return Objects.nonNull(wsRequest) && !wsRequest.isClosed() && wsRequest.isConnectionOpen();
    }

    @Override
    public boolean isWSUpgraded() {
        // A null control socket counts as not upgraded.
        return Objects.nonNull(wsRequest) && wsRequest.isWSUpgraded();
    }

    @Override
    public boolean isAGPSMConnected(){
        return Objects.nonNull(aGAndPamSparkDataSocket) && !aGAndPamSparkDataSocket.isClosed()
                && aGAndPamSparkDataSocket.isConnectionOpen();
    }
    public static boolean isPAMAGWSUpgrade(){
        // Static check of whether the data socket has completed its WebSocket upgrade; a null
        // socket gives false.
        return aGAndPamSparkDataSocket != null && aGAndPamSparkDataSocket.isWSUpgraded();
    }
    @Override
    public void sendMessage(SocketTransportObject message) {
        try {
            wsRequest.write(Base64.getEncoder().encodeToString(message.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (IOException | NIOException exception) {
            throw new AppGatewayRuntimeException(exception);
        }
    }

    @Override
    public void sendNormalMessage(final String socketMessage) {
        //AtSocketClient doesn't need this.
    }

    @Override
    public void sendMessage(String message) {
        try {
            wsRequest.write(message);
        } catch (IOException | NIOException exception) {
            throw new AppGatewayRuntimeException(exception);
        }
    }

    @Override
    public void sendMessage(byte[] message) {
        try {
            wsRequest.write(message);
        } catch (Exception exception) {
            LOGGER.exception(exception);
        }
    }

    @Override
    public boolean isClosed() {
        return wsRequest.isClosed();
    }

    /**
     * Declares Exception, but createNettyClientConnection catches everything. Failures show up
     * only in the log and in the removal of the session's channels.
     */
    public static void newRemoteConnection(String sessionId, String params) throws Exception {
        createNettyClientConnection(sessionId, params);
    }
    
    /**
     * Uses the server details' host name, which may be a comma-separated list. Any existing data
     * socket is closed before each attempt, even if it is open, so calling this method always
     * drops the current data socket. It stops at the first host that comes up open, then falls
     * back to secondary hosts. If all of them fail, nothing is thrown and the field holds the last
     * result.
     */
    public static void establishAGSparkSocket() {
        LOGGER.log(Level.INFO, "[AtSocketClient]: Establishing AGSpark socket");
        final ServerDetails primaryServer = CommandServerDetails.getRemoteServerDetails();
        final String primaryHostNames = primaryServer.hostname();
        final List<String> hostNames = getPrimaryHostNamesAsList(primaryHostNames);
        
        for (String hostName : hostNames) {
            try {
                if (aGAndPamSparkDataSocket != null) {
                    aGAndPamSparkDataSocket.close();
                }
                aGAndPamSparkDataSocket = wsRequestConnect(CommandServerDetails.wssProtocol() + hostName,
                                primaryServer.wssPort(), AgProps.AG_SPARK_SOCKET, new PAMAGSparkSocketListener(), null);
                if (getIsAGPSMConnected()) {
                    return;
                }
            } catch (Exception e) {
                LOGGER.exception(e);
            }
        }

        for (final ServerDetails serverData : CommandServerDetails.getSecondaryHosts()) {
            try {
                if (aGAndPamSparkDataSocket != null) {
                    aGAndPamSparkDataSocket.close();
                }
                aGAndPamSparkDataSocket = wsRequestConnect(CommandServerDetails.wssProtocol() + serverData.hostname(),
                                serverData.wssPort(), AgProps.AG_SPARK_SOCKET, new PAMAGSparkSocketListener(), null);
                if (getIsAGPSMConnected()) {
                    return;
                }
            } catch (Exception e) {
                LOGGER.exception(e);
            }
        }


    }


    /**
     * A single SSL context serves both channels. The session channel must connect before the Spark
     * channel is tried. It is registered first so that, if the Spark step fails,
     * removeAllChannelsForSession also cleans it up. The two latches are only handed to the
     * listeners and are not awaited here.
     */
    private static void createNettyClientConnection(final String sessionId, String params) {
        try {
            
            SslContext sslCtx = createNettySSLContext();
            
            final CountDownLatch sessionLatch = new CountDownLatch(1);
            final SessionNettyClientListener sessionListener = new SessionNettyClientListener(null, sessionId, sessionLatch);
            final CountDownLatch sparkLatch = new CountDownLatch(1);
            final SparkNettyClientListener sparkListener = new SparkNettyClientListener(null, sessionId, sparkLatch);
            Channel sessionChannel = createSessionSocketConnection(sessionId, sessionListener, sslCtx);
            // The session channel is rejected when it is null or neither open nor active.
            if (sessionChannel == null || (!sessionChannel.isOpen() && !sessionChannel.isActive())) {
                throw new Exception("Socket connection cannot be initiated for session id: " + sessionId);
            }

            SocketListenerManager.getInstance().addSessionChannel(sessionId, sessionChannel);
            // No null check is needed, because connectWebSocketWithListener either returns a
            // connected channel or throws, and a throw lands in the catch below.
            Channel sparkChannel = createSparkSocketConnection(params, sparkListener, sslCtx);
            SocketListenerManager.getInstance().addSparkChannel(sessionId, sparkChannel);
            
            LOGGER.log(Level.INFO, "Successfully created and paired channels for session: " + sessionId);
            
        } catch (Exception e) {
            LOGGER.exception(e);
            SocketListenerManager.getInstance().removeAllChannelsForSession(sessionId);
        }
    }
    
    /**
     * When the port has not yet been fetched, it asks PAMHTTPSConnector and then requires
     * nettyPort to be set, otherwise it throws. The URL takes the form protocol + host + ":" +
     * nettyPort + "/SessionSocket?sessionId=" + id, so host h, port 9000 and id s1 give
     * "h:9000/SessionSocket?sessionId=s1" after the protocol. Connection exceptions are logged and
     * the next host is tried.
     */
    private static Channel createSessionSocketConnection(String sessionId, SessionNettyClientListener sessionListener, SslContext sslCtx) throws Exception {
        if (!PAMHTTPSConnector.isNettyPortFetched) {
            PAMHTTPSConnector.getNettyServerPort();
            if (nettyPort == null) {
                LOGGER.log(Level.SEVERE, "Netty port is not initialized yet.");
                throw new Exception("Netty port is not initialized yet.");
            }
            
        }
        final ServerDetails primaryServer = CommandServerDetails.getRemoteServerDetails();
        final String primaryHostNames = primaryServer.hostname();
        final List<String> hostNames = getPrimaryHostNamesAsList(primaryHostNames);
        CountDownLatch handshakeLatch = new CountDownLatch(1);

        Channel sessionChannel = null;
        for (String hostName : hostNames) {
            try {
                sessionChannel = connectWebSocketWithListener(CommandServerDetails.wssProtocol() + hostName + ":" + nettyPort + "/SessionSocket?sessionId=" + sessionId, sslCtx, SHARED_EVENT_LOOP_GROUP, sessionListener);
            } catch (Exception e) {
                LOGGER.exception(e);
            }
            // A channel that is either open or active ends the primary search.
            if ((sessionChannel != null && (sessionChannel.isOpen() || sessionChannel.isActive()))) {
                break;
            }
        }
        // Secondary hosts are tried only when no primary host produced a usable channel, and they
        // are reached on the same nettyPort. The result may still be null or closed, so the caller
        // must check it.
        if ((sessionChannel == null) || (!sessionChannel.isOpen() && !sessionChannel.isActive())) {
            for (final ServerDetails serverData : CommandServerDetails.getSecondaryHosts()) {
                int port = serverData.wssPort();
                try {
                    sessionChannel = connectWebSocketWithListener(CommandServerDetails.wssProtocol() + serverData.hostname() + ":" + nettyPort + "/SessionSocket?sessionId=" + sessionId, sslCtx, SHARED_EVENT_LOOP_GROUP, sessionListener);
                } catch (Exception e) {
                    LOGGER.exception(e);
                }
                if ((sessionChannel != null && (sessionChannel.isOpen() || sessionChannel.isActive()))) {
                    break;
                }
            }
        }
        return sessionChannel;    
    }

    private static Channel createSparkSocketConnection(String params, SparkNettyClientListener sparkListener, SslContext sslCtx) throws Exception {
        // Connects to the Spark server's host and WSS port, with params appended after "/". For
        // example, params "ws?x=1" gives host:port/ws?x=1.
        final ServerDetails sparkServer = CommandServerDetails.getSparkServerDetails();
        final int sparkPort = sparkServer.wssPort();
        return connectWebSocketWithListener(CommandServerDetails.wssProtocol() + sparkServer.hostname() + ":" + sparkPort + "/" + params, sslCtx, SHARED_EVENT_LOOP_GROUP, sparkListener);
    }
    
    /**
     * Builds a new SSL context and listener and replaces only the session channel; the Spark
     * channel for the session is left as it is. Failures are logged and not rethrown.
     */
    public static void reconnectSessionSocket(String sessionId) {
        try {
            SslContext sslCtx = createNettySSLContext();
            final CountDownLatch sessionLatch = new CountDownLatch(1);
            final SessionNettyClientListener sessionListener = new SessionNettyClientListener(null, sessionId, sessionLatch);
            Channel sessionChannel = createSessionSocketConnection(sessionId, sessionListener, sslCtx);
            SocketListenerManager.getInstance().addSessionChannel(sessionId, sessionChannel);
        } catch (Exception e) {
            LOGGER.exception(e);
        }
    }
    
    public static void closeConnection(String sessionId) {
       // Delegates teardown of both of the session's channels to SocketListenerManager.
       SocketListenerManager.getInstance().removeAllChannelsForSession(sessionId);
       
    }
    
    private static Channel connectWebSocketWithListener(String url, SslContext sslCtx, EventLoopGroup group, SimpleChannelInboundHandler<Object> listener) throws Exception {
        // Only session connections get the auth and version headers, each value URL-encoded as
        // UTF-8. The handshaker and a fresh latch are handed to the listener, which must count the
        // latch down. The await has no timeout, so this method returns only after the listener
        // releases it. Every URL built in this class contains an explicit port; without one,
        // getPort would return -1.
        URI uri = new URI(url);
        String host = uri.getHost();
        int port = uri.getPort();
        DefaultHttpHeaders headers = new DefaultHttpHeaders();
        if (listener instanceof SessionNettyClientListener) {
            headers.add("appgateway-secret", URLEncoder.encode(AgAuthProvider.getInstance().getAuthToken(), "UTF-8"));
            headers.add("agcomponentversion", URLEncoder.encode(String.valueOf(AgServerVersioning.getVersion()), "UTF-8"));
            headers.add("agimplproductversion", URLEncoder.encode(String.valueOf(AgServerVersioning.getImplVersion()), "UTF-8"));
            headers.add("agcomponentname", URLEncoder.encode(AgServerVersioning.getName(), "UTF-8"));
            headers.add("agimplproductname", URLEncoder.encode(AgServerVersioning.getProductName(), "UTF-8"));
            final HashMap<String, String> additionalSecurityHeaders = AgAuthProvider.getInstance().getAdditionalSecurityHeaders();
            if (null != additionalSecurityHeaders) {
                additionalSecurityHeaders.forEach((head, value) -> {
                    try {
                        headers.add(head, URLEncoder.encode(value, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                });
            }
        }
        CountDownLatch handshakeLatch = new CountDownLatch(1);
        // Uses WebSocket version 13 with no subprotocol and extensions allowed. The maximum frame
        // size is 5,242,880 bytes, which is 5 × 1024 × 1024, the same limit used by both
        // aggregators below.
        WebSocketClientHandshaker handshaker = WebSocketClientHandshakerFactory.newHandshaker(
            uri, WebSocketVersion.V13, null, true, headers, 5242880);
        if (listener instanceof SessionNettyClientListener) {
            ((SessionNettyClientListener) listener).setHandshaker(handshaker);
            ((SessionNettyClientListener) listener).setHandshakeLatch(handshakeLatch);
        } else if (listener instanceof SparkNettyClientListener) {
            ((SparkNettyClientListener) listener).setHandshaker(handshaker);
            ((SparkNettyClientListener) listener).setHandshakeLatch(handshakeLatch);
        }

        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(group)
            .channel(NioSocketChannel.class)
            .handler(new ChannelInitializer<Channel>() {
                @Override
                protected void initChannel(Channel ch) {
                    ChannelPipeline p = ch.pipeline();
                    // The TLS handler goes first so that every later handler sees plaintext. It is
                    // given the host and port parsed from the URL.
                    p.addLast(new ChannelHandler[]{sslCtx.newHandler(ch.alloc(), host, port)});
                    // The HTTP codec and aggregator carry the upgrade response. Compression and
                    // the frame aggregator then join fragmented frames before they reach the
                    // listener, which sits last in the pipeline.
                    p.addLast(new HttpClientCodec(),
                              new HttpObjectAggregator(5242880),
                              WebSocketClientCompressionHandler.INSTANCE,
                              new WebSocketFrameAggregator(5242880),
                              listener);
                }
            });

        // sync waits for the TCP connection and rethrows a connection failure. That is why a
        // returned channel is always connected.
        Channel channel = bootstrap.connect(host, port).sync().channel();
        // Sends the upgrade request on the new channel. The listener then completes the handshake
        // with the same handshaker.
        handshaker.handshake(channel);
        handshakeLatch.await();

        return channel;
    }
    
    /**
     * Reads ../conf/spark.keystore on every call. Session connections therefore need
     * startSparkGateway to have created that file first, or a FileNotFoundException ends the
     * attempt.
     */
    private static SslContext createNettySSLContext() throws Exception {
        final String validDomains = Helpers.Strings.build(CommandServerDetails.getAllHostNames(), ",");
        final boolean allowAllDomains = AgProps.SSL_ALLOW_ALL_DOMAINS || AgProps.ALLOW_ALL_HOSTS;
        final ArrayList<String> sslVersionIgnoreList = getSSLIgnoreList(AgProps.SSL_VERSION_IGNORE_LIST);
        final ArrayList<String> sslDomainIgnoreList = getSSLIgnoreList(AgProps.SSL_VERSION_IGNORE_DOMAIN_LIST);

        final TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null key store selects the JVM's default set of certificate
        // authorities.
        defaultTrustManagerFactory.init((KeyStore) null);
        final X509TrustManager defaultTrustManager = (X509TrustManager) Arrays.stream(defaultTrustManagerFactory.getTrustManagers())
                .filter(tm -> tm instanceof X509TrustManager)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No X509TrustManager available"));
        // The local web gateway serves the self-signed key store made by createKeyStoreIfNotExists.
        final KeyStore gatewayKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream("../conf/spark.keystore")) {
            gatewayKeyStore.load(in, "changeit".toCharArray());
        }
        final TrustManagerFactory gatewayTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        gatewayTrustManagerFactory.init(gatewayKeyStore);
        // The gateway key store, holding its self-signed certificate, gives a second manager to
        // fall back on.
        final X509TrustManager gatewayTrustManager = (X509TrustManager) gatewayTrustManagerFactory.getTrustManagers()[0];

        X509TrustManager customTrustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (allowAllDomains) {
                    return;
                }
                try {
                    defaultTrustManager.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    gatewayTrustManager.checkServerTrusted(chain, authType);
                }
                if (chain != null && chain.length > 0) {
                    X509Certificate serverCert = chain[0];
                    String certSubject = serverCert.getSubjectDN().getName();
                    String certHostname = extractHostnameFromCert(certSubject);
                    if (validDomains != null && !validDomains.isEmpty()) {
                        List<String> validDomainsList = Arrays.asList(validDomains.split(","));
                        boolean isValidDomain = validDomainsList.stream()
                                .anyMatch(domain -> domain.trim().equalsIgnoreCase(certHostname));
                        if (!isValidDomain) {
                            throw new CertificateException("Server certificate hostname not in valid domains list");
                        }
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Returns no accepted issuers, which leaves the choice of client certificate to
                // the handshake.
                return new X509Certificate[0];
            }

            // Splits the subject on commas and returns the value of the first CN= part. "CN=gw1,
            // OU=x" gives "gw1", and a subject without a CN gives an empty string.
            private String extractHostnameFromCert(String subject) {
                String[] parts = subject.split(",");
                for (String part : parts) {
                    part = part.trim();
                    if (part.startsWith("CN=")) {
                        return part.substring(3);
                    }
                }
                return "";
            }
        };

        SslContextBuilder sslContextBuilder = SslContextBuilder.forClient();

        // With allowAllDomains set, Netty's InsecureTrustManagerFactory accepts every server
        // chain. For that reason the custom manager's own allow-all branch is never reached
        // through this context.
        if (allowAllDomains) {
            sslContextBuilder.trustManager(InsecureTrustManagerFactory.INSTANCE);
        } else {
            sslContextBuilder.trustManager(customTrustManager);
        }

        // TLSv1.2 and TLSv1.3 are the candidates, and any listed in the ignore list are dropped.
        // Ignoring "TLSv1.2" leaves only TLSv1.3. If both are ignored the result is empty, and the
        // builder keeps its default protocols, as it does when the ignore list is empty.
        if (!sslVersionIgnoreList.isEmpty()) {
            List<String> supportedProtocols = Arrays.asList("TLSv1.2", "TLSv1.3");
            List<String> enabledProtocols = supportedProtocols.stream()
                    .filter(protocol -> !sslVersionIgnoreList.contains(protocol))
                    .collect(Collectors.toList());
            if (!enabledProtocols.isEmpty()) {
                sslContextBuilder.protocols(enabledProtocols.toArray(new String[0]));
            }
        }

        // A null cipher list with SupportedCipherSuiteFilter means Netty's default cipher suites,
        // narrowed to those the SSL engine supports.
        sslContextBuilder.ciphers(null, SupportedCipherSuiteFilter.INSTANCE);

        return sslContextBuilder.build();
    }
}
