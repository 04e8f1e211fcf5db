package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.XmlData;

/** Stand-in for the patch tool's PatchValidator: decides whether a patch may be applied. */
public interface PatchValidator {
    boolean allowPatchUpgrade(XmlData zipFileData);
}
