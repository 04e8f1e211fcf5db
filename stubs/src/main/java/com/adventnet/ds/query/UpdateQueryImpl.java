package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the framework's UpdateQueryImpl: the table, the new values and the criteria of an UPDATE. */
public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setUpdateColumn(String columnName, Object value) {
        values.put(columnName, value);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, Object> getUpdateColumns() {
        return values;
    }
}
