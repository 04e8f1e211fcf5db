package com.adventnet.passtrix.utils.ssh.shell;

/**
 * A host could not be reached, logged in to, or commanded over SSH; the message says why.
 */
public class SshShellException extends Exception {
    public SshShellException(String message) {
        super(message);
    }

    public SshShellException(String message, Throwable cause) {
        super(message, cause);
    }
}
