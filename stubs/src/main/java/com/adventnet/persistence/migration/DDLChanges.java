package com.adventnet.persistence.migration;

/** Stand-in for the framework's DDLChanges: the direction of a data-dictionary change. */
public class DDLChanges {
    public enum DDLOperationType {
        INSTALL, REVERT
    }
}
