package com.calvodex.appgateway.server.admin;

import com.calvodex.appgateway.server.resources.ApplicationProperty;
import com.calvodex.appgateway.server.resources.ConfigurationProperties;
import com.calvodex.appgateway.shared.utils.SystemUtil;
import com.calvodex.appgateway.shared.utils.Validators;
import com.calvodex.appgateway.shared.utils.inout.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * AgProps provides access to the application properties that are referred to
 * through out the application during startup and operation.
 */
public class AgProps {

    /**
     * Following JAVA_HOME_PATH will provide java home location used for starting the
     * application java driver.
     *
     */
    public static final String JAVA_HOME_PATH;

    /**
     * AG_SERVER_MONITOR_TIMEOUT provides the timeout frequency for monitoring the AG
     * Utility service and other threads to runs at frequent intervals to perform desired
     * action.
     */
    public static final int AG_SERVER_MONITOR_TIMEOUT;

    /**
     * SSL and socket feature specific parameters
     */

    /**
     * SOCKET_LISTENERS_COUNT provides the number of TCP socket listener to be used by the
     * socket accepter to listen for new connections from server to connect to it.
     */
    public static final int SOCKET_LISTENERS_COUNT;

    /**
     * SOCKET_EVENT_DISPATCHER_COUNT provides the number of dispatchers used to dispatch socket
     * event related to tcp socket communication between server and its peer.
     */
    public static final int SOCKET_EVENT_DISPATCHER_COUNT;

    /**
     * SOCKET_EVENT_PROCESSOR_COUNT provides the number of processor used to process socket event
     * related to tcp socket communication between server and its peer.
     */
    public static final int SOCKET_EVENT_PROCESSOR_COUNT;

    /**
     * SOCKET_TRANSPORT_WRITER_COUNT provides writers used to write on the socket in
     * for transmitting the message to its peer side. This is used in the transport layer
     * of the socket communication.
     */
    public static final int SOCKET_TRANSPORT_WRITER_COUNT;

    /**
     * SOCKET_TRANSPORT_READER_COUNT provides reader used to read on the socket in
     * for reading the message from its peer side. This is used in the transport layer
     * of the socket communication.
     */
    public static final int SOCKET_TRANSPORT_READER_COUNT;

    /**
     * HTTP_TRANSPORT_MAX_TIMEOUT provides maximum time out over which the sent bytes will be
     * timed out, during which the data can be sent to / received from the peer over the same
     * channel to complete a request.
     */
    public static final int HTTP_TRANSPORT_MAX_TIMEOUT;

    /**
     * USE_SSL_HTTP_MODE informs the client data transfer is expected to be over SSL.
     * Setting this property to false, disables the SSL over the HTTP data transfer.
     * Default value expected is true.
     */
    public static final boolean USE_SSL_HTTP_MODE;

    /**
     * USE_SSL_WSS_MODE informs the client data transfer is expected to be over SSL.
     * Setting this property to false, disables the SSL over the socket connection.
     * Default value expected is true.
     */
    public static final boolean USE_SSL_WSS_MODE;

    /**
     * ALLOW_ALL_HOSTS responds to the host connection request regardless of the host
     * identity, dynamic value to trust all peer
     */
    public static final boolean ALLOW_ALL_HOSTS;

    /**
     * SSL_ALLOW_ALL_DOMAINS inform AG to allow all domains to be part of sub domains
     * and wildcard domain names
     */
    public static final boolean SSL_ALLOW_ALL_DOMAINS;

    /**
     * SSL_VERSION_IGNORE_LIST can get value from AppProperties
     */
    public static final String SSL_VERSION_IGNORE_LIST;

    /**
     * SSL_VERSION_IGNORE_DOMAIN_LIST can get value from AppProperties
     */
    public static final String SSL_VERSION_IGNORE_DOMAIN_LIST;

    /**
     * USE_CACHE_ASYNC can get value from AppProperties
     */
    public static final boolean USE_CACHE_ASYNC;

    /**
     * Read in seconds with a default of 120.
     */
    private static final Integer SOCKET_CONSECUTIVE_RETRY_DELAY;



    /**
     * The following SOCKET_CONSECUTIVE_RETRY_COUNT indicates the maximum number of retries for socket reconnect.
     * The default value is 60.
     */
    public static final int SOCKET_CONSECUTIVE_RETRY_COUNT;

    /**
     * Following properties in general specifies the servlet or module path to which
     * data is provided by the client to complete the desired action
     */

    /**
     * SOCKET_SERVLET_PATH provides the servlet path over which the peer socket is
     * opened for data transmission.
     */
    public static final String SOCKET_SERVLET_PATH;

