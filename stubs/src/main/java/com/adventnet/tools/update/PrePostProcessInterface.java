package com.adventnet.tools.update;

import java.util.Properties;

/**
 * Stand-in for the patch tool's PrePostProcessInterface: a hook the tool calls before or after it
 * copies a patch's files. install and revert answer 1 on success, 9 on failure (5 halts the tool).
 */
public interface PrePostProcessInterface {
    int install(Properties props);

    int revert(Properties props);

    String getErrorMsg();

    Object[] getFilesToModify();

    boolean isFilesToBeBackedUp();

    default int preInstall(Properties props) throws Exception {
        return 1;
    }

    default int preRevert(Properties props) throws Exception {
        return 1;
    }
}
