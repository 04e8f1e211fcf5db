package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the framework's AlterTableQueryImpl: the list of changes to one table. */
public class AlterTableQueryImpl implements AlterTableQuery {
    private final String tableName;
    private final List<AlterOperation> operations = new ArrayList<>();

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void addColumn(ColumnDefinition cd) {
        operations.add(new AlterOperation(tableName, AlterOperation.ADD_COLUMN, cd));
    }

    public void addForeignKey(ForeignKeyDefinition fk) {
        operations.add(new AlterOperation(tableName, AlterOperation.ADD_FOREIGN_KEY, fk));
    }

    public void removeForeignKey(String fkName) {
        operations.add(new AlterOperation(tableName, AlterOperation.DELETE_FOREIGN_KEY, fkName));
    }

    public List<AlterOperation> getAlterOperations() {
        return operations;
    }

    public String getTableName() {
        return tableName;
    }
}
