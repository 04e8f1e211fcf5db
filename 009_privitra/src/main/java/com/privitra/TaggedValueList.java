/*
 * Ordered list of TaggedValue entries, encoded as a DER sequence whose items are each a sequence
 * of the tag under field 0 and the bytes as an octet string under field 1. decode appends entries
 * read from nested constructed values, and clone deep-copies every entry.
 */
package com.privitra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class TaggedValueList implements Cloneable {
    /**
     * Insertion order is kept and is the order encode writes; duplicates are allowed.
     */
    private List<TaggedValue> entries = new ArrayList<>();

    @Override
    public final Object clone() {
        TaggedValueList taggedValueList = new TaggedValueList();
        for (TaggedValue taggedValue : this.entries) {
            taggedValueList.entries.add((TaggedValue) taggedValue.clone());
        }
        return taggedValueList;
    }

    /**
     * Stores the reference without copying, so later changes to the entry show in the list.
     */
    public final void add(TaggedValue taggedValue) {
        this.entries.add(taggedValue);
    }

    public final byte[] encode() throws IOException, ChannelException {
        DerEncoder derEncoder = new DerEncoder();
        DerEncoder sequenceEncoder = new DerEncoder();
        // An empty list still encodes as an empty sequence rather than as no bytes.
        if (!this.entries.isEmpty()) {
            for (TaggedValue taggedValue : this.entries) {
                DerEncoder itemEncoder = new DerEncoder();
                DerEncoder valueEncoder = new DerEncoder();
                valueEncoder.putInt(taggedValue.tag);
                itemEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 0), valueEncoder);
                valueEncoder = new DerEncoder();
                valueEncoder.putOctetString(taggedValue.value);
                itemEncoder.putTagged(Asn1Tags.makeTag(Byte.MIN_VALUE, true, (byte) 1), valueEncoder);
                valueEncoder = new DerEncoder();
                valueEncoder.putTagged((byte) 48, itemEncoder);
                // Each item is finished into bytes before it is appended, so items lie back to
                // back inside the outer sequence.
                derEncoder.write(valueEncoder.toByteArray());
            }
        }
        sequenceEncoder.putTagged((byte) 48, derEncoder);
        return sequenceEncoder.toByteArray();
    }

    public final void decode(AsnSequence asnSequence) {
        Enumeration sequences = asnSequence.getObjects();
        // The input is two levels above the items: each element of the given sequence is a
        // constructed value whose own elements are the item sequences.
        while (sequences.hasMoreElements()) {
            Enumeration items = AsnConstructed.getInstance(sequences.nextElement()).getObjects();
            while (items.hasMoreElements()) {
                AsnSequence item = AsnConstructed.getInstance(items.nextElement());
                // A fresh entry per item; a missing tag leaves tag at 0 or value at null.
                TaggedValue taggedValue = new TaggedValue();
                Enumeration fields = item.getObjects();
                while (fields.hasMoreElements()) {
                    AsnElement element = AsnElementParser.parse(fields.nextElement());
                    switch (element.tagNo) {
                        case 0:
                            taggedValue.tag = AsnInteger.getInstance(element).getValue().intValue();
                            break;
                        case 1:
                            taggedValue.value = AsnBytes.getInstance(element).bytes;
                            break;
                        default:
                            break;
                    }
                }
                // Entries are appended to any already present, so decoding twice doubles the list.
                this.entries.add(taggedValue);
            }
        }
    }
}
