package com.adventnet.ds.query;

/** Stand-in for the framework's Column of a query: table and column name, optionally under an aggregate function. */
public class Column {
    private final String tableAlias;
    private final String columnName;
    private String function;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The MAX of this column. */
    public Column maximum() {
        Column c = new Column(tableAlias, columnName);
        c.function = "MAX";
        return c;
    }

    /** SQL text of the column; names stay unquoted, as the database folds them. */
    public String toSQL() {
        String name = (tableAlias != null ? tableAlias + "." : "") + columnName;
        return function != null ? function + "(" + name + ")" : name;
    }

    @Override
    public String toString() {
        return toSQL();
    }
}
