package com.adventnet.ds.query;

/** Stand-in for the framework's AlterOperation: one change of an ALTER TABLE. */
public class AlterOperation {
    public static final int ADD_COLUMN = 1;
    public static final int ADD_FOREIGN_KEY = 2;
    public static final int DELETE_FOREIGN_KEY = 3;

    /** Whether the index that backs a foreign key is handled with it (an MSSQL matter). */
    public boolean handleIndexForFK = true;

    private final String tableName;
    private final int operationType;
    private final Object alterObject;

    public AlterOperation(String tableName, int operationType, Object alterObject) {
        this.tableName = tableName;
        this.operationType = operationType;
        this.alterObject = alterObject;
    }

    public String getTableName() {
        return tableName;
    }

    public int getOperationType() {
        return operationType;
    }

    public Object getAlterObject() {
        return alterObject;
    }
}
