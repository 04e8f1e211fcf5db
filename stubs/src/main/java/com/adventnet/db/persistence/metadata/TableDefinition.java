package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the framework's TableDefinition: columns, keys and indexes of one table. */
public class TableDefinition {
    private final String tableName;
    private String moduleName;
    private boolean template;
    private boolean creatable = true;
    private final List<ColumnDefinition> columns = new ArrayList<>();
    private PrimaryKeyDefinition primaryKey;
    private final List<UniqueKeyDefinition> uniqueKeys = new ArrayList<>();
    private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();
    private final List<IndexDefinition> indexes = new ArrayList<>();

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public boolean creatable() {
        return creatable;
    }

    public void setCreatable(boolean creatable) {
        this.creatable = creatable;
    }

    public void addColumnDefinition(ColumnDefinition cd) {
        cd.setTableName(tableName);
        columns.add(cd);
    }

    public List<ColumnDefinition> getColumnList() {
        return columns;
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition cd : columns) {
            names.add(cd.getColumnName());
        }
        return names;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition cd : columns) {
            if (cd.getColumnName().equalsIgnoreCase(columnName)) {
                return cd;
            }
        }
        return null;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
    }

    public List<UniqueKeyDefinition> getUniqueKeys() {
        return uniqueKeys;
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeys;
    }

    public ForeignKeyDefinition getForeignKeyDefinitionByName(String name) {
        for (ForeignKeyDefinition fk : foreignKeys) {
            if (fk.getName().equalsIgnoreCase(name)) {
                return fk;
            }
        }
        return null;
    }

    public void removeForeignKey(String name) {
        foreignKeys.remove(getForeignKeyDefinitionByName(name));
    }

    public List<IndexDefinition> getIndexes() {
        return indexes;
    }

    public void addIndex(IndexDefinition index) {
        indexes.add(index);
    }

    @Override
    public String toString() {
        return "TableDefinition[" + tableName + " " + getColumnNames() + "]";
    }
}
