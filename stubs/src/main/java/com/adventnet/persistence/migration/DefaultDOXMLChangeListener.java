package com.adventnet.persistence.migration;

/** Stand-in for the framework's DefaultDOXMLChangeListener: skips no file. */
public class DefaultDOXMLChangeListener implements DOXMLChangeListener {
    public boolean skipXML(String fileToBeUpdated) throws Exception {
        return false;
    }
}
