package com.adventnet.db.adapter.mssql;

import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.QueryConstructionException;

import java.util.List;

/** Stand-in for the framework's MssqlSQLGenerator: SQL Server's quoting, types, index drop and foreign-key triggers. */
public class MssqlSQLGenerator extends com.adventnet.db.adapter.Ansi92SQLGenerator {

    @Override
    public String getDBSpecificTableName(String tableName) {
        return "\"" + tableName + "\"";
    }

    @Override
    public String getDBSpecificColumnName(String columnName) {
        return "\"" + columnName + "\"";
    }

    @Override
    protected String getType(ColumnDefinition cd) {
        String t = super.getType(cd);
        return "BYTEA".equals(t) ? "VARBINARY(MAX)" : "DOUBLE PRECISION".equals(t) ? "FLOAT" : t.startsWith("VARCHAR") ? "N" + t : t;
    }

    @Override
    public String getSQLForDropIndex(String tableName, String indexName) throws QueryConstructionException {
        if (indexName == null) {
            throw new QueryConstructionException("No index name given for " + tableName);
        }
        return "DROP INDEX \"" + indexName + "\" ON " + getDBSpecificTableName(tableName);
    }

    @Override
    public String getSQLForDeleteTrigger(String triggerName) {
        return "IF OBJECT_ID('" + triggerName + "', 'TR') IS NOT NULL DROP TRIGGER \"" + triggerName + "\"";
    }

    /** An INSTEAD OF DELETE trigger that removes the rows referring to the deleted ones, then the rows themselves. */
    @Override
    public String getSQLForCreateTrigger(String tableName, List<ForeignKeyDefinition> referringFKs) {
        StringBuilder sb = new StringBuilder("CREATE TRIGGER \"").append(tableName).append("_Trigger\" ON \"").append(tableName)
                .append("\" INSTEAD OF DELETE AS BEGIN ");
        for (ForeignKeyDefinition fk : referringFKs) {
            sb.append("DELETE FROM \"").append(fk.getSlaveTableName()).append("\" WHERE EXISTS (SELECT 1 FROM deleted d WHERE ");
            for (int i = 0; i < fk.getFkColumns().size(); i++) {
                sb.append(i > 0 ? " AND " : "").append("\"").append(fk.getSlaveTableName()).append("\".\"").append(fk.getFkColumns().get(i))
                  .append("\" = d.\"").append(fk.getFkRefColumns().get(i)).append("\"");
            }
            sb.append("); ");
        }
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        sb.append("DELETE FROM \"").append(tableName).append("\" WHERE EXISTS (SELECT 1 FROM deleted d WHERE ");
        List<String> pk = td.getPrimaryKey().getColumnList();
        for (int i = 0; i < pk.size(); i++) {
            sb.append(i > 0 ? " AND " : "").append("\"").append(tableName).append("\".\"").append(pk.get(i)).append("\" = d.\"").append(pk.get(i)).append("\"");
        }
        return sb.append(") END").toString();
    }
}
