package com.adventnet.ds.query;

import java.util.List;

/** Stand-in for the framework's Join: join type 2 is an inner join, 1 a left join. */
public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String baseTable;
    private final String referencedTable;
    private final Criteria criteria;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final int joinType;

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(baseTable, referencedTable, criteria, null, null, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable, referencedTable, null, baseColumns, referencedColumns, joinType);
    }

    private Join(String baseTable, String referencedTable, Criteria criteria, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.criteria = criteria;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    public String getReferencedTableName() {
        return referencedTable;
    }

    public String toSQL(List<Object> params) {
        StringBuilder sb = new StringBuilder(joinType == INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ").append(referencedTable).append(" ON ");
        if (criteria != null) {
            return sb.append(criteria.toSQL(params)).toString();
        }
        for (int i = 0; i < baseColumns.length; i++) {
            sb.append(i > 0 ? " AND " : "").append(baseTable).append('.').append(baseColumns[i]).append(" = ")
              .append(referencedTable).append('.').append(referencedColumns[i]);
        }
        return sb.toString();
    }
}
