package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the framework's ForeignKeyDefinition: a slave table's columns referring to a master table's columns. */
public class ForeignKeyDefinition {
    private final String name;
    private final String slaveTableName;
    private final String masterTableName;
    private final List<String> fkColumns = new ArrayList<>();
    private final List<String> fkRefColumns = new ArrayList<>();

    public ForeignKeyDefinition(String name, String slaveTableName, String masterTableName) {
        this.name = name;
        this.slaveTableName = slaveTableName;
        this.masterTableName = masterTableName;
    }

    public String getName() {
        return name;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public List<String> getFkColumns() {
        return fkColumns;
    }

    public List<String> getFkRefColumns() {
        return fkRefColumns;
    }

    @Override
    public String toString() {
        return name + ": " + slaveTableName + fkColumns + " -> " + masterTableName + fkRefColumns;
    }
}
