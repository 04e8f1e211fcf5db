/*
 * Describes one server endpoint by hostname, HTTP port, WebSocket port and WebSocket hostname,
 * plus a list of secondary ServerDetails attached to it. Ports arrive as strings and are parsed
 * once in the constructor, and hostname is the only field that can change afterwards.
 */
package com.calvodex.appgateway.server.resources.dto;

import java.util.ArrayList;

public class ServerDetails {

    private String hostname;
    private final int httpPort;
    private final int wssPort;
    private final String wssHostname;
    private final ArrayList<ServerDetails> secondaryServers;

    /**
     * The WebSocket port comes before the HTTP port in the arguments; Integer.parseInt throws
     * NumberFormatException for text such as "" or "443x", and then no object is built.
     */
    public ServerDetails(final String hostname, final String wssPort, final String httpPort, final String wssHostname) {
        this.hostname = hostname;
        this.wssPort = Integer.parseInt(wssPort);
        this.httpPort = Integer.parseInt(httpPort);
        this.wssHostname = wssHostname;
        this.secondaryServers = new ArrayList<>();
    }

    public int getHttpPort() {
        return this.httpPort;
    }

    /**
     * Returns the live list, so callers adding to it change this object.
     */
    public ArrayList<ServerDetails> getSecondaryServerDetails() {
        return this.secondaryServers;
    }

    /**
     * Returns this so calls chain, as in
     * primary.addSecondaryServerDetail(a).addSecondaryServerDetail(b).
     */
    public ServerDetails addSecondaryServerDetail(final ServerDetails detail) {
        this.secondaryServers.add(detail);
        return this;
    }

    public void setHostName(String hostName) {
        this.hostname = hostName;
    }

    public String hostname() {
        return this.hostname;
    }

    public int httpPort() {
        return this.httpPort;
    }

    public int wssPort() {
        return this.wssPort;
    }

    public String wssHostname() {
        return wssHostname;
    }
}
