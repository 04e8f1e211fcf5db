package com.adventnet.ds.query;

import java.util.List;

/** Stand-in for the framework's SelectQuery. */
public interface SelectQuery extends Query {
    void addSelectColumn(Column column);

    void addJoin(Join join);

    void addSortColumn(SortColumn sortColumn);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    List<Column> getSelectColumns();

    List<String> getTableNames();
}
