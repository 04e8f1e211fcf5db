/*
 * Holds a SEQUENCE as a list of child elements, encoded and parsed through the Asn1Constructed
 * defaults.
 */
package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Primitive;

public final class Asn1Sequence implements Asn1Constructed {
    public List<Asn1Object> elements = new ArrayList<>();

    @Override
    public final Tag getTag() {
        return Tag.SEQUENCE;
    }

    /**
     * Accepts any tag, so decode and convertTo take a sequence body even under a context-specific
     * or other tag.
     */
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
        // Stores the given list itself, so changes made through either reference show in both.
        this.elements = elements;
    }

    /** The elements as BouncyCastle values, for the decoders that walk them that way. */
    public final Enumeration<ASN1Primitive> getObjects() throws IOException {
        // Each element is re-encoded and then reparsed with ASN1Primitive.fromByteArray, in list
        // order.
        Vector<ASN1Primitive> objects = new Vector<>();
        for (Asn1Object element : elements) {
            objects.add(ASN1Primitive.fromByteArray(element.getEncoded().content));
        }
        return objects.elements();
    }
}
