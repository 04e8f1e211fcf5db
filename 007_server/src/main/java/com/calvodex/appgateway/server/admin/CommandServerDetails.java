/*
 * Keeps server endpoint details as process-wide static state: the remote primary server with its
 * numbered secondary servers, read from configuration properties when the class loads; an active
 * server that callers choose; and a local gateway entry built on first request. The static block
 * rethrows any load failure, so a missing primary hostname or primary port makes the class
 * unusable. getActiveHttpURL and the private active getters read activeServerDetail, so
 * setActiveServerDetails must be called before them.
 */
package com.calvodex.appgateway.server.admin;

import com.calvodex.appgateway.server.resources.ConfigurationProperties;
import com.calvodex.appgateway.server.resources.dto.ServerDetails;
import com.calvodex.appgateway.shared.exceptions.AppGatewayInitException;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.Helpers;
import com.calvodex.appgateway.shared.utils.Validators;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

public class CommandServerDetails {
	
	private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(CommandServerDetails.class.getName());
	/**
	 * Stays null until setActiveServerDetails is called.
	 */
	private static ServerDetails activeServerDetail = null;
	private static ServerDetails remoteServerDetail = null;
	private static ServerDetails sparkServerDetail = null;
	private static String serverUniqueId = null;

	/**
	 * the remote server details are loaded from the configuration properties
	 */
	static {
		try {
			initializeRemoteServerDetailsFromProps();
		}
		catch (Exception exception) {
			// An exception thrown from a static initializer surfaces as
			// ExceptionInInitializerError, and later uses of the class then fail.
			throw new RuntimeException(exception);
		}
	}


	public static void setActiveServerDetails(ServerDetails remoteServerDetail) {
		activeServerDetail = remoteServerDetail;
	}

	public static ArrayList<String> getAllHostNames() {
		return getAllHostNames(remoteServerDetail);
	}

	/**
	 * The null check re-runs loading only if the static block left this unset.
	 */
	public static ServerDetails getRemoteServerDetails() throws NullPointerException {
		if (Objects.isNull(remoteServerDetail)) {
			initializeRemoteServerDetailsFromProps();
		}
		return remoteServerDetail;
	}

	private static void initializeRemoteServerDetailsFromProps() {
		try {
			// The primary hostname and both primary ports are required: a missing one throws
			// NullPointerException, which the catch below rethrows as AppGatewayInitException. The
			// load-balancer WSS host is optional.
			String hostname = (String) Optional.ofNullable(ConfigurationProperties.get("remote.server.primary.hostname"))
					.orElseThrow(NullPointerException::new);
			String wssPort = Optional.ofNullable(ConfigurationProperties.getString("remote.server.primary.port.wss"))
					.orElseThrow(NullPointerException::new);
			String httpPort = Optional.ofNullable(ConfigurationProperties.getString("remote.server.primary.port.http"))
					.orElseThrow(NullPointerException::new);

			String loadBalancerWssHost = (String) Optional.ofNullable(ConfigurationProperties.get("remote.server.primary.hostname.wss")).orElse("");
			remoteServerDetail = new ServerDetails(hostname, wssPort, httpPort, loadBalancerWssHost);
			String secondaryHostname = ConfigurationProperties.getString("remote.server.secondary.hostname.1");
			int iter = 1;
			// Secondaries are numbered from 1 and read until the first index with no non-empty
			// hostname. For example, if hostname.1 and hostname.2 are set and hostname.3 is
			// absent, two secondaries are added; if hostname.2 is absent, hostname.3 is never
			// read. Secondary ports are optional.
			while (Validators.isNonEmptyString.test(secondaryHostname)) {

				wssPort = Optional.ofNullable(ConfigurationProperties.getString("remote.server.secondary.port.wss." + iter)).orElse("");
				httpPort = Optional.ofNullable(ConfigurationProperties.getString("remote.server.secondary.port.http." + iter)).orElse("");

				loadBalancerWssHost = Optional.ofNullable(ConfigurationProperties.getString("remote.server.secondary.hostname.wss." + iter)).orElse("");
				remoteServerDetail.addSecondaryServerDetail(new ServerDetails(secondaryHostname, wssPort, httpPort, loadBalancerWssHost));
				iter++;
				// iter has already been incremented, so this reads the next index.
				secondaryHostname = ConfigurationProperties.getString(Helpers.Strings.append("remote.server.secondary.hostname.", iter));
			}
		}
		catch (Exception exception) {
			LOGGER.info("Unable to load remote / master details. Target not configured.");
			LOGGER.exception(exception);
			throw new AppGatewayInitException(exception);
		}
	}

	public static ArrayList<ServerDetails> getSecondaryHosts() {
		return remoteServerDetail.getSecondaryServerDetails();
	}

	/**
	 * Walks depth first, primary before its secondaries; a primary A with secondaries B and C
	 * gives [A, B, C].
	 */
	public static ArrayList<String> getAllHostNames(ServerDetails serverDetail) {
		ArrayList<String> hostNames = new ArrayList<>();
		hostNames.add(serverDetail.hostname());
		for (ServerDetails secondaryDetail: serverDetail.getSecondaryServerDetails()) {
			hostNames.addAll(getAllHostNames(secondaryDetail));
		}
		return hostNames;
	}

	public static String getActiveHttpURL() {
		return Helpers.Strings.append(httpProtocol(), getActiveHostName(), ":", getActiveHttpPort(), "/", AgProps.HTTP_SERVLET_PATH);
	}

	private static String getActiveHostName() {
		return activeServerDetail.hostname();
	}

	private static int getActiveWssPort() {
		return activeServerDetail.wssPort();
	}

	private static int getActiveHttpPort() {
		return activeServerDetail.httpPort();
	}

	public static String wssProtocol() {
		return AgProps.USE_SSL_WSS_MODE ? "wss://" : "ws://";
	}

	public static String httpProtocol() {
		return AgProps.USE_SSL_HTTP_MODE ? "https://" : "http://";
	}


	private static void initializeSparkGatewayServerDetails(){

		try {
			// Uses the local machine's name and the "port" value from a path relative to the
			// working directory, passed as both WSS and HTTP port.
			String hostname = InetAddress.getLocalHost().getHostName();
			Properties props = new Properties();
			props.load(new FileInputStream("../conf/gateway.conf"));
			String port = props.getProperty("port");
			String loadBalancerWssHost = (String) Optional.ofNullable(ConfigurationProperties.get("remote.server.primary.hostname.wss")).orElse("");

			sparkServerDetail = new ServerDetails(hostname, port, port, loadBalancerWssHost);

		}catch(Exception e){
			// Failures are only logged, so sparkServerDetail stays null and getSparkServerDetails
			// tries again on its next call.
			LOGGER.info("[CommandServerDetails]: Failed to initialize sparkGateway server details");
			LOGGER.exception(e);
		}
	}

	public static ServerDetails getSparkServerDetails() {
		if (Objects.isNull(sparkServerDetail))
			initializeSparkGatewayServerDetails();
		return sparkServerDetail;
	}

}
