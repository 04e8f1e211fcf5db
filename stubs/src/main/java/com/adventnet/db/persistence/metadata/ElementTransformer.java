package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the framework's ElementTransformer: turns the elements of a data-dictionary XML into
 * definitions. A table reads
 * {@code <table name="T" template="false"><columns><column name="C"><data-type>BIGINT</data-type>
 * <max-size>50</max-size><nullable>false</nullable><unique>true</unique><default-value>0</default-value>
 * <uniquevalue-generation><generator-name>T.C</generator-name></uniquevalue-generation></column></columns>
 * <primary-key name="T_PK"><primary-key-column>C</primary-key-column></primary-key>
 * <foreign-keys><foreign-key name="T_FK" reference-table-name="M"><fk-columns><fk-column>
 * <fk-local-column>C</fk-local-column><fk-reference-column>ID</fk-reference-column></fk-column></fk-columns>
 * </foreign-key></foreign-keys><unique-keys><unique-key name="T_UK0"><unique-key-column>C</unique-key-column>
 * </unique-key></unique-keys><indexes><index name="T_IDX0"><index-column>C</index-column></index></indexes></table>}.
 */
public class ElementTransformer {

    public static TableDefinition getTableDefinition(Element table) throws MetaDataException {
        String name = table.getAttribute("name");
        if (name.isEmpty()) {
            throw new MetaDataException("table element without a name");
        }
        TableDefinition td = new TableDefinition(name);
        td.setTemplate(Boolean.parseBoolean(table.getAttribute("template")));
        if (!table.getAttribute("createtable").isEmpty()) {
            td.setCreatable(Boolean.parseBoolean(table.getAttribute("createtable")));
        }
        for (Element columns : children(table, "columns")) {
            for (Element c : children(columns, "column")) {
                ColumnDefinition cd = new ColumnDefinition(c.getAttribute("name"));
                String type = text(c, "data-type");
                if (type != null) {
                    cd.setDataType(type.toUpperCase());
                }
                String size = text(c, "max-size");
                if (size != null) {
                    cd.setMaxSize(Integer.parseInt(size));
                }
                String nullable = text(c, "nullable");
                cd.setNullable(nullable == null || Boolean.parseBoolean(nullable));
                cd.setUnique(Boolean.parseBoolean(text(c, "unique")));
                cd.setDefaultValue(text(c, "default-value"));
                for (Element uvg : children(c, "uniquevalue-generation")) {
                    String gen = text(uvg, "generator-name");
                    cd.setUniqueValueGeneration(new UniqueValueGeneration(gen != null ? gen : name + "." + cd.getColumnName()));
                }
                td.addColumnDefinition(cd);
            }
        }
        for (Element pk : children(table, "primary-key")) {
            PrimaryKeyDefinition pkd = new PrimaryKeyDefinition(pk.getAttribute("name").isEmpty() ? name + "_PK" : pk.getAttribute("name"));
            for (Element col : children(pk, "primary-key-column")) {
                pkd.getColumnList().add(col.getTextContent().trim());
            }
            td.setPrimaryKey(pkd);
        }
        if (td.getPrimaryKey() == null) {
            td.setPrimaryKey(new PrimaryKeyDefinition(name + "_PK"));
        }
        for (Element fks : children(table, "foreign-keys")) {
            for (Element fk : children(fks, "foreign-key")) {
                ForeignKeyDefinition fkd = new ForeignKeyDefinition(fk.getAttribute("name"), name, fk.getAttribute("reference-table-name"));
                for (Element cols : children(fk, "fk-columns")) {
                    for (Element col : children(cols, "fk-column")) {
                        fkd.getFkColumns().add(text(col, "fk-local-column"));
                        fkd.getFkRefColumns().add(text(col, "fk-reference-column"));
                    }
                }
                td.getForeignKeyList().add(fkd);
            }
        }
        for (Element uks : children(table, "unique-keys")) {
            for (Element uk : children(uks, "unique-key")) {
                td.getUniqueKeys().add(getUniqueKeyDefinition(uk));
            }
        }
        for (Element idxs : children(table, "indexes")) {
            for (Element idx : children(idxs, "index")) {
                td.addIndex(getIndexDefinition(idx));
            }
        }
        return td;
    }

    public static UniqueKeyDefinition getUniqueKeyDefinition(Element uk) {
        UniqueKeyDefinition ukd = new UniqueKeyDefinition();
        ukd.setName(uk.getAttribute("name"));
        for (Element col : children(uk, "unique-key-column")) {
            ukd.addColumn(col.getTextContent().trim());
        }
        return ukd;
    }

    public static IndexDefinition getIndexDefinition(Element index) {
        IndexDefinition idx = new IndexDefinition(index.getAttribute("name"));
        for (Element col : children(index, "index-column")) {
            idx.getColumns().add(col.getTextContent().trim());
        }
        return idx;
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && ((Element) n).getTagName().equals(tag)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String text(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0).getTextContent().trim();
    }
}
