package com.adventnet.persistence.migration;

/** Stand-in for the framework's DOXMLChangeListener: asked before a data-object XML file's rows are changed. */
public interface DOXMLChangeListener {
    boolean skipXML(String fileToBeUpdated) throws Exception;
}
