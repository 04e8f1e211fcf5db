/*
 * Exposes static native methods implemented in the CppCsharpConnect library, which is loaded once
 * when the class initializes.
 */
package com.calvodex.pam360;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PamCppConnect
{
    private static Logger log = Logger.getLogger(PamCppConnect.class.getName());
    
    static
    {
        // A missing library raises UnsatisfiedLinkError, caught by the Error branch, and runtime
        // exceptions such as SecurityException reach the Exception branch; both are only logged,
        // so class loading succeeds and the failure surfaces when a native method is first called.
        try
        {
            System.loadLibrary("CppCsharpConnect");
        }
        
        catch(Error e)
        {
            log.log(Level.INFO,"Error occured in cppcsharp dll {0}",e.getMessage());
            
        }
        catch(Exception er)
        {
            log.log(Level.INFO,"Exception occured in cppcsharp dll {0}",er.getMessage());
        }
    }
    public native static String[] getAllLocalGroups(String String1,String String2,String String3);
    
    public native static String[] getUserFromGroup(String String1,String String2,String String3,String String4);
    
    public native static Hashtable<String,List<String>> getAllLocalGroupsWithUsers(String String1,String String2,String String3);
    
    public native static Hashtable<String, List<Integer>> userToLocalGroup(String String1,String String2,String String3,String String4,String String5,boolean boolean1,String String6, boolean isDomain);
    
    public native static String nativeConnector(String requestJson);
            
  
}
