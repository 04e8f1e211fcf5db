package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the framework's Row: the values of one row of a table, by column name (any case) or
 * by the column's 1-based position in the table's definition. A text value set on a numeric or
 * boolean column of the definition is taken as that type. Reading a generated column that a new
 * row has no value for yet gives a holder for the value the row gets when it is stored, so that
 * rows referring to it can be made before.
 */
public class Row {
    private final String tableName;
    private final List<String> columns;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    boolean modified;
    /** Read from the database. */
    boolean stored;

    /** The value a generated column gets when its row is stored. */
    static final class Generated {
        Object value;

        @Override
        public String toString() {
            return "<generated " + value + ">";
        }
    }

    public Row(String tableName) {
        this.tableName = tableName;
        this.columns = new ArrayList<>(DataAccess.getColumnNames(tableName));
    }

    private ColumnDefinition definition(String columnName) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        return td == null ? null : td.getColumnDefinitionByName(columnName);
    }

    /** The value as it goes to the database (a holder gives the value it holds). */
    static Object plain(Object value) {
        return value instanceof Generated ? ((Generated) value).value : value;
    }

    public String getTableName() {
        return tableName;
    }

    public List<String> getColumns() {
        return columns;
    }

    public Object get(String columnName) {
        Object v = values.get(columnName);
        if (v == null && !stored && !values.containsKey(columnName)) {
            ColumnDefinition cd = definition(columnName);
            if (cd != null && cd.getUniqueValueGeneration() != null) {
                v = new Generated();
                values.put(cd.getColumnName(), v);
            }
        }
        return v;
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
        ColumnDefinition cd = value instanceof String ? definition(name) : null;
        if (cd != null && cd.getDataType() != null) {
            value = typed(cd.getDataType(), (String) value);
        }
        values.put(name, value);
        modified = true;
    }

    private static Object typed(String dataType, String text) {
        try {
            switch (dataType) {
                case "BIGINT":
                    return Long.valueOf(text.trim());
                case "INTEGER":
                case "SMALLINT":
                case "TINYINT":
                    return Integer.valueOf(text.trim());
                case "BOOLEAN":
                    return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false") ? Boolean.valueOf(text) : text;
                default:
                    return text;
            }
        } catch (NumberFormatException e) {
            return text;
        }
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
        r.stored = stored;
        return r;
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
