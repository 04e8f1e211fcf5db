package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.QueryConstructionException;

import java.util.List;

/** Stand-in for the framework's SQLGenerator: the SQL text of schema changes for one database. */
public interface SQLGenerator {
    String getDBSpecificTableName(String tableName);

    String getDBSpecificColumnName(String columnName);

    String getSQLForAlterTable(AlterTableQuery atq) throws QueryConstructionException;

    String getSQLForCreateTable(TableDefinition td);

    String getSQLForIndex(String tableName, IndexDefinition index);

    String getSQLForDropIndex(String tableName, String indexName) throws QueryConstructionException;

    String getSQLForDeleteTrigger(String triggerName);

    String getSQLForCreateTrigger(String tableName, List<ForeignKeyDefinition> referringFKs);
}
