package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the framework's WritableDataObject. Rows read from the database are "existing"; rows
 * added here are new, and DataAccess.add/update inserts them; existing rows that changed are updated,
 * and deleted ones deleted.
 */
public class WritableDataObject implements DataObject {
    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    private final Map<Row, Boolean> newRows = new IdentityHashMap<>();
    private final List<Row> deletedRows = new ArrayList<>();

    private List<Row> rows(String tableName) {
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            if (e.getKey().equalsIgnoreCase(tableName)) {
                return e.getValue();
            }
        }
        List<Row> list = new ArrayList<>();
        tables.put(tableName, list);
        return list;
    }

    public void addRow(Row row) {
        rows(row.getTableName()).add(row);
        newRows.put(row, Boolean.TRUE);
    }

    /** Adds a row as read from the database. */
    void addExistingRow(Row row) {
        row.modified = false;
        row.stored = true;
        rows(row.getTableName()).add(row);
    }

    public void updateRow(Row row) {
        List<Row> list = rows(row.getTableName());
        if (!containsRow(list, row)) {
            list.add(row);
        }
        row.modified = true;
    }

    private static boolean containsRow(List<Row> list, Row row) {
        for (Row r : list) {
            if (r == row) {
                return true;
            }
        }
        return false;
    }

    public void deleteRow(Row row) {
        List<Row> list = rows(row.getTableName());
        list.removeIf(r -> r == row);
        if (newRows.remove(row) == null) {
            deletedRows.add(row);
        }
    }

    public void deleteRowsIgnoreFK(String tableName, Criteria criteria) {
        for (Row r : new ArrayList<>(rows(tableName))) {
            if (criteria == null || criteria.matches(r.getValues())) {
                deleteRow(r);
            }
        }
    }

    public void deleteRows(String tableName, Criteria criteria) {
        deleteRowsIgnoreFK(tableName, criteria);
    }

    public Iterator<Row> getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        List<Row> list = new ArrayList<>();
        for (Row r : rows(tableName)) {
            if (criteria == null || criteria.matches(r.getValues())) {
                list.add(r);
            }
        }
        return list.iterator();
    }

    public Row getRow(String tableName) {
        return getRow(tableName, null);
    }

    public Row getRow(String tableName, Criteria criteria) {
        Iterator<Row> it = getRows(tableName, criteria);
        return it.hasNext() ? it.next() : null;
    }

    public Row getFirstRow(String tableName) throws DataAccessException {
        Row r = getRow(tableName);
        if (r == null) {
            throw new DataAccessException("No row of " + tableName + " in the data object");
        }
        return r;
    }

    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        return getFirstRow(tableName).get(columnName);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    public void set(String tableName, String columnName, Object value) {
        for (Row r : rows(tableName)) {
            r.set(columnName, value);
        }
    }

    public boolean containsTable(String tableName) {
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            if (e.getKey().equalsIgnoreCase(tableName) && !e.getValue().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        for (List<Row> list : tables.values()) {
            if (!list.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            if (!e.getValue().isEmpty()) {
                names.add(e.getKey());
            }
        }
        return names;
    }

    public void merge(DataObject other) {
        WritableDataObject o = (WritableDataObject) other;
        for (List<Row> list : o.tables.values()) {
            for (Row r : list) {
                rows(r.getTableName()).add(r);
                if (o.newRows.containsKey(r)) {
                    newRows.put(r, Boolean.TRUE);
                }
            }
        }
        deletedRows.addAll(o.deletedRows);
    }

    /** Forgets the changes: every row counts as stored. */
    public void clearOperations() {
        newRows.clear();
        deletedRows.clear();
        for (List<Row> list : tables.values()) {
            for (Row r : list) {
                r.modified = false;
            }
        }
    }

    boolean isNew(Row row) {
        return newRows.containsKey(row);
    }

    /** All rows in the order their tables came in. */
    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        for (List<Row> list : tables.values()) {
            all.addAll(list);
        }
        return all;
    }

    List<Row> deletedRows() {
        return deletedRows;
    }

    public Object clone() {
        WritableDataObject c = new WritableDataObject();
        for (Row r : allRows()) {
            Row copy = r.copy();
            c.rows(copy.getTableName()).add(copy);
            if (isNew(r)) {
                c.newRows.put(copy, Boolean.TRUE);
            }
        }
        return c;
    }

    @Override
    public String toString() {
        return tables.toString();
    }
}
