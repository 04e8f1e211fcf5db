package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;

import java.util.List;

/** Stand-in for the framework's AlterTableQuery. */
public interface AlterTableQuery extends Query {
    void addColumn(ColumnDefinition cd);

    void addForeignKey(ForeignKeyDefinition fk);

    void removeForeignKey(String fkName);

    List<AlterOperation> getAlterOperations();

    String getTableName();
}
