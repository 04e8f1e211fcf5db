package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

/** Stand-in for the framework's DataObject: rows of several tables held in memory, with the changes made to them. */
public interface DataObject extends Cloneable {
    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRowsIgnoreFK(String tableName, Criteria criteria) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    Iterator<Row> getRows(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    void set(String tableName, String columnName, Object value) throws DataAccessException;

    boolean containsTable(String tableName);

    boolean isEmpty();

    List<String> getTableNames();

    void merge(DataObject other) throws DataAccessException;

    Object clone();
}
