package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the framework's PersistenceUtil: orders tables so that a referred table comes before those referring to it. */
public class PersistenceUtil {
    public static List<String> sortTables(List<String> tableNames) {
        List<String> sorted = new ArrayList<>();
        for (String t : tableNames) {
            place(t, tableNames, sorted, new ArrayList<>());
        }
        return sorted;
    }

    private static void place(String table, List<String> all, List<String> sorted, List<String> visiting) {
        if (sorted.contains(table) || visiting.contains(table)) {
            return;
        }
        visiting.add(table);
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        if (td != null) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (all.contains(fk.getMasterTableName())) {
                    place(fk.getMasterTableName(), all, sorted, visiting);
                }
            }
        }
        sorted.add(table);
    }
}
