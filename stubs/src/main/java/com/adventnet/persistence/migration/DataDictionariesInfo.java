package com.adventnet.persistence.migration;

import java.net.URL;

/** Stand-in for the framework's DataDictionariesInfo: the data dictionaries a change goes to and comes from. */
public class DataDictionariesInfo {
    private final URL[] newURLs;
    private final URL[] oldURLs;
    private boolean ignoreMaxSizeReduction;
    private DDLChanges.DDLOperationType operationType = DDLChanges.DDLOperationType.INSTALL;

    public DataDictionariesInfo(URL[] newURLs, URL[] oldURLs) {
        this.newURLs = newURLs;
        this.oldURLs = oldURLs;
    }

    public void ignoreMaxSizeReductionOnRevert() {
        ignoreMaxSizeReduction = true;
    }

    public boolean isMaxSizeReductionIgnored() {
        return ignoreMaxSizeReduction;
    }

    public void setDDLOperationType(DDLChanges.DDLOperationType type) {
        operationType = type;
    }

    public DDLChanges.DDLOperationType getDDLOperationType() {
        return operationType;
    }

    public URL[] getNewURLs() {
        return newURLs;
    }

    public URL[] getOldURLs() {
        return oldURLs;
    }
}
