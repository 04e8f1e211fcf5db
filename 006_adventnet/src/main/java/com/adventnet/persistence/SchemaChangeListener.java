/*
 * Declares callbacks around unique-key maintenance, and each one may throw: one before a unique
 * key is recreated, two for failures while deleting a unique constraint or creating a unique
 * index, and one for template tables.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

public interface SchemaChangeListener {
	
	void preInvokeForUniqueKeyRecreation(String tableName, UniqueKeyDefinition uniqueKey) throws Exception;
	
	void handleExceptionOnUniqueConstraintDeletion(String tableName, UniqueKeyDefinition uniqueKey, Exception ex) throws Exception;
	
	void handleExceptionOnUniqueIndexCreation(String tableName, UniqueKeyDefinition uniqueKey, Exception ex) throws Exception;

	void alterUniqueConstraintOrTriggerToUniqueIndexForTemplateTables(String tableName) throws Exception;
}
