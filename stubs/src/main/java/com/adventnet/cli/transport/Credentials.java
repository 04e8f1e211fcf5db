/*
 * Stand-in for the maker's CLI library (com.adventnet.cli.transport.Credentials): the login to one hop of
 * an SSH/Telnet chain, with an optional alternate server tried when this one fails and an optional
 * switch to a super user after login.
 */
package com.adventnet.cli.transport;

public class Credentials {
    private final String protocol;
    private final String host;
    private final String loginName;
    private String password;
    private final String port;
    private String[] prompt;
    private String[] passwordPrompt = {"word:"};
    private byte[] pkContents;
    private String pkPassPhrase;
    private String superUserCommand;
    private String rootPassword;
    private Credentials alternateServer;

    public Credentials(String protocol, String host, String loginName, String password, String port, String[] prompt) {
        this.protocol = protocol;
        this.host = host;
        this.loginName = loginName;
        this.password = password;
        this.port = port;
        this.prompt = prompt;
    }

    public String getProtocol() { return protocol; }
    public String getHost() { return host; }
    public String getLoginName() { return loginName; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public int getPort() {
        boolean telnet = protocol != null && protocol.toUpperCase().contains("TELNET");
        return port == null || port.trim().isEmpty() ? (telnet ? 23 : 22) : Integer.parseInt(port.trim());
    }
    public String[] getPrompt() { return prompt; }
    public void setPrompt(String[] prompt) { this.prompt = prompt; }
    public String[] getPasswordPrompt() { return passwordPrompt; }
    public void setPasswordPrompt(String[] passwordPrompt) { this.passwordPrompt = passwordPrompt; }
    public byte[] getPKContents() { return pkContents; }
    public void setPKContents(byte[] pkContents) { this.pkContents = pkContents; }
    public String getPKPassPhrase() { return pkPassPhrase; }
    public void setPKPassPhrase(String pkPassPhrase) { this.pkPassPhrase = pkPassPhrase; }
    public String getSuperUserCommand() { return superUserCommand; }
    public void setSuperUserCommand(String superUserCommand) { this.superUserCommand = superUserCommand; }
    public String getRootPassword() { return rootPassword; }
    public void setRootPassword(String rootPassword) { this.rootPassword = rootPassword; }
    public Credentials getAlternateServer() { return alternateServer; }
    public void setAlternateServer(Credentials alternateServer) { this.alternateServer = alternateServer; }
}
