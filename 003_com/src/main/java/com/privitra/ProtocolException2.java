/*
 * Checked exception that carries an optional message.
 */
package com.privitra;

public class ProtocolException2 extends Exception {

    public ProtocolException2(String message) {

        super(message);
    }

    public ProtocolException2() {
        super();
    }

}
