/*
 * Stand-in for the maker's CLI library message (com.adventnet.cli.CLIMessage): one command sent over a
 * CLISession and the output read back up to the expected prompt.
 */
package com.adventnet.cli;

public class CLIMessage {
    private String data;
    private String cliPrompt;
    private String[] cliPromptList;
    private boolean promptEcho = true;
    private boolean commandEcho = true;
    private int requestTimeout;

    public CLIMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    void setData(String data) {
        this.data = data;
    }

    public void setCLIPrompt(String prompt) {
        this.cliPrompt = prompt;
    }

    public void setCLIPromptList(String[] prompts) {
        this.cliPromptList = prompts;
    }

    String[] getPrompts() {
        if (cliPromptList != null) {
            return cliPromptList;
        }
        return cliPrompt == null ? null : new String[] {cliPrompt};
    }

    public void setPromptEcho(boolean promptEcho) {
        this.promptEcho = promptEcho;
    }

    boolean isPromptEcho() {
        return promptEcho;
    }

    public void setCommandEcho(boolean commandEcho) {
        this.commandEcho = commandEcho;
    }

    boolean isCommandEcho() {
        return commandEcho;
    }

    /** Milliseconds to wait for the prompt; 0 takes the session's default. */
    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    int getRequestTimeout() {
        return requestTimeout;
    }
}