    /**
     * HTTP_SERVLET_PATH provides the servlet path over which transactions can be completed.
     */
    public static final String HTTP_SERVLET_PATH;


    /**
     * AUTH_KEY_FILE_PATH file contain the default authentication details required for AG to interact
     * with its peer. Defaults to <BASE_DIR>/conf/authed.keystore
     */
    public static final String AUTH_KEY_FILE_PATH;

    /**
     * MAIN_OPEN_KEY_PATH provides the path of the key file used for the SSL communication
     * over the framework. Defaults to <BASE_DIR>/conf/applicationgateway.key
     */
    public static final String MAIN_OPEN_KEY_PATH;

    /**
     * NUMBER of incoming messages queued to get processed by message processor
     */
    public static final int SOCKET_INNCOMMING_QUEUE_LIMIT;

    /**
     * SOCKET_INCOMMING_MESSAGE_PROCESOR number of processor to process incoming messages in parallel
     */
    public static final int SOCKET_INCOMMING_MESSAGE_PROCESOR;

    /**
     * SOCKET_IDLE_TIMEOUT provides the duration over which a socket with no activity will be marked
     * as inactive and closed from its end. The configured value is multiplied by 60000 to get milliseconds.
     */
    public static final int SOCKET_IDLE_TIMEOUT;

    /**
     * SOCKET_CONNECT_WAIT_DUR provides the duration for which the update scheduler will wait to ensure the socket is connected for data to be written
     */
    public static final Long SOCKET_CONNECT_WAIT_DUR;

    /** TASK_HTTP_THREADS provides the number of threads that can be used for the HTTP download in background. */
    public static final Integer TASK_HTTP_THREADS;

    /** TASK_CORE_THREADS provides the number of threads that can be used for system purpose. */
    public static final Integer TASK_CORE_THREADS;

    /** AG_CORE_POOL_IDLE_TIMEOUT indicates the AG Thread pool idle time out in seconds. */
    public static final Long AG_CORE_POOL_IDLE_TIMEOUT;

    /** AG_SPARK_SOCKET to describe spark socket path.*/
    public static final String AG_SPARK_SOCKET;

    public static final String SESSION_SOCKET;

    // Private property to hold the current location to which the app is installed.
    private static String appHome;


