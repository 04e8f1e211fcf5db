/*
 * Stand-in for com.trilead.ssh2.ConnectionInfo of the vendor's trilead-ssh2 build, for its vendor field serverInfo: the
 * server's identification line ("SSH-2.0-..."), as the stubs/ Connection reads it (null when it could not be read).
 */
package com.trilead.ssh2;

public class ConnectionInfo {
    public String serverInfo;

    ConnectionInfo(String serverInfo) {
        this.serverInfo = serverInfo;
    }
}
