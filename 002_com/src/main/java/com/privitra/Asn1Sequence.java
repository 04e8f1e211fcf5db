package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * checkTag is a no-op, so this type accepts any decoded tag.
 */
public final class Asn1Sequence implements Asn1Constructed {
    public List<Asn1Object> elements = new ArrayList<>();

    @Override
    public final Tag getTag() {
        return Tag.SEQUENCE;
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
        this.elements = elements;
    }
}
