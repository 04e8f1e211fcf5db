package com.privitra;

/**
 * A value of 003's older DER encoding, as an Asn1Container hands out its elements.
 */
interface Asn1Serializable {
}
