/*
 * Stand-in for the maker's NIO WebSocket client (com.adventnet.wms.nioclient, not served by any
 * registry), written over the served netty 4.1. Only the members the gateway calls.
 * Builds the client TLS context: the JVM's trust store (or trust in all when all domains are
 * allowed), only the valid domains as peers, and TLS versions left out for the listed domains.
 */
package com.adventnet.wms.nioclient;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

public class SSLManager {

    private static final List<String> PROTOCOLS = Arrays.asList("TLSv1.2", "TLSv1.3");
    private static final List<String> validDomains = new ArrayList<>();
    private static final List<String> versionIgnoreList = new ArrayList<>();
    private static final List<String> versionIgnoreDomains = new ArrayList<>();
    private static volatile boolean allowAllDomains;
    private static volatile SslContext defaultContext;
    private static volatile SslContext reducedContext;

    public static void setValidDomains(String domains) {
        validDomains.clear();
        Arrays.stream(domains.split(",")).map(String::trim).filter(d -> !d.isEmpty()).forEach(validDomains::add);
    }

    public static void setAllowAllDomains(boolean allowAll) {
        allowAllDomains = allowAll;
    }

    public static void addSSLVersionIgnoreList(ArrayList<String> versions) {
        versionIgnoreList.addAll(versions);
    }

    public static void addToIgnoreSSLVerDomainList(ArrayList<String> domains) {
        versionIgnoreDomains.addAll(domains);
    }

    public static void initializeClientManager() throws SSLException {
        defaultContext = build(PROTOCOLS);
        reducedContext = build(PROTOCOLS.stream().filter(p -> !versionIgnoreList.contains(p)).collect(Collectors.toList()));
    }

    private static SslContext build(List<String> protocols) throws SSLException {
        SslContextBuilder builder = SslContextBuilder.forClient().protocols(protocols);
        if (allowAllDomains) {
            builder.trustManager(InsecureTrustManagerFactory.INSTANCE);
        }
        return builder.build();
    }

    /**
     * The context for a peer; refuses a host that is not a valid domain unless all are allowed.
     */
    public static SslContext getClientContext(String host) throws SSLException {
        if (defaultContext == null) {
            initializeClientManager();
        }
        if (!allowAllDomains && !validDomains.isEmpty() && validDomains.stream().noneMatch(host::equalsIgnoreCase)) {
            throw new SSLException("Host " + host + " is not a valid domain");
        }
        return versionIgnoreDomains.contains(host) ? reducedContext : defaultContext;
    }
}
