/*
 * Ordered list of TypedDataEntry items. encode concatenates each entry's sequence in list order
 * and wraps the result in one outer sequence, so an empty list gives an empty sequence. copy and
 * clone copy each entry through its own copy method.
 */
package com.privitra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TypedDataList {
    private List<TypedDataEntry> entries = new ArrayList<>();

    public final TypedDataList copy() {
        TypedDataList typedDataList = new TypedDataList();
        for (TypedDataEntry typedDataEntry : this.entries) {
            typedDataList.entries.add(typedDataEntry.copy());
        }
        return typedDataList;
    }

    public final byte[] encode() throws IOException {
        DerEncoder derEncoder = new DerEncoder();
        Iterator<TypedDataEntry> it = this.entries.iterator();
        while (it.hasNext()) {
            derEncoder.append(it.next().encode());
        }
        DerEncoder sequenceEncoder = new DerEncoder();
        sequenceEncoder.putTagged((byte) 48, derEncoder);
        return sequenceEncoder.toByteArray();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
