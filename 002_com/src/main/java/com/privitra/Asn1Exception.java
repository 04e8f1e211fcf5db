/*
 * Unchecked exception for ASN.1 errors, carrying either a message or a wrapped IOException.
 */
package com.privitra;

import java.io.IOException;

public final class Asn1Exception extends RuntimeException {
    public Asn1Exception(String message) {
        super(message);
    }

    public Asn1Exception(IOException e) {
        super(e);
    }
}
