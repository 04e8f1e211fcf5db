package com.privitra;

import org.bouncycastle.asn1.ASN1ParsingException;

/**
 * Malformed DER met where no IOException can be thrown; see ASN1ParsingException.
 */
class DerParseException extends ASN1ParsingException {
	DerParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
