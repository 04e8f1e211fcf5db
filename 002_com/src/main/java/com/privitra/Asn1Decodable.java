/*
 * Lets an element decode its own inner bytes as a requested element class.
 */
package com.privitra;

import java.io.IOException;

public interface Asn1Decodable {
    public abstract <T extends Asn1Object> T decodeAs(Class<T> cl) throws IOException;
}
