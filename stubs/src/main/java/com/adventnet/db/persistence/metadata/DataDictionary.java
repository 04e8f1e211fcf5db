package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the framework's DataDictionary: a named module's list of table definitions. */
public class DataDictionary {
    private final String name;
    private String description;
    private final List<TableDefinition> tables = new ArrayList<>();

    public DataDictionary(String name, boolean validate) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void addTableDefinition(TableDefinition td) {
        td.setModuleName(name);
        tables.add(td);
    }

    public List<TableDefinition> getTableDefinitions() {
        return tables;
    }

    public TableDefinition getTableDefinitionByName(String tableName) {
        for (TableDefinition td : tables) {
            if (td.getTableName().equalsIgnoreCase(tableName)) {
                return td;
            }
        }
        return null;
    }

    public void removeTableDefinition(String tableName) {
        tables.remove(getTableDefinitionByName(tableName));
    }

    @Override
    public String toString() {
        return "DataDictionary[" + name + ", " + tables.size() + " tables]";
    }
}
