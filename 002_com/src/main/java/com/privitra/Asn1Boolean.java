/*
 * Maps a BOOLEAN to one content octet: 0xFF for true and 0x00 for false, with any nonzero octet
 * read as true.
 */
package com.privitra;

import com.privitra.asn1.basic.Tag;

public final class Asn1Boolean implements Asn1Object {
    private boolean value;
    private static final byte[] TRUE_BYTES = new byte[]{(byte) 0xff};
    private static final byte[] FALSE_BYTES = new byte[]{0};
    /**
     * Every getContent returns these shared, preallocated contents, so callers must not change
     * their bytes.
     */
    private static final Asn1Contents TRUE_CONTENT = new Asn1Contents(TRUE_BYTES);
    private static final Asn1Contents FALSE_CONTENT = new Asn1Contents(FALSE_BYTES);

    @Override
    public final Tag getTag() {
        return Tag.BOOLEAN;
    }

    @Override
    public final Asn1Contents getContent() {
        return value ? TRUE_CONTENT : FALSE_CONTENT;
    }

    @Override
    public final void setContent(Asn1Contents content) {
        // The length is checked before content[0] is read, so an empty or longer value throws
        // rather than being cut short.
        int len = content.length.value;
        if (len != 1) {
            throw new RuntimeException("Length for Bool data must be 1");
        }
        this.value = content.content[0] != 0;
    }
}
