/*
 * Collects Extension entries decoded from an ASN.1 sequence and deep-copies them on clone. decode
 * reads each element of the given sequence as a constructed value of tagged fields and appends one
 * Extension for each element that yields a type.
 */
package com.privitra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Sequence;
import java.util.List;

public final class ExtensionList implements Encodable {
    List<Extension> extensions = new ArrayList<>();

    @Override
    public final Object clone() {
        ExtensionList extensionList = new ExtensionList();
        // Each entry is cloned, so the copy's list and byte arrays are independent of this one.
        for (Extension extension : this.extensions) {
            extensionList.extensions.add((Extension) extension.clone());
        }
        return extensionList;
    }

    @Override
    public final byte[] encode() throws IOException {
        return null;
    }

    @Override
    public final void decode(ASN1Sequence asnSequence) throws IOException {
        Enumeration sequences = asnSequence.getObjects();
        while (sequences.hasMoreElements()) {
            // Reset for each element, so a missing field doesn't inherit the previous entry's
            // value.
            AuthDataType authDataType = null;
            String description = null;
            byte[] data = null;
            Enumeration fields = AsnConstructed.getInstance(sequences.nextElement()).getObjects();
            while (fields.hasMoreElements()) {
                AsnElement element = AsnElementParser.parse(fields.nextElement());
                // Tag 0 maps an integer through AuthDataType.fromValue, tag 1 gives the
                // description text and tag 2 the bytes; other tags are skipped.
                switch (element.tagNo) {
                    case 0:
                        authDataType = AuthDataType.fromValue(AsnInteger.getInstance(element).getValue().intValue());
                        break;
                    case 1:
                        description = AsnGeneralString.getInstance(element).toString();
                        break;
                    case 2:
                        data = AsnBytes.getInstance(element).bytes;
                        break;
                    default:
                        break;
                }
            }
            // Elements whose type stays null are dropped, while kept entries may still have a null
            // description or data; entries are appended, so decoding twice accumulates.
            if (authDataType != null) {
                Extension extension = new Extension(authDataType, description, data);
                this.extensions.add(extension);
            }
        }
    }
}
