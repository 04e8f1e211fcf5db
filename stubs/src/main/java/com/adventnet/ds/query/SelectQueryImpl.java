package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the framework's SelectQueryImpl: builds the SELECT statement, values as parameters. */
public class SelectQueryImpl implements SelectQuery {
    private final Table table;
    private final List<Column> columns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public List<Column> getSelectColumns() {
        return columns;
    }

    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        names.add(table.getTableName());
        for (Join j : joins) {
            names.add(j.getReferencedTableName());
        }
        return names;
    }

    /** SQL with the given select list ("*" columns stay as written unless a list is given). */
    public String toSQL(List<Object> params, String selectList) {
        StringBuilder sb = new StringBuilder("SELECT ");
        if (selectList != null) {
            sb.append(selectList);
        } else {
            for (int i = 0; i < columns.size(); i++) {
                sb.append(i > 0 ? ", " : "").append(columns.get(i).toSQL());
            }
        }
        sb.append(" FROM ").append(table.getTableName());
        for (Join j : joins) {
            sb.append(j.toSQL(params));
        }
        if (criteria != null) {
            sb.append(" WHERE ").append(criteria.toSQL(params));
        }
        for (int i = 0; i < sortColumns.size(); i++) {
            sb.append(i > 0 ? ", " : " ORDER BY ").append(sortColumns.get(i).toSQL());
        }
        return sb.toString();
    }

    public String toSQL(List<Object> params) {
        return toSQL(params, null);
    }

    @Override
    public String toString() {
        return toSQL(new ArrayList<>());
    }
}
