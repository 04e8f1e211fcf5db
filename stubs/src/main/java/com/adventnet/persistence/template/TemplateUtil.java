package com.adventnet.persistence.template;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

/** Stand-in for the framework's TemplateUtil: a template table's instances are named TEMPLATE_ID. */
public class TemplateUtil {

    public static String getTemplateInstaceId(String templateName, String instanceTableName) {
        if (!instanceTableName.startsWith(templateName + "_")) {
            throw new IllegalArgumentException(instanceTableName + " is no instance of " + templateName);
        }
        return instanceTableName.substring(templateName.length() + 1);
    }

    /** The definition of one instance table: the template's columns and keys under the instance's names. */
    public static TableDefinition createTableDefnForTemplateInstance(TableDefinition template, String instanceId) {
        String name = template.getTableName() + "_" + instanceId;
        TableDefinition td = new TableDefinition(name);
        for (ColumnDefinition cd : template.getColumnList()) {
            td.addColumnDefinition(cd);
        }
        td.setPrimaryKey(template.getPrimaryKey());
        for (UniqueKeyDefinition uk : template.getUniqueKeys()) {
            UniqueKeyDefinition copy = new UniqueKeyDefinition();
            copy.setName(uk.getName().replaceFirst("^" + java.util.regex.Pattern.quote(template.getTableName()), name));
            copy.getColumns().addAll(uk.getColumns());
            td.getUniqueKeys().add(copy);
        }
        return td;
    }
}
