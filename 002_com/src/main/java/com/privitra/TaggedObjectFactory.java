package com.privitra;

/**
 * Reads the context-tagged fields for the PA-DATA and ETYPE-INFO decoders; see AsnElementParser.
 */
public final class TaggedObjectFactory {
	private TaggedObjectFactory() {
	}

	public static Asn1TaggedObject getInstance(Object o) {
		if (o instanceof Asn1TaggedObject) {
			return (Asn1TaggedObject) o;
		}
		AsnElement field = AsnElementParser.parse(o);
		return new Asn1TaggedObject(field.tagNo, field.getExplicitBaseObject());
	}
}
