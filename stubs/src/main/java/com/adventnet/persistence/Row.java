package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the framework's Row: the values of one row of a table, by column name (any case) or
 * by the column's 1-based position in the table's definition.
 */
public class Row {
    private final String tableName;
    private final List<String> columns;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    boolean modified;

    public Row(String tableName) {
        this.tableName = tableName;
        this.columns = new ArrayList<>(DataAccess.getColumnNames(tableName));
    }

    public String getTableName() {
        return tableName;
    }

    public List<String> getColumns() {
        return columns;
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public Object get(int index) {
        return values.get(columns.get(index - 1));
    }

    public Long getLong(String columnName) {
        Object v = values.get(columnName);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public void set(String columnName, Object value) {
        String name = columnName;
        for (String c : columns) {
            if (c.equalsIgnoreCase(columnName)) {
                name = c;
            }
        }
        if (!columns.contains(name)) {
            columns.add(name);
        }
        values.put(name, value);
        modified = true;
    }

    public void set(int index, Object value) {
        set(columns.get(index - 1), value);
    }

    /** The values set, by column name. */
    public Map<String, Object> getValues() {
        return values;
    }

    Row copy() {
        Row r = new Row(tableName);
        r.values.putAll(values);
        r.modified = modified;
        return r;
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
