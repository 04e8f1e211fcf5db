/*
 * Fluent setters over a KerberosFlags bit set: setForwardable sets bit 1 and setProxiable sets bit
 * 2. clone rebuilds the options from those two bits only, so no other bits are carried over.
 */
package com.privitra;

public final class KdcOptions {
    public KerberosFlags bits = new KerberosFlags();

    public final KdcOptions setForwardable(boolean enabled) {
        this.bits.set(1, enabled);
        return this;
    }

    public final KdcOptions setProxiable(boolean enabled) {
        this.bits.set(2, enabled);
        return this;
    }

    @Override
    public final Object clone() {
        KdcOptions kdcOptions = new KdcOptions();
        kdcOptions.setForwardable(this.bits.get(1));
        kdcOptions.setProxiable(this.bits.get(2));
        return kdcOptions;
    }

    @Override
    public final String toString() {
        return this.bits.toString();
    }
}
