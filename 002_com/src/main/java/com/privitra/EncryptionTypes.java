package com.privitra;

import java.util.ArrayList;
import java.util.List;

import net.renvatec.kerberos.internal.EncryptionType;

/**
 * The encryption types this client implements, and their implementations.
 */
public final class EncryptionTypes {
	private EncryptionTypes() {
	}

	/** The implementation of an etype, null when it is not implemented. */
	public static KeyedTypeBase forType(EncryptionType type) {
		switch (type) {
			case AES128_CTS_HMAC_SHA1_96:
				return new Aes128Etype();
			case AES256_CTS_HMAC_SHA1_96:
				return new Aes256Etype();
			case CAMELLIA128_CTS_CMAC:
				return new Camellia128Etype();
			case CAMELLIA256_CTS_CMAC:
				return new Camellia256Etype();
			default:
				return null;
		}
	}

	/** The given types that are implemented, in their order. */
	public static List<EncryptionType> supportedTypes(List<EncryptionType> types) {
		List<EncryptionType> result = new ArrayList<>();
		for (EncryptionType t : types) {
			if (forType(t) != null) {
				result.add(t);
			}
		}
		return result;
	}
}
