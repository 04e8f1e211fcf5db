package com.privitra;

public final class ProtocolException2 extends Exception {

    public ProtocolException2(String message) {

        super(message);
    }

    public ProtocolException2() {
        super();
    }

}
