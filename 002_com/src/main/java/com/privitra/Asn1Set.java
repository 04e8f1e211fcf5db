/*
 * Holds a SET as a child list kept in the order given, with the same tag-accepting checkTag as
 * Asn1Sequence.
 */
package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.util.ArrayList;
import java.util.List;

public final class Asn1Set implements Asn1Constructed {
    private List<Asn1Object> elements = new ArrayList<>();

    @Override
    public final Tag getTag() {
        return Tag.SET;
    }

    @Override
    public final void checkTag(Tag tag) {
        // Do nothing
    }

    @Override
    public final List<Asn1Object> getElements() {
        return elements;
    }

    @Override
    public final void setElements(List<Asn1Object> elements) {
        // Stores the list as passed, not a copy.
        this.elements = elements;
    }
}
