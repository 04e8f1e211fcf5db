/*
 * Keeps an unrecognized primitive element's tag and raw content so it can be re-encoded unchanged.
 */
package com.privitra;

import com.privitra.asn1.basic.Tag;

public final class Asn1Unknown implements Asn1Object {
    private Tag tag;
    private Asn1Contents content;

    @Override
    public final Tag getTag() {
        return tag;
    }

    @Override
    public final void checkTag(Tag tag) {
        // The first call records the tag; later calls throw if given a different tag.
        if (this.tag != null && !this.tag.equals(tag)) {
            throw new Asn1Exception("expected: " + this.tag.toString() + "; actual: " + tag.toString());
        } else {
            this.tag = tag;
        }

    }

    @Override
    public final Asn1Contents getContent() {
        return content;
    }

    @Override
    public final void setContent(Asn1Contents content) {
        this.content = content;
    }
}
