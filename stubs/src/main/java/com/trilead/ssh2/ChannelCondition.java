/*
 * Stand-in for com.trilead.ssh2.ChannelCondition of the vendor's trilead-ssh2 build: the condition that Session.waitForCondition
 * waits for, with the value of ch.ethz.ssh2.ChannelCondition of the served ganymed-ssh2, to which the stubs/ Session hands it on.
 */
package com.trilead.ssh2;

public interface ChannelCondition {
    /** The server has sent the exit status of the command. */
    int EXIT_STATUS = ch.ethz.ssh2.ChannelCondition.EXIT_STATUS;
}
