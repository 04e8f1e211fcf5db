package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the framework's SchemaBrowserUtil: the meta-table rows (ColumnDetails) that a schema change adds. */
public class SchemaBrowserUtil {
    private static boolean ready;

    public static void setReady(boolean isReady) {
        ready = isReady;
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * The ColumnDetails rows for the columns the alter query adds, for a table recorded in
     * TableDetails; columns already recorded give no row.
     */
    public static DataObject alterTableDefinition(AlterTableQuery atq) throws DataAccessException {
        WritableDataObject result = new WritableDataObject();
        DataObject table = DataAccess.get("TableDetails", new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), atq.getTableName(), Criteria.EQUAL));
        if (table.isEmpty()) {
            return result;
        }
        List<ColumnDefinition> added = new ArrayList<>();
        for (AlterOperation op : atq.getAlterOperations()) {
            if (op.getOperationType() == AlterOperation.ADD_COLUMN) {
                added.add((ColumnDefinition) op.getAlterObject());
            }
        }
        result.merge(columnDetailsRows(table.getFirstValue("TableDetails", "TABLE_ID"), added));
        return result;
    }

    static DataObject columnDetailsRows(Object tableId, List<ColumnDefinition> columns) throws DataAccessException {
        WritableDataObject result = new WritableDataObject();
        DataObject existing = DataAccess.get("ColumnDetails", new Criteria(Column.getColumn("ColumnDetails", "TABLE_ID"), tableId, Criteria.EQUAL));
        for (ColumnDefinition cd : columns) {
            if (existing.getRow("ColumnDetails", new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), cd.getColumnName(), Criteria.EQUAL)) == null) {
                Row r = new Row("ColumnDetails");
                r.set("TABLE_ID", tableId);
                r.set("COLUMN_NAME", cd.getColumnName());
                r.set("DATA_TYPE", cd.getDataType());
                r.set("MAX_SIZE", cd.getMaxSize());
                r.set("ISNULLABLE", cd.isNullable());
                r.set("DEFAULT_VALUE", cd.getDefaultValue());
                result.addRow(r);
            }
        }
        return result;
    }

}
