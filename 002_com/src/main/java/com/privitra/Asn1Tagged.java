/*
 * Wraps an element under a non-universal constructed tag and keeps the inner bytes undecoded until
 * decodeAs parses them as a requested class. readElement creates it for unmatched constructed
 * tags, and its checkTag records the tag that was read.
 */
package com.privitra;

import com.privitra.asn1.basic.Tag;

import java.io.IOException;

public final class Asn1Tagged implements Asn1Object, Asn1Decodable {
    private Tag tag;

    private Asn1Contents content;

    public Asn1Tagged() {}

    private <T extends Asn1Object> Asn1Tagged(Tag tag, T element) {
        this.tag = tag;
        // The content is the element's full encoding, so contextSpecific(0, new Asn1Integer(5))
        // holds 02 01 05, which encode frames with this tag and length 3.
        this.setContent(element.getEncoded());
    }

    public static <T extends Asn1Object> Asn1Tagged contextSpecific(int tagNo, T element) {
        Tag tag = new Tag();
        tag.tagClass = Tag.TagClass.ContextSpecific;
        tag.primitive = false;
        tag.number = tagNo;
        return new Asn1Tagged(tag, element);
    }

    @Override
    public final Tag getTag() {
        return tag;
    }

    @Override
    public final void checkTag(Tag tag) {
        this.tag = tag;
    }

    @Override
    public final Asn1Contents getContent() {
        return content;
    }

    @Override
    public final void setContent(Asn1Contents content) {
        this.content = content;
    }

    @Override
    public final <T extends Asn1Object> T decodeAs(Class<T> cl) throws IOException {
        // Null or empty content returns null. Otherwise the content is decoded as one element, and
        // any failure, including a tag mismatch, is wrapped in IOException.
        byte[] term = content.content;
        if (term != null && term.length != 0) {
            DerInput in = new DerByteArrayInput(term);
            try {
                T result = cl.getConstructor().newInstance();
                result.decode(in);
                return result;
            } catch (Exception e) {
                throw new IOException(e);
            }
        } else
            return null;
    }
}
