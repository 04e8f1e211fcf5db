/*
 * Stand-in for the maker's CLI library (com.adventnet.cli.transport.TelnetProtocolOptionsImpl): Telnet
 * connection settings with the login and password prompts to answer.
 */
package com.adventnet.cli.transport;

public class TelnetProtocolOptionsImpl extends CLIProtocolOptions {
    private String loginPrompt = "ogin:";
    private String passwdPrompt = "assword:";
    private String loginPrefix;
    private String loginPrefixPrompt;

    public TelnetProtocolOptionsImpl() {
        setRemotePort(23);
    }

    public String getLoginPrompt() { return loginPrompt; }
    public void setLoginPrompt(String loginPrompt) { this.loginPrompt = loginPrompt; }
    public String getPasswdPrompt() { return passwdPrompt; }
    public void setPasswdPrompt(String passwdPrompt) { this.passwdPrompt = passwdPrompt; }
    /** Sent at the prefix prompt before the login is asked for. */
    public String getLoginPrefix() { return loginPrefix; }
    public void setLoginPrefix(String loginPrefix) { this.loginPrefix = loginPrefix; }
    public String getLoginPrefixPrompt() { return loginPrefixPrompt; }
    public void setLoginPrefixPrompt(String loginPrefixPrompt) { this.loginPrefixPrompt = loginPrefixPrompt; }
}
