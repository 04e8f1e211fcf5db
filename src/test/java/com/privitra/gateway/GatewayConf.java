package com.privitra.gateway;

/**
 * Makes a test's gateway.conf the current configuration: Config.getInstance(file) keeps the
 * first one it loaded in the JVM.
 */
public final class GatewayConf {
	private GatewayConf() {
	}

	public static Config load(String file) {
		return Config.getInstance(Config.getConfig(file));
	}
}
