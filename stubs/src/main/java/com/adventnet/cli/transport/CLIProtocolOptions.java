/*
 * Stand-in for the maker's CLI library (com.adventnet.cli.transport.CLIProtocolOptions): the settings of
 * a CLI connection shared by the Telnet and SSH options.
 */
package com.adventnet.cli.transport;

public abstract class CLIProtocolOptions {
    private String remoteHost;
    private int remotePort;
    private String loginName;
    private String password;
    private String[] promptList;
    private int loginTimeout = 5000;

    public String getRemoteHost() { return remoteHost; }
    public void setRemoteHost(String remoteHost) { this.remoteHost = remoteHost; }
    public int getRemotePort() { return remotePort; }
    public void setRemotePort(int remotePort) { this.remotePort = remotePort; }
    public String getLoginName() { return loginName; }
    public void setLoginName(String loginName) { this.loginName = loginName; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String[] getPromptList() { return promptList; }
    public void setPromptList(String[] promptList) { this.promptList = promptList; }

    /** Milliseconds; values under 1000 are taken as seconds. */
    public int getLoginTimeout() { return loginTimeout < 1000 ? loginTimeout * 1000 : loginTimeout; }
    public void setLoginTimeout(int loginTimeout) { this.loginTimeout = loginTimeout; }
}
