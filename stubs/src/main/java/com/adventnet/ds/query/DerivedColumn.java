package com.adventnet.ds.query;

import java.util.List;

/** Stand-in for the framework's DerivedColumn: a sub-query used as a value in a criteria. */
public class DerivedColumn extends Column {
    private final SelectQuery subQuery;

    public DerivedColumn(String columnName, SelectQuery subQuery) {
        super(null, columnName);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }

    public String toSQL(List<Object> params) {
        return "(" + ((SelectQueryImpl) subQuery).toSQL(params) + ")";
    }
}
