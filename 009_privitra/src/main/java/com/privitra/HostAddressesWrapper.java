/*
 * Wraps one HostAddresses value; clone copies it through copy(), so addresses must be non-null or
 * clone throws NullPointerException.
 */
package com.privitra;

public final class HostAddressesWrapper {
    public HostAddresses addresses;

    public HostAddressesWrapper() {
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        HostAddressesWrapper hostAddressesWrapper = new HostAddressesWrapper();
        hostAddressesWrapper.addresses = this.addresses.copy();
        return hostAddressesWrapper;
    }
}
