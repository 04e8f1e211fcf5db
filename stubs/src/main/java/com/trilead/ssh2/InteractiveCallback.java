/*
 * Stand-in for com.trilead.ssh2.InteractiveCallback of the vendor's trilead-ssh2 build: answers the server's prompts of a
 * keyboard-interactive login; the stubs/ Connection hands it on to ganymed-ssh2 as its ch.ethz.ssh2.InteractiveCallback.
 */
package com.trilead.ssh2;

public interface InteractiveCallback {
    /** One answer per prompt; echo tells for each prompt whether the answer may be shown. */
    String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) throws Exception;
}
