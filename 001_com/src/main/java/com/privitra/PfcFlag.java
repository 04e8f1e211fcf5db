/*
 * Names the DCE RPC PFC header flag bits and gives each one's mask through the BitFlag interface.
 */
package com.privitra;

public enum PfcFlag implements BitFlag<PfcFlag> {
    FIRST_FRAGMENT(0x0000_0001),
    LAST_FRAGMENT(0x0000_0002),
    PENDING_CANCEL(0x0000_0004),
    CONCURRENT_MULTIPLEXING(0x0000_0010),
    DID_NOT_EXECUTE(0x0000_0020),
    MAYBE(0x0000_0040),
    OBJECT_UUID(0x0000_0080);

    private long value;

    PfcFlag(long value) {
        this.value = value;
    }

    @Override
    public final long getLongValue() {
        return value;
    }
}
