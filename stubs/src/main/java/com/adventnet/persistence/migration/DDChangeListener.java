package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;

/** Stand-in for the framework's DDChangeListener: asked before each table a data-dictionary change creates or drops. */
public interface DDChangeListener {
    enum MigrationType {
        INSTALL, UNINSTALL
    }

    void setMigrationType(MigrationType type);

    MigrationType getMigrationType();

    boolean preInvokeForCreateTable(TableDefinition td) throws Exception;

    boolean preInvokeForDropTable(TableDefinition td) throws Exception;
}
