package com.adventnet.db.persistence.metadata;

/** Stand-in for the framework's ColumnDefinition: name, type, size, nullability and value generation of a column. */
public class ColumnDefinition {
    private String tableName;
    private final String columnName;
    private String dataType = "CHAR";
    private int maxSize = -1;
    private boolean nullable = true;
    private boolean unique;
    private String defaultValue;
    private UniqueValueGeneration uniqueValueGeneration;

    public ColumnDefinition(String columnName) {
        this.columnName = columnName;
    }

    /** Fills what the definition leaves open: the size of a CHAR column. */
    public void init() {
        if (maxSize < 0 && ("CHAR".equals(dataType) || "SCHAR".equals(dataType))) {
            maxSize = 50;
        }
    }

    public String getTableName() {
        return tableName;
    }

    void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public UniqueValueGeneration getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }

    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
        this.uniqueValueGeneration = uniqueValueGeneration;
    }

    @Override
    public String toString() {
        return columnName + " " + dataType + (maxSize > 0 ? "(" + maxSize + ")" : "");
    }
}
