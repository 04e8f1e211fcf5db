/*
 * Holds a table's title and its rows in the order they are added.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.List;

public final class Table {
    String title = "";
    List<Row> rows = new ArrayList<Row>();

    public final void addRow(Row oRow) {
        rows.add(oRow);
    }
}
