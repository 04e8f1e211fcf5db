package com.privitra;

import java.security.GeneralSecurityException;

import net.renvatec.kerberos.internal.EncryptionType;
import net.renvatec.kerberos.internal.KeyUsage;

/**
 * Decrypts an EncryptedData of a Kerberos message with the etype it names (RFC 3961).
 */
public final class Decryptor {
	private Decryptor() {
	}

	public static byte[] decrypt(EncryptedData data, KeyData key, KeyUsage usage) throws ChannelException {
		KeyedTypeBase etype = EncryptionTypes.forType(EncryptionType.fromValue(data.keyType));
		if (etype == null) {
			throw new ChannelException("Unsupported encryption type " + data.keyType);
		}
		try {
			return etype.decrypt(data.cipher, key.keyValue, usage.getValue());
		} catch (GeneralSecurityException e) {
			throw new ChannelException("Decryption failed: " + e.getMessage());
		}
	}
}