    /*
     * Loads the provided application information from the configuration and
     * application properties for accessing throughout the program span.
     * Application properties provide global application parameters that define
     * the expected behaviour of the application.
     *
     */
    static {
        // Application properties are loaded before any of the fields below read from them.
        ApplicationProperty.get();
        //load all app specific  properties

        JAVA_HOME_PATH = ConfigurationProperties.getString("jre.path", FileUtils.buildPathString(new String[]{serverHomePath(), "jre"}));

        // Default 5000 ms, or 5 seconds.
        AG_SERVER_MONITOR_TIMEOUT = ApplicationProperty.getInt("ag.module.monitor.delay.millis", 5000); // 5 sec

        SOCKET_LISTENERS_COUNT = ApplicationProperty.getInt("ag.transport.socket.port.listener", 1);
        SOCKET_EVENT_DISPATCHER_COUNT = ApplicationProperty.getInt("ag.transport.socket.event.dispatcher", 1);
        SOCKET_EVENT_PROCESSOR_COUNT = ApplicationProperty.getInt("ag.transport.socket.event.processor", 1);

        SOCKET_TRANSPORT_WRITER_COUNT = ApplicationProperty.getInt("ag.transport.socket.message.writer", 1);
        // At most 60 consecutive reconnect attempts by default.
        SOCKET_CONSECUTIVE_RETRY_COUNT = ApplicationProperty.getInt("ag.transport.socket.retry.count", 60);
        SOCKET_CONSECUTIVE_RETRY_DELAY = ApplicationProperty.getInt("ag.transport.socket.retry.delay.seconds", 120);
        SOCKET_TRANSPORT_READER_COUNT = ApplicationProperty.getInt("ag.transport.socket.message.reader", 2);
        // Configured in seconds and kept in milliseconds; the default 5 becomes 5000.
        HTTP_TRANSPORT_MAX_TIMEOUT = ApplicationProperty.getInt("ag.transport.http.timeout.seconds", 5) * 1000;

        USE_SSL_HTTP_MODE = ApplicationProperty.getBoolean("ag.transport.http.ssl.use", true);
        USE_SSL_WSS_MODE = ApplicationProperty.getBoolean("ag.transport.wss.ssl.use", true);
        // Both trust flags default to false and must be set true explicitly.
        ALLOW_ALL_HOSTS = ApplicationProperty.getBoolean("ag.transport.ssl.domains.trust.all", false);
        SSL_ALLOW_ALL_DOMAINS = ApplicationProperty.getBoolean("ag.transport.ssl.domains.allow.all", false);

        USE_CACHE_ASYNC = ApplicationProperty.getBoolean("ag.cache.cud.actions.use.async", false);

        // An empty string is the default, meaning no version or domain is listed.
        SSL_VERSION_IGNORE_LIST = ApplicationProperty.getString("ag.transport.ssl.versions.ignore", "");
        SSL_VERSION_IGNORE_DOMAIN_LIST = ApplicationProperty.getString("ag.transport.ssl.versions.domain.ignore", "");

        // These servlet paths come from configuration.properties, the file AgInstaller writes.
        SOCKET_SERVLET_PATH = ConfigurationProperties.getString("remote.transport.socket.path", "applicationgatewaysocket");
        HTTP_SERVLET_PATH = ConfigurationProperties.getString("remote.transport.http.path", "applicationgateway");

        MAIN_OPEN_KEY_PATH = ApplicationProperty.getString("ag.ed.key.path", FileUtils.buildPathString(new String[]{serverHomePath(), "conf", "applicationgateway.key"}));

        // Read from ag.transport.socket.incommingqueue.size with default 10000.
        SOCKET_INNCOMMING_QUEUE_LIMIT = ApplicationProperty.getInt("ag.transport.socket.incommingqueue.size", 10000);
        // Read from its own key with default 5, separate from the queue limit.
        SOCKET_INCOMMING_MESSAGE_PROCESOR = ApplicationProperty.getInt("ag.transport.socket.incommingmessage.processor", 5);
        // Scaled by 60000, so the default 60 becomes 3600000 ms.
        SOCKET_IDLE_TIMEOUT = ApplicationProperty.getInt("ag.transport.socket.idle.timeout.seconds", 60).intValue() * 60000;
        // Kept in milliseconds; default 1000 ms.
        SOCKET_CONNECT_WAIT_DUR = ApplicationProperty.getLong("ag.transport.socket.connect.waittime.millisec", 1000l);

        AUTH_KEY_FILE_PATH = ApplicationProperty.getString("ag.default.auth.keystore.path", FileUtils.buildPathString(new String[]{serverHomePath(), "conf", "authed.keystore"}));

        TASK_HTTP_THREADS = ApplicationProperty.getInt("ag.task.parallel.http.count", 20);
        // Defaults to ten threads per available processor, so 8 processors give 80.
        TASK_CORE_THREADS = ApplicationProperty.getInt("ag.task.parallel.exec.count", SystemUtil.getAvailableProcessors()*10);
        // Default 120 seconds.
        AG_CORE_POOL_IDLE_TIMEOUT = ApplicationProperty.getLong("ag.task.threads.idle.seconds", 2 * 60L);

        AG_SPARK_SOCKET = ApplicationProperty.getString("remote.transport.spark.socket.path", "AGSpark");
        SESSION_SOCKET  = "SessionSocket";
       
    }

    /**
     * Initializes the AG Prop object required for the runtime properties.
     */
    static void init() {
        ConfigurationProperties.get();
        ApplicationProperty.get();
        // Limits exception traces in logs to 3 lines.
        System.setProperty("ag.logger.exception.trace.lines", "3");
        // Published as a system property so code reading app.home through System finds the same
        // value.
        System.setProperty("app.home", AgProps.serverHomePath());
    }

    /**
     * Provides home location that refers application specific configurations
     * and logs. The location is used as base to construct path to various
     * supportive file and configurations required.
     *
     * @return absolute address to base location of application deployment
     */
    public static String serverHomePath() {
        // The result is cached after the first successful lookup.
        if (Validators.isNonEmptyString.test(appHome)) {
            return appHome;
        }
        try {
            // Lookup order is configuration properties, then application properties, then the
            // parent of the working directory.
            String path = ConfigurationProperties.getString("app.home", null);
            if (Validators.isEmptyString.test(path)) {
                path = ApplicationProperty.getString("app.home", null);
                if (Validators.isEmptyString.test(path)) {
                    path = new File(".").getCanonicalFile().getParent();
                    // The derived path is stored back in both property sets so later reads agree.
                    ApplicationProperty.set("app.home", path);
                }
                ConfigurationProperties.set("app.home", path);
            }
            appHome = path;
        } catch (IOException e) {
            // Failure to resolve the working directory is rethrown unchecked, so it can fail class
            // loading when hit from a static block.
            throw new RuntimeException(e);
        }
        return appHome;
    }
}
