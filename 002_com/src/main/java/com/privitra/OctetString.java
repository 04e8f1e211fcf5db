package com.privitra;

/**
 * OCTET STRING with its octets, as the PA-DATA decoders read it; see AsnBytes.
 */
public class OctetString extends AsnBytes {
	public final byte[] octets;

	public OctetString(byte[] octets) {
		super(octets);
		this.octets = octets;
	}

	/** From an OCTET STRING or a field holding one under an explicit tag. */
	public static OctetString getInstance(Object o) {
		if (o instanceof OctetString) {
			return (OctetString) o;
		}
		return new OctetString(AsnBytes.getInstance(o).bytes);
	}
}
