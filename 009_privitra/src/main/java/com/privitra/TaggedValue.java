/*
 * A tag number paired with a byte array, with value equality and a readable string form. The
 * byte-array constructor copies its input and clone copies the array, so instances made those ways
 * don't share bytes with their source.
 */
package com.privitra;

import java.net.UnknownHostException;
import java.util.Arrays;

public final class TaggedValue implements Cloneable {
    int tag;
    byte[] value = null;

    public TaggedValue() {
    }

    public TaggedValue(byte[] data) throws ChannelException, UnknownHostException {
        // entries built from raw bytes always carry tag 20
        this.tag = 20;
        if (data != null) {
            this.value = data.clone();
        }
    }

    @Override
    public final Object clone() {
        TaggedValue taggedValue = new TaggedValue();
        taggedValue.tag = this.tag;
        if (this.value != null) {
            taggedValue.value = this.value.clone();
        }
        return taggedValue;
    }

    @Override
    public final boolean equals(Object obj) {
        int i = 0;
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TaggedValue)) {
            return false;
        }
        TaggedValue taggedValue = (TaggedValue) obj;
        // Values differ when the tags differ or exactly one side has a null array; two null arrays
        // with equal tags count as equal.
        if (this.tag != taggedValue.tag || ((this.value != null && taggedValue.value == null) || (this.value == null && taggedValue.value != null))) {
            return false;
        }
        if (!(this.value == null || taggedValue.value == null)) {
            // Arrays of equal length are compared element by element; for example {1,2} and {1,3}
            // differ at index 1.
            if (this.value.length != taggedValue.value.length) {
                return false;
            }
            while (i < this.value.length) {
                if (this.value[i] != taggedValue.value[i]) {
                    return false;
                }
                i++;
            }
        }
        return true;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // For value {1, 2} and tag 20 this yields "[1, 2](20)"; a null value prints as "null(20)".
        stringBuilder.append(Arrays.toString(this.value));
        stringBuilder.append('(').append(this.tag).append(')');
        return stringBuilder.toString();
    }
}
