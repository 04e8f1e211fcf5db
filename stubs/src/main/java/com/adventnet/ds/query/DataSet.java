package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Stand-in for the framework's DataSet: a thin cursor over a JDBC result. */
public class DataSet implements AutoCloseable {
    private final Statement statement;
    private final ResultSet resultSet;

    public DataSet(Statement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public Object getValue(int index) throws SQLException {
        return resultSet.getObject(index);
    }

    /** The value as a long; SQL NULL reads as 0. */
    public long getAsLong(int index) throws SQLException {
        return resultSet.getLong(index);
    }

    public long getLong(String columnName) throws SQLException {
        return resultSet.getLong(columnName);
    }

    public String getString(String columnName) throws SQLException {
        return resultSet.getString(columnName);
    }

    public void close() throws SQLException {
        resultSet.close();
        statement.close();
    }
}
