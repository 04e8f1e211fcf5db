/*
 * Contract for a codec of AsnObject types. It decodes an arbitrary source, tests whether a source
 * or object is handled, and formats an annotated field as text.
 */
package com.privitra;

import java.io.IOException;

public interface Codec<T extends AsnObject> {
	CodecSchema getSchema();
	AsnObject decode(Object src) throws AsnCodecException, IOException;
	boolean accepts(Object src) throws AsnCodecException, IOException;
	boolean canEncode(T src) throws AsnCodecException, IOException;
	boolean matches(T asn1Object) throws AsnCodecException, IOException;
	String formatField(FieldAnnotation annotations) throws IllegalArgumentException, IllegalAccessException;
}
