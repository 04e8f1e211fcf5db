package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.QueryConstructionException;

import java.util.List;

/**
 * Stand-in for the framework's Ansi92SQLGenerator: standard SQL for tables, columns, keys and
 * indexes. Names stay unquoted (the database folds them); PostgreSQL uses it as it is.
 */
public class Ansi92SQLGenerator implements SQLGenerator {

    public String getDBSpecificTableName(String tableName) {
        return tableName;
    }

    public String getDBSpecificColumnName(String columnName) {
        return columnName;
    }

    /** The database type of a column of the data dictionary. */
    protected String getType(ColumnDefinition cd) {
        String t = cd.getDataType();
        switch (t) {
            case "CHAR":
            case "NCHAR":
                return "VARCHAR(" + (cd.getMaxSize() > 0 ? cd.getMaxSize() : 50) + ")";
            case "BIGINT":
            case "INTEGER":
            case "SMALLINT":
            case "DATE":
            case "TIMESTAMP":
            case "TIME":
            case "BOOLEAN":
                return t;
            case "TINYINT":
                return "SMALLINT";
            case "DOUBLE":
                return "DOUBLE PRECISION";
            case "FLOAT":
                return "REAL";
            case "DECIMAL":
                return "DECIMAL";
            case "BLOB":
            case "SCHAR":
                return "BYTEA";
            default:
                return "TEXT";
        }
    }

    protected String getColumnSQL(ColumnDefinition cd) {
        StringBuilder sb = new StringBuilder(getDBSpecificColumnName(cd.getColumnName())).append(' ').append(getType(cd));
        if (cd.getDefaultValue() != null) {
            boolean quoted = getType(cd).startsWith("VARCHAR") || "TEXT".equals(getType(cd));
            String v = cd.getDefaultValue().replace("'", "''");
            sb.append(" DEFAULT ").append(quoted ? "'" + v + "'" : v);
        }
        if (!cd.isNullable()) {
            sb.append(" NOT NULL");
        }
        return sb.toString();
    }

    protected String getForeignKeySQL(ForeignKeyDefinition fk) {
        return "CONSTRAINT " + fk.getName() + " FOREIGN KEY (" + String.join(", ", fk.getFkColumns()) + ") REFERENCES "
                + getDBSpecificTableName(fk.getMasterTableName()) + " (" + String.join(", ", fk.getFkRefColumns()) + ")";
    }

    public String getSQLForAlterTable(AlterTableQuery atq) throws QueryConstructionException {
        if (atq.getAlterOperations().isEmpty()) {
            throw new QueryConstructionException("No alter operation for " + atq.getTableName());
        }
        StringBuilder sb = new StringBuilder("ALTER TABLE ").append(getDBSpecificTableName(atq.getTableName()));
        int i = 0;
        for (AlterOperation op : atq.getAlterOperations()) {
            sb.append(i++ > 0 ? "," : "");
            switch (op.getOperationType()) {
                case AlterOperation.ADD_COLUMN:
                    ColumnDefinition cd = (ColumnDefinition) op.getAlterObject();
                    if (cd == null) {
                        throw new QueryConstructionException("No column definition to add to " + atq.getTableName());
                    }
                    sb.append(" ADD ").append(getColumnSQL(cd));
                    break;
                case AlterOperation.ADD_FOREIGN_KEY:
                    sb.append(" ADD ").append(getForeignKeySQL((ForeignKeyDefinition) op.getAlterObject()));
                    break;
                default:
                    sb.append(" DROP CONSTRAINT ").append(op.getAlterObject());
            }
        }
        return sb.toString();
    }

    public String getSQLForCreateTable(TableDefinition td) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(getDBSpecificTableName(td.getTableName())).append(" (");
        int i = 0;
        for (ColumnDefinition cd : td.getColumnList()) {
            sb.append(i++ > 0 ? ", " : "").append(getColumnSQL(cd));
        }
        if (td.getPrimaryKey() != null && !td.getPrimaryKey().getColumnList().isEmpty()) {
            sb.append(", CONSTRAINT ").append(td.getPrimaryKey().getName()).append(" PRIMARY KEY (")
              .append(String.join(", ", td.getPrimaryKey().getColumnList())).append(')');
        }
        for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
            sb.append(", CONSTRAINT ").append(uk.getName()).append(" UNIQUE (").append(String.join(", ", uk.getColumns())).append(')');
        }
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            sb.append(", ").append(getForeignKeySQL(fk));
        }
        return sb.append(')').toString();
    }

    public String getSQLForIndex(String tableName, IndexDefinition index) {
        return "CREATE INDEX " + index.getName() + " ON " + getDBSpecificTableName(tableName) + " (" + String.join(", ", index.getColumns()) + ")";
    }

    /** The index that backs a foreign key's local columns. */
    public IndexDefinition getIndexDefForFK(ForeignKeyDefinition fk) {
        IndexDefinition idx = new IndexDefinition(fk.getName() + "_IDX");
        idx.getColumns().addAll(fk.getFkColumns());
        return idx;
    }

    public String getSQLForDropIndex(String tableName, String indexName) throws QueryConstructionException {
        return "DROP INDEX " + indexName;
    }

    public String getSQLForDeleteTrigger(String triggerName) {
        return "DROP TRIGGER " + triggerName;
    }

    public String getSQLForCreateTrigger(String tableName, List<ForeignKeyDefinition> referringFKs) {
        throw new UnsupportedOperationException("Foreign key triggers are made for MSSQL only");
    }
}
