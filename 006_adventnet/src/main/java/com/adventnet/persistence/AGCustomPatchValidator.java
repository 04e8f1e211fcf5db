/*
 * Patch validator that allows every patch upgrade, whatever the zip data holds.
 */
package com.adventnet.persistence;

import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.PatchValidator;

public class AGCustomPatchValidator implements PatchValidator{
    @Override
    public boolean allowPatchUpgrade(XmlData zipFileData){
        return true;
    }
}
