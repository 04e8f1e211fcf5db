/*
 * Gives SEQUENCE and SET types their content by encoding or parsing a list of child elements, so
 * implementers supply only the list accessors. getContent joins each child's full encoding, and
 * setContent parses the content bytes back into child objects with readElement.
 */
package com.privitra;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public interface Asn1Constructed extends Asn1Object {
    /**
     * Reads elements one after another until the input raises EOFException, which is the only way
     * the loop ends; other IOExceptions propagate. Null or empty content gives an empty list.
     */
    public static List<Asn1Object> parseAll(Asn1Contents c) throws IOException {
        List<Asn1Object> result = new ArrayList<>();
        byte[] fullContent = c.content;
        if (fullContent != null && fullContent.length > 0) {
            DerInput in = new DerByteArrayInput(fullContent);
            try {
                while(true) {
                    Asn1Object element = Asn1Object.readElement(in);
                    result.add(element);
                }
            } catch (EOFException e) {}
        }
        return result;
    }

    public static Asn1Contents encodeAll(List<Asn1Object> elements) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DerStreamOutput os = new DerStreamOutput(baos);
        // If an element's encode throws, the error is printed, that element is skipped and the
        // rest are still written.
        for (Asn1Object element : elements) {
            try {
                element.encode(os);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return new Asn1Contents(baos.toByteArray());
    }

    @Override
    public default Asn1Contents getContent() {
        return encodeAll(getElements());
    }

    @Override
    public default void setContent(Asn1Contents contents) throws IOException {
        setElements(parseAll(contents));
    }

    public void setElements(List<Asn1Object> elements) throws IOException;

    public List<Asn1Object> getElements();
}
