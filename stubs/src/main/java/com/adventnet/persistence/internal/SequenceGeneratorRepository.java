package com.adventnet.persistence.internal;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

/** Stand-in for the framework's SequenceGeneratorRepository: the generators' state rows in SeqGenState. */
public class SequenceGeneratorRepository {

    /** Deletes the SeqGenState rows of the table's generated columns. */
    public static void removeGeneratorValues(TableDefinition td) throws DataAccessException {
        for (ColumnDefinition cd : td.getColumnList()) {
            if (cd.getUniqueValueGeneration() != null) {
                DataAccess.delete(new Criteria(Column.getColumn("SeqGenState", "SEQNAME"), cd.getUniqueValueGeneration().getGeneratorName(), Criteria.EQUAL));
            }
        }
    }
}
