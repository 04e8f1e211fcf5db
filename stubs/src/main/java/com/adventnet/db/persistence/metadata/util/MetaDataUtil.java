package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the framework's MetaDataUtil: the data dictionaries loaded in this run, looked up by module, table and key. */
public class MetaDataUtil {
    private static final Map<String, DataDictionary> DICTIONARIES = new LinkedHashMap<>();

    public static synchronized void addDataDictionaryConfiguration(DataDictionary dd) {
        DICTIONARIES.put(dd.getName(), dd);
    }

    public static synchronized void removeDataDictionaryConfiguration(String moduleName) {
        DICTIONARIES.remove(moduleName);
    }

    public static synchronized void removeTableDefinition(String tableName) {
        for (DataDictionary dd : DICTIONARIES.values()) {
            dd.removeTableDefinition(tableName);
        }
    }

    public static synchronized DataDictionary getDataDictionary(String moduleName) {
        return DICTIONARIES.get(moduleName);
    }

    public static synchronized List<DataDictionary> getDataDictionaries() {
        return new ArrayList<>(DICTIONARIES.values());
    }

    public static synchronized TableDefinition getTableDefinitionByName(String tableName) {
        for (DataDictionary dd : DICTIONARIES.values()) {
            TableDefinition td = dd.getTableDefinitionByName(tableName);
            if (td != null) {
                return td;
            }
        }
        return null;
    }

    /** The table's name as the dictionary spells it, or null when no dictionary has it. */
    public static String getDefinedTableName(String tableName) {
        TableDefinition td = getTableDefinitionByName(tableName);
        return td == null ? null : td.getTableName();
    }

    public static String getDefinedColumnName(String tableName, String columnName) throws MetaDataException {
        TableDefinition td = getTableDefinitionByName(tableName);
        if (td == null) {
            throw new MetaDataException("Unknown table " + tableName);
        }
        return td.getColumnDefinitionByName(columnName) == null ? null : td.getColumnDefinitionByName(columnName).getColumnName();
    }

    public static synchronized List<String> getTableNamesInDefinedOrder() {
        List<String> names = new ArrayList<>();
        for (DataDictionary dd : DICTIONARIES.values()) {
            for (TableDefinition td : dd.getTableDefinitions()) {
                names.add(td.getTableName());
            }
        }
        return names;
    }

    public static synchronized ForeignKeyDefinition getForeignKeyDefinitionByName(String fkName) {
        for (DataDictionary dd : DICTIONARIES.values()) {
            for (TableDefinition td : dd.getTableDefinitions()) {
                ForeignKeyDefinition fk = td.getForeignKeyDefinitionByName(fkName);
                if (fk != null) {
                    return fk;
                }
            }
        }
        return null;
    }

    /** The foreign keys of all tables that refer to the given table. */
    public static synchronized List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName) throws MetaDataException {
        List<ForeignKeyDefinition> fks = new ArrayList<>();
        for (DataDictionary dd : DICTIONARIES.values()) {
            for (TableDefinition td : dd.getTableDefinitions()) {
                for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                    if (fk.getMasterTableName().equalsIgnoreCase(tableName)) {
                        fks.add(fk);
                    }
                }
            }
        }
        return fks;
    }
}
