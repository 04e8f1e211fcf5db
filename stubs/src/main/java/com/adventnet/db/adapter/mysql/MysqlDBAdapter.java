package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.AbstractDBAdapter;
import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;

import java.util.Properties;

/**
 * Stand-in for the framework's MysqlDBAdapter (DBName mysql), over the MariaDB driver: standard
 * SQL with MySQL's binary type; names keep their case, as MySQL's tables do on Linux.
 */
public class MysqlDBAdapter extends AbstractDBAdapter {

    public MysqlDBAdapter(Properties dbProps) {
        super(dbProps, new Ansi92SQLGenerator() {
            @Override
            protected String getType(ColumnDefinition cd) {
                String t = super.getType(cd);
                return "BYTEA".equals(t) ? "BLOB" : t;
            }
        });
    }

    public String getDBType() {
        return "mysql";
    }
}
