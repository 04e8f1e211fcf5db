package com.adventnet.tools.update;

import java.awt.Component;

/** Stand-in for the patch tool's UpdateManagerUtil: the tool's window, parent of its dialogs; none here. */
public class UpdateManagerUtil {
    public static Component getParent() {
        return null;
    }
}
