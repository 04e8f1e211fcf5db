/*
 * Patch step that cannot be undone: install does nothing and reports 1. revert tells the user the
 * patch cannot be reverted, by dialog when prefs mode is true and on the console otherwise, then
 * ends the JVM with status 1.
 */
package com.adventnet.persistence;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.util.Properties;

import javax.swing.JOptionPane;

public class RevertLessPostProcessor implements PrePostProcessInterface {

    @Override
    public String getErrorMsg() {
        return null;
    }
    
    @Override
    public Object[] getFilesToModify() {
        return null;
    }
    
    @Override
    public int install(Properties prefs) {
        return 1;
    }
    
    @Override
    public boolean isFilesToBeBackedUp() {
        return true;
    }
    
    @Override
    public int revert(Properties prefs) 
    {
        // Boolean.valueOf is true only for the text true in any letter case, so a missing mode
        // property means console output.
        boolean isPPMInvokedUsingGUI = Boolean.valueOf(prefs.getProperty("mode")).booleanValue();
        if( isPPMInvokedUsingGUI )
        {
            JOptionPane.showMessageDialog(com.adventnet.tools.update.UpdateManagerUtil.getParent(), "This Patch Cannot be Reverted.");
        }
        else
        {
            ConsoleOut.println("This Patch Cannot be Reverted.");
        }
        System.exit(1);
        return 5;
    }
}
