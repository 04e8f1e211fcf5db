package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the framework's PrimaryKeyDefinition. */
public class PrimaryKeyDefinition {
    private final String name;
    private final List<String> columns = new ArrayList<>();

    public PrimaryKeyDefinition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<String> getColumnList() {
        return columns;
    }
}
