/*
 * Stand-in for the maker's CLI library (com.adventnet.cli.transport.ssh.SshProtocolOptionsImpl): SSH
 * connection settings, either one host or a chain of Credentials (landing servers, then the target).
 */
package com.adventnet.cli.transport.ssh;

import com.adventnet.cli.transport.CLIProtocolOptions;
import com.adventnet.cli.transport.Credentials;

public class SshProtocolOptionsImpl extends CLIProtocolOptions {
    private Credentials[] credentialsArray;

    public SshProtocolOptionsImpl() {
        setRemotePort(22);
    }

    public Credentials[] getCredentialsArray() { return credentialsArray; }
    public void setCredentialsArray(Credentials[] credentialsArray) { this.credentialsArray = credentialsArray; }
}
