/*
 * Single-method hook that receives each command string, an input flag and the session's
 * information, and returns a boolean.
 */
package com.privitra.gateway.plugin;

import com.privitra.gateway.client.SessionInformation;

public interface CommandFilterInterface {
    boolean onCommand(String command, boolean input, SessionInformation sessionInfo);
}
