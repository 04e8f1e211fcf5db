package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the framework's IndexDefinition. */
public class IndexDefinition {
    private final String name;
    private final List<String> columns = new ArrayList<>();

    public IndexDefinition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<String> getColumns() {
        return columns;
    }
}
