package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;

/** Stand-in for the framework's DefaultDDChangeListener: lets every change happen. */
public class DefaultDDChangeListener implements DDChangeListener {
    private MigrationType migrationType = MigrationType.INSTALL;

    public void setMigrationType(MigrationType type) {
        this.migrationType = type;
    }

    public MigrationType getMigrationType() {
        return migrationType;
    }

    public boolean preInvokeForCreateTable(TableDefinition td) throws Exception {
        return true;
    }

    public boolean preInvokeForDropTable(TableDefinition td) throws Exception {
        return true;
    }
}
