package com.adventnet.ds.query;

import java.util.Map;

/** Stand-in for the framework's UpdateQuery. */
public interface UpdateQuery extends Query {
    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    String getTableName();

    Map<String, Object> getUpdateColumns();
}
