package com.privitra;

import org.bouncycastle.asn1.ASN1EncodableVector;

/**
 * The elements of a SEQUENCE being built.
 */
public class AsnVector extends ASN1EncodableVector {
}
